/*
 * Checks the form model against the sample definition in stubs/server/data/forms/1001.json: pages,
 * sections, every field type, triggers, rules, variables, lookup mappings, and the links built
 * between rule or variable results and the fields they read. A second test fills a subform page
 * and a repeated section, then rebuilds both from Gson JSON the way the app copies them, and
 * checks that values, keys and parent links come back.
 */
package com.sydadex.fastfield.fieldmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sydadex.fastfield.enums.FieldType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The sample form definition the stand-in server serves parses into the model, and forms and
 * subform pages survive the Gson round trips the app makes. The model needs no app start, so a
 * plain Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormModelTest {

    /**
     * The relative path resolves against the JVM working directory, so the tests must run from the
     * directory that holds stubs/.
     */
    private static Form readSample() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/data/forms/1001.json")), StandardCharsets.UTF_8);
        return new Form(new JSONObject(text));
    }

    @Test
    public void sampleDefinitionParses() throws Exception {
        Form form = readSample();

        assertEquals(1001, form.getFormId());
        assertEquals(2, form.getPage().size());
        // The third section of the first page is the repeatable equipment section used below,
        // which allows at most 3 copies.
        assertEquals("sec_equipment", form.getPage().get(0).getSection().get(2).getSectionKey());
        assertTrue(form.getSectionMap().get("sec_equipment").isRepeatable());
        assertEquals(3, form.getSectionMap().get("sec_equipment").getMaxSections());

        // Every field type appears, the subform's included.
        EnumSet<FieldType> types = EnumSet.noneOf(FieldType.class);
        // Types are gathered from the form's field map and the subform template's own field map,
        // and compared with allOf, so the test fails if any FieldType constant is missing from the
        // sample.
        for (Field field : form.getFieldMap().values()) {
            types.add(field.getFieldType());
        }
        SubForm template = form.getField("items").getSubForm();
        for (Field field : template.getFieldMap().values()) {
            types.add(field.getFieldType());
        }
        assertEquals(EnumSet.allOf(FieldType.class), types);

        Field status = form.getField("status");
        assertEquals(2, status.getDataSource().size());
        // Index 1 is the second trigger on status; its summary trigger lists fail_notes as the
        // first field to include.
        assertEquals("addalert", status.getTriggers().get(1).getAction());
        assertEquals("fail_notes", status.getSummaryTrigger().getIncludeFields().get(0));

        assertEquals(2, form.getRules().size());
        // The second condition block of the first rule matches "always", and the first block's
        // first action is showelsehide.
        assertEquals("always", form.getRules().get(0).getConditionBlocks().get(1).getMatchType());
        assertEquals("showelsehide", form.getRules().get(0).getConditionBlocks().get(0).getActions().get(0).getAction());
        // Of the five variables, the third has a date data type.
        assertEquals(5, form.getVariables().size());
        assertEquals("date", form.getVariables().get(2).getDataType());
        assertEquals(1, form.getLookupMappings().size());
        assertTrue(form.getLookupMappings().get(0).isRemote());

        // Rules and variables have result fields; the fields they read are marked and linked.
        assertEquals("FormRule", form.getFieldMap().get("big_order").getFieldFilterKey());
        // Rule and variable result fields get filter keys, here FormRule for big_order and
        // SingleLineEntryNumeric for total.
        assertEquals("SingleLineEntryNumeric", form.getFieldMap().get("total").getFilterKeyColumn());
        // The output of fieldsConnectedToFormRules feeds formRulesConnectedToFields, which maps
        // each read field key to the rule result keys, so qty leads to total.
        List<String> readers = form.formRulesConnectedToFields(form.fieldsConnectedToFormRules()).get("qty");
        assertEquals("total", readers.get(0));
        assertTrue(form.getField("qty").isUsedInFormRule());
        // Here the variable maps work the same way: total is read by the variable whose result is
        // total_display.
        assertEquals("total_display", form.variablesConnectedToFields().get("total").get(0));

        assertEquals(1, template.getRules().size());
        assertEquals("item_twice", template.getVariables().get(0).getName());
        // The lookup list id is compared as the string "201".
        assertEquals("201", template.getLookupMappings().get(0).getLookupListId());
    }

    @Test
    public void subFormPageAndFormSurviveGsonRoundTrip() throws Exception {
        Form form = readSample();
        Field items = form.getField("items");
        // The page is built from the items field's template JSON and added to the field before its
        // values are set.
        SubForm page = new SubForm(items.getSubFormJson());
        items.addSubformPage(page);
        page.getFieldMap().get("item_site").setValue("S1");
        // The integer 6 must still equal Integer 6 after the JSON round trip, not a double.
        page.getFieldMap().get("item_qty").setValue(6);
        page.getFieldMap().get("item_ok").setValue(Boolean.TRUE);

        // As SubFormMultiListActivity copies an item.
        String json = new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(page);
        SubForm copy = new SubForm(new JSONObject(json));
        SubForm.fixMediaFields(copy);

        assertEquals("items", copy.getFieldKey());
        assertEquals("S1", copy.getFieldMap().get("item_site").getValue());
        assertEquals(6, copy.getFieldMap().get("item_qty").getValue());
        assertEquals(Boolean.TRUE, copy.getFieldMap().get("item_ok").getValue());
        // The display mask combines item_site and item_qty into "S1 x 6".
        assertEquals("S1 x 6", copy.renderFormDisplayMask());
        assertEquals(1, copy.getRules().size());
        assertEquals(1, copy.getVariables().size());
        assertEquals("site_lookup", copy.getLookupMappings().get(0).getMappingName());

        // A filled form with a repeating copy, placed as the form screens place it.
        form.setSubmissionId("sub-1");
        Field status = form.getField("status");
        ArrayList<DataSource> selected = new ArrayList<>();
        // The value is a list holding the second data source entry; the later assertEquals
        // compares it with the rebuilt list by equals.
        selected.add(status.getDataSource().get(1));
        status.setValue(selected);
        Section equipment = form.getSectionMap().get("sec_equipment");
        // The count goes up before copySection, and the copy comes back as sec_equipment_2 with
        // fields such as equip_name_2.
        equipment.incrementSectionCount();
        Section repeat = Section.copySection(equipment, false, true);
        equipment.addChild(repeat);
        ArrayList<Section> sections = form.getPage().get(0).getSection();
        // The copy is placed right after the original in the page's section list, where the form
        // screens put it.
        sections.add(sections.indexOf(equipment) + 1, repeat);
        form.getField("equip_name_2").setValue("Pump");

        // Plain Gson is used here, unlike the subform copy above.
        Form back = new Form(new JSONObject(new Gson().toJson(form)));

        assertEquals("sub-1", back.getSubmissionId());
        assertEquals(selected, back.getField("status").getValue());
        assertEquals("Pump", back.getField("equip_name_2").getValue());
        assertEquals("equip_name", back.getField("equip_name_2").getParentFieldKey());
        Section backCopy = back.getSectionMap().get("sec_equipment_2");
        assertNotNull(backCopy);
        assertEquals("_2", backCopy.getAppended());
        // The copy's parent is the original section from the rebuilt map, and that original lists
        // exactly one repeating section.
        assertEquals(back.getSectionMap().get("sec_equipment"), backCopy.getParent());
        assertEquals(1, back.getSectionMap().get("sec_equipment").getRepeatingSections().size());
        // The subform page added earlier survives inside the items field, with its site value
        // intact.
        assertEquals(1, back.getField("items").getSubformPages().size());
        assertEquals("S1", back.getField("items").getSubformPage(0).getFieldMap().get("item_site").getValue());
    }
}
