/*
 * Evaluates a form's triggers, form rules and variables, and applies their results to fields,
 * sections and their views. Simple field triggers turn a field value into a list of strings and
 * fire show, hide, enable or required style actions on target keys. Form rules test their
 * condition blocks with isConditionTrue and then run executeActions, which routes each action to
 * performFormRuleAction. Variables run a function chosen by their data type, store the result in
 * the field named after the variable, and push it to connected fields. The instance shares the
 * maps given to its constructor with the caller, and executed flags, the success field and the
 * static debug list tie the calls together, so resetAllFormRules must run before a fresh pass.
 * Static helpers evaluate alert and summary triggers over a whole Form without an instance.
 */
package com.sydadex.fastfield.utility;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.fieldmodels.CommonForm;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormRule;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fieldmodels.SummaryItem;
import com.sydadex.fastfield.fieldmodels.SummarySection;
import com.sydadex.fastfield.fieldmodels.SummaryTrigger;
import com.sydadex.fastfield.fieldmodels.Trigger;
import com.sydadex.fastfield.fieldmodels.Variable;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.rules.Action;
import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableFunction;
import com.sydadex.fastfield.variables.VariableParameter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleUtilities
{
    private static final String             TAG                     = "RuleUtilities";

    /**
     * The constants below mix several vocabularies in alphabetical order. Function type names such
     * as AddNumbers are matched case-sensitively by the numeric, date, text and boolean
     * operations, which use the same strings as literals. Action names such as hide are matched
     * case-insensitively by performAction. Condition codes such as eq or vgt are matched by
     * isConditionTrue. Readable operator labels are used in debug text. Some values repeat under
     * different names.
     */
    public static final String              ABSOLUTE_NUMBER         = "AbsoluteNumber";
    public static final String              ADD_ALERT               = "addalert";
    public static final String              ADD_DAYS_TO_DATE        = "AddDaysToDate";
    public static final String              ADD_HOURS_TO_DATE       = "AddHoursToDate";
    public static final String              ADD_MINUTES_TO_DATE     = "AddMinutesToDate";
    public static final String              ADD_MONTHS_TO_DATE      = "AddMonthsToDate";
    public static final String              ADD_NUMBERS             = "AddNumbers";
    public static final String              ADD_YEARS_TO_DATE       = "AddYearsToDate";
    /**
     * Readable label for the has-all-of test; the condition code itself is held by HAS_ALL_OF.
     */
    public static final String              ALL                     = "HAS ALL OF";
    /**
     * Prefix of a background-color action. performAction tests it with a case-sensitive contains,
     * and bgColor keeps everything from the '#' on as the color.
     */
    public static final String              BG_COLOR                = "bgcolor#";
    public static final String              BOOLEAN                 = "boolean";
    public static final String              CLEAR_ALERT             = "clearalert";
    public static final String              CLEAR_COLOR             = "clearColor";
    public static final String              CONCATENATE_FIELDS      = "ConcatenateFields";
    /**
     * Condition code for a case-insensitive substring test, matched in isConditionTrue; the
     * readable label CONTAINS is held by IN.
     */
    public static final String              CONTAINS                = "in";
    public static final String              CURRENT_DATE            = "CurrentDate";
    public static final String              CURRENT_DAY             = "CurrentDay";
    public static final String              CURRENT_MONTH           = "CurrentMonth";
    public static final String              CURRENT_STAGE           = "CurrentStage";
    public static final String              CURRENT_USER            = "CurrentUser";
    public static final String              CURRENT_YEAR            = "CurrentYear";
    public static final String              DATE                    = "date";
    public static final String              DATE_DIFF_IN_DAYS       = "DateDiffInDays";
    public static final String              DATE_DIFF_IN_HOURS      = "DateDiffInHours";
    public static final String              DATE_DIFF_IN_MINUTES    = "DateDiffInMinutes";
    public static final String              DATE_DIFF_IN_MONTHS     = "DateDiffInMonths";
    public static final String              DATE_DIFF_IN_YEARS      = "DateDiffInYears";
    public static final String              DAY                     = "Day";
    public static final String              DISABLE                 = "disable";
    public static final String              DISABLED                = "disabled";
    /**
     * Each x-else-y action name gives the first action when a rule block holds and the second when
     * it does not; executeActions does this mapping.
     */
    public static final String              DISABLE_ELSE_ENABLE     = "disableelseenable";
    public static final String              DIVIDE_NUMBERS          = "DivideNumbers";
    public static final String              DOES_NOT_CONTAIN        = "nin";
    public static final String              ENABLE                  = "enable";
    public static final String              ENABLED                 = "enabled";
    public static final String              ENABLE_ELSE_DISABLE     = "enableelsedisable";
    /**
     * Operator symbols; getFunctionReadable returns the same symbols as literals for the debug
     * text.
     */
    public static final String              EQ                      = "==";
    public static final String              EQUALS                  = "eq";
    public static final String              FONT_COLOR              = "fontcolor#";
    public static final String              GE                      = ">=";
    public static final String              GREATER_THAN            = "gt";
    public static final String              GREATER_THAN_OR_EQUAL   = "ge";
    public static final String              GT                      = ">";
    /**
     * List condition codes for the default string comparison. The text all is also the value of
     * MATCH_TYPE_ALL, which is a separate use of the same string for condition blocks.
     */
    public static final String              HAS_ALL_OF              = "all";
    public static final String              HAS_ANY_ONE_OF          = "one";
    public static final String              HAS_NONE_OF             = "none";
    /**
     * Condition code whose first value is 1 to require a value and anything else to require none.
     */
    public static final String              HAS_VALUE               = "notnull";
    public static final String              HIDDEN                  = "hidden";
    /**
     * Matched with equalsIgnoreCase, so hide and HIDE are both accepted; executeActions passes
     * this upper-case form.
     */
    public static final String              HIDE                    = "HIDE";
    public static final String              HIDE_ELSE_SHOW          = "hideelseshow";
    /**
     * The report actions are matched by a lower-cased contains test, so text after the name, such
     * as #types, is allowed and read by hideOnReport.
     */
    public static final String              HIDE_ON_REPORT          = "hideonreport";
    public static final String              IN                      = "CONTAINS";
    public static final String              LABEL_TEXT              = "labeltext";
    public static final String              LE                      = "<=";
    public static final String              LESS_THAN               = "lt";
    public static final String              LESS_THAN_OR_EQUAL      = "le";
    public static final String              LIST_CONTAINS_VALUE     = "ListContainsValue";
    public static final String              LIST_SCORE              = "ListScore";
    public static final String              LT                      = "<";
    /**
     * Match types of a condition block: all stops at the first false condition, any stops at the
     * first true one, and always runs without looking at conditions.
     */
    public static final String              MATCH_TYPE_ALL          = "all";
    public static final String              MATCH_TYPE_ALWAYS       = "always";
    public static final String              MATCH_TYPE_ANY          = "any";
    public static final String              MONTH                   = "Month";
    public static final String              MULTIPLY_NUMBERS        = "MultiplyNumbers";
    public static final String              NE                      = "!=";
    public static final String              NIN                     = "DOES NOT CONTAIN";
    public static final String              NONE                    = "HAS NONE OF";
    public static final String              NOTNULL                 = "HAS VALUE";
    public static final String              NOTREQUIRED_ELSE_REQUIRED     = "notrequiredelserequired";
    public static final String              NOT_EQUAL               = "ne";
    public static final String              NOT_REQUIRED            = "notrequired";
    public static final String              NUMERIC                 = "numeric";
    public static final String              ONE                     = "HAS ANY ONE OF";
    public static final String              REQUIRED                = "required";
    public static final String              REQUIRED_ELSE_NOT_REQUIRED    = "requiredelsenotrequired";
    public static final String              RESET_BG_COLOR          = "resetbgcolor";
    public static final String              RESET_FONT_COLOR        = "resetfontcolor";
    public static final String              ROUND_NUMBER            = "RoundNumber";
    /**
     * Section-only forms of hide and show; performAction accepts them for sections alongside the
     * field names.
     */
    public static final String              SECTION_HIDDEN          = "sectionhidden";
    public static final String              SECTION_VISIBLE         = "sectionvisible";
    public static final String              SET_ALERT               = "setalert";
    public static final String              SET_COLOR               = "setColor";
    public static final String              SET_VALUE               = "SetValue";
    public static final String              SHOW                    = "show";
    public static final String              SHOW_ELSE_HIDE          = "showelsehide";
    public static final String              SHOW_ON_REPORT          = "showonreport";
    public static final String              SUBTRACT_NUMBERS        = "SubtractNumbers";
    /**
     * Data type name that executeFunction uses to send a variable to the text operations.
     */
    public static final String              TEXT                    = "alphanumeric";
    /**
     * Variable condition codes compare the field against the current value of another field, whose
     * key is the condition's first value.
     */
    public static final String              VAR_CONTAINS            = "vin";
    public static final String              VAR_DOES_NOT_CONTAIN    = "vnin";
    public static final String              VAR_EQUALS              = "veq";
    public static final String              VAR_GREATER_THAN        = "vgt";
    public static final String              VAR_GREATER_THAN_OR_EQUAL     = "vge";
    public static final String              VAR_LESS_THAN           = "vlt";
    public static final String              VAR_LESS_THAN_OR_EQUAL  = "vle";
    public static final String              VAR_NOT_EQUAL           = "vne";
    /**
     * Readable forms of the variable codes, identical to those of the plain codes.
     */
    public static final String              VEQ                     = "==";
    public static final String              VGE                     = ">=";
    public static final String              VGT                     = ">";
    public static final String              VIN                     = "CONTAINS";
    public static final String              VISIBLE                 = "visible";
    public static final String              VLE                     = "<=";
    public static final String              VLT                     = "<";
    public static final String              VNE                     = "!=";
    public static final String              VNIN                    = "DOES NOT CONTAIN";
    public static final String              YEAR                    = "Year";
    public static final String              YES_NO_NA_SCORE         = "YesNoNAScore";

    /**
     * Form rules run by runAllFormRules and looked up by name. Each rule's Boolean result is
     * stored in mFields under the rule's name.
     */
    private ArrayList<FormRule>             mRules;
    /**
     * Besides real fields, this map holds the entries for rule and variable results, which
     * runFormRule and runVariable read and write by name.
     */
    private LinkedHashMap<String, Field>    mFields;                //key is field_key
    /**
     * A key present here decides the view branch in performAction. The views are cast to
     * FieldRuleListener, FieldRefreshListener or ViewGroup, as each action needs.
     */
    private LinkedHashMap<String, View>     mFormFieldViews;        //key is field_key, or section_key (differentiate in code)
    /**
     * A target key found here is treated as a section by performAction before the field map is
     * consulted.
     */
    private LinkedHashMap<String, Section>  mSections;              //key is section_key
    /**
     * Caches, for each trigger field key, the fields whose filter key names it. An empty cached
     * list stands for no dependants.
     */
    private LinkedHashMap<String, ArrayList<Field>>     mReferencedFilterFields;// Use Arrays of Fields here because a field can be referenced by different filter targets
    /**
     * Receives the alert results that executeActions adds or removes.
     */
    private CommonForm                      mCurrentCommonForm;

    /**
     * Variables run by runAllVariables and runVariableByName. Each stores its value in mFields
     * under its name.
     */
    private ArrayList<Variable>             mVariables;
    /**
     * Fields whose triggers performAllTriggers runs.
     */
    private ArrayList<Field>                mTriggers;

    // Connection between variables and the fields they affect(Update)
    private LinkedHashMap<String, ArrayList<String>>    mVariablesConnectedToFields;
    /**
     * Maps a variable name to names that runVariable passes to runVariableByName after it
     * finishes, so dependent variables run straight after it.
     */
    private LinkedHashMap<String, ArrayList<String>>    mAssociatedRules;

    /**
     * Static, so every instance appends to and reads the same list. resetAllFormRules replaces it,
     * and it must exist before any debug item is added in dev mode.
     */
    private static ArrayList<RuleDebugItem> ruleDebugItems;
    /**
     * Set false when a rule or variable starts and true when one of its blocks matches. It is
     * shared, so a nested run started from a condition resets it. Its value only marks debug
     * items.
     */
    boolean                                 success = false;

    /**
     * Stores the given maps and lists by reference. Changes made here, such as field values and
     * hidden flags, are seen by the caller, and the caller's changes are seen here.
     */
    public RuleUtilities(CommonForm currentCommonForm,
                         LinkedHashMap<String, View> formFieldViews,
                         LinkedHashMap<String, Field> fields,
                         LinkedHashMap<String, Section> sections,
                         ArrayList<Field> triggers,
                         LinkedHashMap<String, ArrayList<String>> mAssociatedRules,
                         final ArrayList<FormRule> rules,
                         ArrayList<Variable> variables,
                         LinkedHashMap<String, ArrayList<String>> variablesConnectedToFields,
                         LinkedHashMap<String, ArrayList<Field>> referenceFilterFields)
    {
        mCurrentCommonForm                  = currentCommonForm;
        mFormFieldViews                     = formFieldViews;
        mFields                             = fields;
        mSections                           = sections;
        mReferencedFilterFields             = referenceFilterFields;

        mTriggers                           = triggers;
        this.mAssociatedRules               = mAssociatedRules;
        this.mRules                         = rules;
        this.mVariables                     = variables;
        mVariablesConnectedToFields         = variablesConnectedToFields;
    }

    /**
     * Runs the triggers of every trigger field, but only once initial data has been posted; with
     * false it does nothing.
     */
    public void performAllTriggers(boolean postInitialData)
    {
        if (postInitialData)
        {
            for (Field field : mTriggers)
            {
                executeTrigger(field);
            }
        }
    }

    /**
     * Runs one field's triggers after initial data is posted. hasTriggers guards executeTrigger,
     * which loops over getTriggers without a null check.
     */
    public void performTrigger(Field hostField, boolean postInitialData)
    {
        if (postInitialData && hostField.hasTriggers())
        {
            executeTrigger(hostField);
        }
    }

    /************* PERFORM ALL ALERT TRIGGERS *******************/

    public static void performAllAlertTriggers(Form form, List<Alert> alerts){
        // Walks every page, section and field of the form and sends results to
        // form.addAlertResult. Any exception ends the whole walk, so fields after the failing one
        // are not checked.
        try{
            for (Page page : form.getPage())
            {
                for (Section section : page.getSection())
                {
                    for (Field field : section.getField()){
                        // Subform pickers: run the alert triggers of the fields of every filled page
                        if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER))
                        {
                            // Fields of subform pages go to executeAlertTrigger without a
                            // hasTriggers check; that method checks getTriggers for null itself.
                            if (field.getSubformPages() != null) for (SubForm subFormPage : field.getSubformPages())
                            for (Section subFormSection : subFormPage.getSection()){
                                //NOTE: This is the main section - do the following steps for the main section and the section instances
                                if (subFormSection.isRepeatable() && subFormSection.getRepeatingSections() != null){
                                    // The fields of each repeating instance are evaluated first,
                                    // then the main section's own fields.
                                    for (Section repeatingSection : subFormSection.getRepeatingSections()){
                                        for (Field repeatingField : repeatingSection.getField()){
                                            executeAlertTrigger(form, repeatingField, alerts);
                                        }
                                    }
                                }

                                for (Field subFormSectionField : subFormSection.getField()){
                                    executeAlertTrigger(form, subFormSectionField, alerts);
                                }
                            }
                        }
                        else {
                            // Top-level fields are checked only when hasTriggers reports triggers.
                            if (field.hasTriggers()){
                                executeAlertTrigger(form, field, alerts);
                            }
                        }
                    }
                }
            }
        }catch(Exception ex){
            Utilities.logError(TAG, "performAllAlertTriggers() : Exception = " + ex.getMessage());
        }
    }

    /**
     * Evaluates only the field's addalert triggers and, when a trigger's condition holds, adds
     * that trigger's alerts to the form. Hidden fields and null values add nothing. The value
     * becomes a list of strings as in evaluateTriggerCondition. A value of any other type is
     * logged and the method returns at once, so the field's later triggers are skipped.
     */
    @SuppressWarnings("unchecked")
    private static void executeAlertTrigger(Form form, Field field, List<Alert> alerts)
    {
        Object fValue = field.getValue();

        try{
            if (field.getTriggers() != null)
            {
                for (Trigger trigger : field.getTriggers())
                {
                    // The action is matched case-insensitively, so addAlert also counts; triggers
                    // with other actions are ignored here.
                    if (trigger != null && trigger.getValues() != null && trigger.getAction().equalsIgnoreCase("addalert"))
                    {
                        boolean trig = false;
                        if (fValue != null && !field.getHidden())
                        {
                            // List values are compared item by item. A DataSource list is compared
                            // by the values that DataSource.getValuesAsList returns.
                            if (fValue instanceof ArrayList<?>)
                            {
                                // An empty list leaves trig false, so no alert is added.
                                if (((ArrayList<?>) fValue).size() > 0)
                                {
                                    // A list whose first element is neither a String nor a
                                    // DataSource leaves fValueList null. conditionCheck then
                                    // treats it as holding nothing, so notequals holds and equals
                                    // does not.
                                    ArrayList<String> fValueList = null;
                                    if (((ArrayList<?>) fValue).get(0) instanceof String)
                                        fValueList = (ArrayList<String>) fValue;
                                    else if (((ArrayList<?>) fValue).get(0) instanceof DataSource)
                                        fValueList = DataSource.getValuesAsList((ArrayList<DataSource>) fValue);

                                    trig = conditionCheck(fValueList, trigger);
                                }
                            }

                            else if (fValue instanceof Boolean)
                            {
                                ArrayList<String> fValueList = new ArrayList<String>();
                                fValueList.add(fValue.toString());
                                trig = conditionCheck(fValueList, trigger);
                            }
                            else if (fValue instanceof String)
                            {
                                ArrayList<String> fValueList = new ArrayList<String>();
                                fValueList.add((String)fValue);
                                trig = conditionCheck(fValueList, trigger);
                            }
                            else if (fValue instanceof Double)
                            {
                                // A Double is compared as its toString text, so 5.0 becomes "5.0"
                                // and does not equal a trigger value of 5.
                                ArrayList<String> fValueList = new ArrayList<String>();
                                fValueList.add(fValue.toString());
                                trig = conditionCheck(fValueList, trigger);
                            }
                            else if (fValue instanceof Integer)
                            {
                                ArrayList<String> fValueList = new ArrayList<String>();
                                fValueList.add(fValue.toString());
                                trig = conditionCheck(fValueList, trigger);
                            }
                            else
                            {
                                Utilities.logError(TAG, "executeAlertTrigger() : Error determining input data type");
                                return;
                            }
                            if (trig)
                            {
                                // Every alert of a trigger whose condition held is added. Nothing
                                // is removed when the condition does not hold.
                                for (Alert alert : trigger.getActionAlerts())
                                    form.addAlertResult(alert);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Utilities.logError(TAG, "executeAlertTrigger() : Field = " + field.getFieldKey() + " Exception = " + ex.getMessage());
        }
    }

    /********************* EXECUTE TRIGGER ****************************************/

    public void executeTrigger(Field field)
    {
        // Applies each trigger's action or else-action to its target keys. A hidden field never
        // fires the main action; it only runs the else-action. A null value or an empty list fires
        // the main action only for "notequals" and "notcontains". Every other case runs the condition check.
        Object fValue = field.getValue();

        // Each trigger is handled on its own and in list order, so a later trigger acting on the
        // same target overrides an earlier one.
        for (Trigger trigger : field.getTriggers())
        {
            // Triggers without a values list are skipped entirely; neither the action nor the
            // else-action runs.
            if ((trigger != null) && (trigger.getValues() != null))
            {
                if (fValue != null && !field.getHidden())
                {
                    // An empty list counts as no value. "notequals"/"notcontains" fire directly here. Any other
                    // condition goes to evaluateTriggerCondition, which returns false for an empty
                    // list, so the else-action runs.
                    if (fValue instanceof ArrayList  && ((ArrayList<?>)fValue).size() == 0 && (trigger.getCondition().equalsIgnoreCase("notequals") || trigger.getCondition().equalsIgnoreCase("notcontains")))
                    {
                        performAction(trigger.getTargetKeys(), trigger.getAction());
                    }
                    else
                    {
                        // Worked case: a list value ["A","B"] with condition equals and values
                        // ["b"] matches when case is ignored, so the main action runs on every
                        // target key.
                        boolean trig = evaluateTriggerCondition(field, trigger);
                        if (trig)
                            performAction(trigger.getTargetKeys(), trigger.getAction());
                        else if (trigger.getElseAction() != null && trigger.getElseAction().length() > 0)
                            performAction(trigger.getTargetKeys(), trigger.getElseAction());
                    }
                }
                else if (fValue == null && !field.getHidden() && (trigger.getCondition().equalsIgnoreCase("notequals") || trigger.getCondition().equalsIgnoreCase("notcontains")))
                {
                    // A null value on a visible field satisfies only "notequals"/"notcontains". For any other
                    // condition the else-action runs.
                    performAction(trigger.getTargetKeys(), trigger.getAction());
                }
                else
                {
                    // Reached for a hidden field, or for a null value with any condition other
                    // than notequals or notcontains.
                    if (trigger.getElseAction() != null && trigger.getElseAction().length() > 0)
                        performAction(trigger.getTargetKeys(), trigger.getElseAction());
                }
            }
        }
    }


    /********************* EXECUTE SUMMARY TRIGGER ****************************************/
    private static SummaryItem executeSummaryTrigger(Map<String,Field> fields, Field field, Integer subFormInstanceNumber, String containingSubFormFieldKey, String containingSubFormSectionAppended, String appended)
    {
        // A summary item is produced only when the trigger's condition holds. A null value counts
        // only for "ne". A hidden field never produces one.
        Object fValue = field.getValue();

        // A field without a summary trigger, or with one that has no values, yields no item.
        if (field.getSummaryTrigger() == null || field.getSummaryTrigger().getValues() == null)
        {
            return null;
        }

        SummaryTrigger trigger = field.getSummaryTrigger();

        // Hidden fields leave trig false whatever their value.
        boolean trig = false;
        if (fValue != null && !field.getHidden())
        {
            // The trigger becomes a Condition on the field's own key, so the full isConditionTrue
            // logic and its eval codes, such as eq or ne, apply. If fields lacks that key, the
            // result is false.
            Condition simpleChangeCondition = new Condition(field.getFieldKey(), trigger.getCondition(), trigger.getValues());
            trig = isConditionTrue(simpleChangeCondition, fields);
        }
        else if (fValue == null && !field.getHidden() && trigger.getCondition().equalsIgnoreCase(NOT_EQUAL))
        {
            trig = true;
        }

        if (trig){
            // The item copies the trigger field's key, name, value and type as they are at the
            // time of the call.
            SummaryItem summaryItem = new SummaryItem();

            summaryItem.setTriggerFieldKey(field.getFieldKey());
            summaryItem.setTriggerFieldName(field.getFieldName());
            summaryItem.setTriggerFieldValue(field.getValue());
            summaryItem.setTriggerFieldType(field.getFieldType());

            summaryItem.setAppended(appended);

            // Subform context is recorded only for fields inside a subform page; top-level calls
            // pass null.
            if (subFormInstanceNumber != null){
                summaryItem.setSubFormInstanceNumber(subFormInstanceNumber);
                summaryItem.setContainingSubFormFieldKey(containingSubFormFieldKey);
                summaryItem.setContainingSubFormSectionAppended(containingSubFormSectionAppended);
            }
            if (trigger.getIncludeFields() != null && fields != null){
                for (String fieldKey : trigger.getIncludeFields()){
                    // Included fields are looked up with the repeat suffix first. In a repeated
                    // section with appended _2, the key qty finds qty_2; without that entry the
                    // plain key is used, and unknown keys are skipped.
                    Field summaryField = fields.get(fieldKey + (appended != null ? appended : ""));
                    if (summaryField == null)
                        summaryField = fields.get(fieldKey);

                    if (summaryField != null){
                        summaryItem.addIncludeItem(summaryField);
                    }
                }
            }
            return summaryItem;
        }

        return null;
    }

    /**
     * Converts the field value to a list of strings and applies the trigger's condition with
     * conditionCheck. Lists keep their strings or use the values of their DataSource items.
     * Boolean, String, Double and Integer become a one-item list of their text. Null input or an
     * empty list gives false, and any other type is logged and gives false.
     */
    @SuppressWarnings("unchecked")
    private static boolean evaluateTriggerCondition(Field field, Trigger trigger)
    {
        if ((field == null) || (field.getValue() == null) || (trigger == null))
            return false;

        boolean trig = false;
        Object fValue = field.getValue();
        if (fValue instanceof ArrayList<?>)
        {
            if (((ArrayList<?>) fValue).size() > 0)
            {
                ArrayList<String> fValueList = null;
                // Only the first element is inspected to choose the conversion, so the list must
                // hold one kind of element.
                if (((ArrayList<?>) fValue).get(0) instanceof String)
                    fValueList = (ArrayList<String>) fValue;
                else if (((ArrayList<?>) fValue).get(0) instanceof DataSource)
                    fValueList = DataSource.getValuesAsList((ArrayList<DataSource>) fValue);

                trig = conditionCheck(fValueList, trigger);
            }
        }
        else if (fValue instanceof Boolean)
        {
            ArrayList<String> fValueList = new ArrayList<String>();
            fValueList.add(fValue.toString());
            trig = conditionCheck(fValueList, trigger);
        }
        else if (fValue instanceof String)
        {
            ArrayList<String> fValueList = new ArrayList<String>();
            fValueList.add((String)fValue);
            trig = conditionCheck(fValueList, trigger);
        }
        else if (fValue instanceof Double)
        {
            ArrayList<String> fValueList = new ArrayList<String>();
            fValueList.add(fValue.toString());
            trig = conditionCheck(fValueList, trigger);
        }
        else if (fValue instanceof Integer)
        {
            ArrayList<String> fValueList = new ArrayList<String>();
            fValueList.add(fValue.toString());
            trig = conditionCheck(fValueList, trigger);
        }
        else
        {
            Utilities.logError(TAG, String.format("executeTrigger() : Error determining field data type.  FieldType: %s, FieldKey: %s",
                field.getFieldType().fieldTypeName(), field.getFieldKey()));
        }
        return trig;
    }

    /**
     * Compares the field's strings with the trigger's values, ignoring case. containsall needs
     * every trigger value among the field values, notequals and notcontains need none of them, and
     * containsany and equals need at least one. For field ["A","c"] with values ["a","b"],
     * containsall is false, notequals is false and equals is true. With an empty values list,
     * containsall and notequals are true and equals is false. A null or unknown condition gives
     * false.
     */
    private static boolean conditionCheck(ArrayList<String> fValueList, Trigger trigger)
    {
        boolean trig = false;
        if (trigger.getCondition() != null)
        {
            if (trigger.getCondition().equalsIgnoreCase("containsall"))
            {
                trig = true;
                for (String tv : trigger.getValues())
                {
                    boolean contains = false;
                    if (fValueList != null)
                    {
                        for (String fv : fValueList)
                        {
                            if (fv.equalsIgnoreCase(tv))
                            {
                                contains = true;
                                break;
                            }
                        }
                    }

                    if (!contains)
                    {
                        trig = false;
                        break;
                    }
                }
            }
            else if (trigger.getCondition().equalsIgnoreCase("notequals") || trigger.getCondition().equalsIgnoreCase("notcontains"))
            {
                trig = true;
                for (String tv : trigger.getValues())
                {
                    boolean contains = false;
                    if (fValueList != null)
                    {
                        for (String fv : fValueList)
                        {
                            if (fv.equalsIgnoreCase(tv))
                            {
                                contains = true;
                                break;
                            }
                        }
                    }

                    if (contains)
                    {
                        trig = false;
                        break;
                    }
                }
            }
            else if (trigger.getCondition().equalsIgnoreCase("containsany") || trigger.getCondition().equalsIgnoreCase("equals"))
            {
                if (fValueList != null)
                {
                    for (String fv : fValueList)
                    {
                        for (String tv : trigger.getValues())
                        {
                            // Null entries in the field list are skipped here.
                            if (fv != null && fv.equalsIgnoreCase(tv))
                            {
                                trig = true;
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                Utilities.logError(TAG, "conditionCheck() : Condition not found = " + trigger.getCondition());
            }
        }
        else
            Utilities.logError(TAG, "conditionCheck() : Condition null ");
        return trig;
    }

    /************* PERFORM RULE **************************************************/
    public void performRuleAction(String ruleAction)
    {
        // Blank input and the text nan, in any case, are ignored.
        if (Utilities.stringIsBlank(ruleAction) || ruleAction.equalsIgnoreCase("nan") || ruleAction.length() == 0)
            return;

        // The format is target:method pairs separated by '|'. For example, sec1:hide|f2:required
        // runs performAction("sec1","hide") and then performAction("f2","required").
        String[] actions = null;
        if (ruleAction.contains("|"))
            actions = ruleAction.split("\\|");
        else
            actions = new String[] {ruleAction};

        for (String act : actions)
        {
            // Only the first two colon-separated parts are used, so text after a second colon is
            // dropped. An entry without a colon is logged as invalid while the other entries still
            // run.
            String[] act_arr = act.split(":");
            if (act_arr.length > 1)
                performAction(act_arr[0], act_arr[1]);
            else
            {
                Utilities.logError("performRuleAction", "========================== INVALID RULE ==================================");
                Utilities.logError("performRuleAction", ruleAction);
                Utilities.logError("performRuleAction", "========================== INVALID RULE ==================================");
            }
        }
    }

    /**
     * Applies one named action to one target key. A key in mSections is a section and any other
     * key is a field. If the key also has a view in mFormFieldViews, the view changes along with
     * the model; otherwise only flags are set and fewer actions are supported. Names are compared
     * ignoring case, except the contains tests for bgcolor#, fontcolor#, setalert, labeltext and
     * setColor, which are case-sensitive.
     */
    public void performAction(String target, String fieldMethod)
    {
        boolean isSection = false;

        Section section = mSections.get(target);
        if (section != null)
            isSection = true;

        // Sections and fields share this view map, so one lookup by key serves both.
        View targetView = mFormFieldViews.get(target);

        // The view branch changes visible state and re-renders. The branch without a view below
        // only updates model flags, which the views pick up when they are built or rendered later.
        if (targetView != null)
        {
            if (isSection)
            {
                // Sections accept the section-specific names as well as the field names for hide
                // and show. Names holding setColor, or clearColor, go to setSectionColor, which
                // maps clearColor and unknown colors to AlertColor.NONE.
                if (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod))
                {
                    // Hiding marks the fields as section-hidden, not as hidden, so each field's
                    // own hidden flag survives and is honoured when the section is shown again.
                    section.setHidden(true);
                    hideSectionAndSectionFields(section, targetView);
                }
                else if (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) || VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))
                {
                    // The section flag is cleared, then the walk restores only the fields whose
                    // own hidden flag is false.
                    section.setHidden(false);
                    showSectionAndNonHiddenSectionFields(section, targetView);
                }
                else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod))
                    enableSectionFields(section);

                else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod))
                    disableSectionFields(section);

                else if (REQUIRED.equalsIgnoreCase(fieldMethod))
                    requiredSectionFields(section);

                else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod))
                    notRequiredSectionFields(section);
                // Dynamic Section Colors
                else if ((SET_COLOR.equalsIgnoreCase(fieldMethod) || fieldMethod.contains(SET_COLOR) || CLEAR_COLOR.equalsIgnoreCase(fieldMethod)))
                    setSectionColor(target, fieldMethod);
                else
                {
                    Log.i(TAG, "performAction : unknown action: " + fieldMethod);
                }
            }
            else
            {
                // With a view, show, hide, enable and disable change both the Field and its view,
                // while the required actions change only the Field. The color, alert, label and
                // report actions are tried after these. The exact reset names come before the
                // contains tests, and bgcolor# is tested before fontcolor#, setalert and
                // labeltext, so a method holding two of these names takes the first. clearalert is
                // sent to setAlert as #NONE.
                if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod))
                    hideField(target, targetView);
                else if (VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))
                    showField(target, targetView);
                else if (REQUIRED.equalsIgnoreCase(fieldMethod))
                    requiredField(target, targetView);
                else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod))
                    notRequiredField(target, targetView);
                else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod))
                    enableField(target, targetView);
                else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod))
                    disableField(target, targetView);
                else if (RESET_BG_COLOR.equalsIgnoreCase(fieldMethod))
                    bgColor(target, "", targetView);
                else if (RESET_FONT_COLOR.equalsIgnoreCase(fieldMethod))
                    fontColor(target, "", targetView);
                // Dynamic Fields
                else if (fieldMethod.contains(BG_COLOR))
                    bgColor(target, fieldMethod, targetView);
                else if (fieldMethod.contains(FONT_COLOR))
                    fontColor(target, fieldMethod, targetView);
                else if (fieldMethod.contains(SET_ALERT))
                    setAlert(target, fieldMethod, targetView);
                else if (CLEAR_ALERT.equalsIgnoreCase(fieldMethod))
                    setAlert(target, "#NONE", targetView);
                else if (fieldMethod.contains(LABEL_TEXT))
                    setLabelText(target, fieldMethod, targetView);
                else if (fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase()))
                    hideOnReport(target, fieldMethod);
                else if (fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase()))
                    showOnReport(target);
                else
                    Log.i(TAG, "performAction : unknown action: " + fieldMethod);
            }
        }
        else
        {
            // Without a view only the model is updated, so no rendering or focus handling takes
            // place.
            if (isSection)
            {
                // Off-form sections support only hide and show; every other action is logged as
                // unknown.
                if (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod))
                {
                    section.setHidden(true);
                    // Only the section's direct fields are flagged; its repeating instances are
                    // not walked off-form.
                    hideSectionFieldsOffForm(section);
                }
                else if (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) || VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))
                {
                    section.setHidden(false);
                    // Clears the section-hidden flags of the direct fields only.
                    showSectionFieldsOffForm(section);
                }
                else
                {
                    Utilities.logInfo("RuleUtilities:performAction", "unknown action: " + fieldMethod);
                }
            }
            else
            {
                // Off-form fields take only flag changes and the report actions. Colors, alerts
                // and labels need a view, so they are logged as unknown here.
                Field field = this.mFields.get(target);
                if (field != null)
                {
                    if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod))
                        field.setHidden(true);
                    else if (VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))
                        field.setHidden(false);
                    else if (REQUIRED.equalsIgnoreCase(fieldMethod))
                        field.setRequired(true);
                    else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod))
                        field.setRequired(false);
                    else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod))
                        field.setEnabled(true);
                    else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod))
                        field.setEnabled(false);
                    else if (fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase()))
                        hideOnReport(target, fieldMethod);
                    else if (fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase()))
                        showOnReport(target);
                    else
                        Utilities.logInfo("RuleUtilities:performAction", "unknown action: " + fieldMethod);
                }
                else
                {
                    Utilities.logError("RuleUtilities", "performAction() : Error - can't find the field " + target + " to " + fieldMethod, false);
                }
            }
        }
    }

    /**
     * Applies one method to each target in order. The try encloses the whole loop, so an exception
     * on one target stops the remaining targets and is logged.
     */
    private void performAction(ArrayList<String> targets, String fieldMethod)
    {
        try
        {
            if (targets != null)
            {
                for (String target : targets)
                    performAction(target, fieldMethod);
            }
            else
                Utilities.logError("RuleUtilities", "performAction() : , field keys null for fieldMethod: " + fieldMethod);
        }
        catch (Exception e)
        {
            Utilities.logException(e);
            Utilities.logError("RuleUtilities", "performAction() : , fieldMethod: " + fieldMethod + " " + e.getMessage());
        }
    }

    /**
     * Changes the model and the view only when the field is currently enabled, so repeated
     * disables do nothing. The key must be in mFields, and the view must implement
     * FieldRuleListener.
     */
    private void disableField(String fieldKey, View v)
    {
        Field field = this.mFields.get(fieldKey);

        if (field.getEnabled())
        {
            field.setEnabled(false);
            ((FieldRuleListener) v).setEnabled(false);
        }
    }

    /**
     * Marks the field as hidden on reports and stores the report types written after the first
     * '#', with every '#' removed. For hideonreport#a#b the types become ab; without a '#' they
     * become empty.
     */
    private void hideOnReport(String fieldKey, String fieldMethod)
    {
        Field field = this.mFields.get(fieldKey);
        if (field != null)
        {
            try
            {
                field.setHideOnReport(true);

                if (fieldMethod.contains("#"))
                {
                    int start = fieldMethod.indexOf("#");
                    fieldMethod = fieldMethod.substring(start);
                    field.setHideReportTypes(fieldMethod.replace("#", ""));
                }
                else
                    field.setHideReportTypes("");
            }
            catch (Exception e)
            {
                    Log.i(TAG, "hideOnReport(), Exception : " + e.getMessage());
            }
        }
    }

    /**
     * Clears both the report-hiding flag and the stored report types.
     */
    private void showOnReport(String fieldKey)
    {
        Field field = this.mFields.get(fieldKey);
        if (field != null)
        {
            try
            {
                field.setHideOnReport(false);
                field.setHideReportTypes("");
            }
            catch (Exception e)
            {
                    Log.i(TAG, "showOnReport(), Exception : " + e.getMessage());
            }
        }
    }

    /**
     * Sets the field background from the '#' on, so bgcolor#abc stores #abc with its '#'. A blank
     * name stores an empty color as a reset. The field is re-rendered through FieldRefreshListener
     * either way, and any failure is only logged.
     */
    private void bgColor(String target, String colorName, View view)
    {
        Field field = this.mFields.get(target);
        
        if (field != null)
        {
            try
            {
                if (Utilities.stringIsBlank(colorName))
                    field.setBgColor("");
                else
                {
                    int start = colorName.indexOf("#");
                    field.setBgColor (colorName.substring(start));
                }
                ((FieldRefreshListener) view).render(field);
            }
            catch (Exception e)
            {
                Log.i(TAG, "bgColor(), Incorrect color specified : " + colorName);
            }
        }
    }

    /**
     * Looks up the text after the first '#' with AlertColor.getColor and copies its background and
     * font colors to the field. Without a '#', indexOf gives -1, so start is 0 and the whole
     * string is looked up. A null lookup leaves the colors unchanged but still re-renders.
     */
    private void setAlert(String target, String colorName, View view)
    {
        Field field = this.mFields.get(target);
        
        if (field != null)
        {
            try
            {
                int start = colorName.indexOf("#") + 1;
                AlertColor ac = AlertColor.getColor(colorName.substring(start));
                if (ac != null)
                {
                    field.setBgColor(ac.getBgColor());
                    field.setFontColor(ac.getFontColor());
                }
                ((FieldRefreshListener) view).render(field);
            }
            catch (Exception e)
            {
                Log.i(TAG, "bgColor(), Incorrect color specified : " + colorName);
            }
        }
    }

    /**
     * Uses the text after the first '#' as the new field name, so labeltext#Total gives Total; a
     * blank remainder keeps the old name. Without a '#', start is 0 and the whole method text,
     * prefix included, becomes the label.
     */
    private void setLabelText(String target, String labelText, View view)
    {
        Field field = this.mFields.get(target);
        
        if (field != null)
        {
            try
            {
                int start = labelText.indexOf("#") + 1;
                String label = labelText.substring(start);
                if (!Utilities.stringIsBlank(label))
                    field.setFieldName(label);
                ((FieldRefreshListener) view).render(field);
            }
            catch (Exception e)
            {
                Log.i(TAG, "setLabelText(), No label specified : " + labelText);
            }
        }
    }

    /**
     * Same rules as bgColor, applied to the font color.
     */
    private void fontColor(String target, String colorName, View view)
    {
        Field field = this.mFields.get(target);
        
        if (field != null)
        {
            try
            {
                if (Utilities.stringIsBlank(colorName))
                    field.setFontColor("");
                else
                {
                    int start = colorName.indexOf("#");
                    field.setFontColor (colorName.substring(start));
                }
                ((FieldRefreshListener) view).render(field);
            }
            catch (Exception e)
            {
                Log.i(TAG, "fontColor(), Incorrect color specified : " + colorName);
            }
        }
    }

    /**
     * Counterpart of disableField that acts only when the field is currently disabled, changing
     * both the model and the view.
     */
    private void enableField(String fieldKey, View v)
    {
        Field field = this.mFields.get(fieldKey);

        if (!field.getEnabled())
        {
            field.setEnabled(true);
            ((FieldRuleListener) v).setEnabled(true);
        }
    }

    /**
     * Only the Field's required flag changes, and only when it is currently set.
     */
    private void notRequiredField(String fieldKey, View view)
    {
        Field field = this.mFields.get(fieldKey);
        if (field.getRequired())
            field.setRequired(false);
    }

    /**
     * Only the Field's required flag changes, and only when it is currently clear.
     */
    private void requiredField(String fieldKey, View view)
    {
        Field field = this.mFields.get(fieldKey);
        if (!field.getRequired())
            field.setRequired(true);
    }

    /**
     * Makes the field's view visible and clears its hidden flag, unless its section is hidden. In
     * that case nothing changes, not even the hidden flag.
     */
    private void showField(String fieldKey, View v)
    {
        Field field = this.mFields.get(fieldKey);

        // A field inside a hidden section stays hidden
        if ((field != null) && !field.isSectionHidden())
        {
            // The view must be a ViewGroup. Descendant focus is blocked while the visibility
            // changes and is then set to FOCUS_AFTER_DESCENDANTS, so no child takes focus as the
            // view appears.
            if ((v != null) && (v.getVisibility() != View.VISIBLE))
            {
                ((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                v.setVisibility(View.VISIBLE);
                ((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }

            field.setHidden(false);
        }
    }

    /**
     * Hides only a field that is not already hidden. GONE also removes the view from layout, so it
     * takes no space.
     */
    private void hideField(String fieldKey, View v)
    {
        Field field = this.mFields.get(fieldKey);
        // A field that is already hidden is left alone, so repeated hides do nothing.
        if ((field != null) && !field.getHidden())
        {
            field.setHidden(true);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the section view and every field view inside it, marks each field as section-hidden,
     * and recurses into the repeating instances that have a view of their own. Instances without a
     * view are left as they are.
     */
    private void hideSectionAndSectionFields(Section section, View view)
    {
        view.setVisibility(View.GONE);

        for (Field field : section.getField())
        {
            if (field != null)
            {
                // Field views are looked up by field key in the same map as the section views.
                View v = this.mFormFieldViews.get(field.getFieldKey());
                if (v  != null)
                        v.setVisibility(View.GONE);
                
                field.setSectionHidden(true);
            }
        }

        if (section.isRepeatable() && section.getRepeatingSections() != null)
        {
            for (Section repeatingSection : section.getRepeatingSections())
            {
                // Repeating instances are found under their own section key.
                View sectionView = this.mFormFieldViews.get(repeatingSection.getSectionKey());
                if (sectionView != null)
                    hideSectionAndSectionFields(repeatingSection, sectionView);
            }
        }
    }

    /**
     * Enables every disabled field of the section, in the model and in its view if there is one,
     * then recurses into the repeating instances that have a view in mFormFieldViews.
     */
    private void enableSectionFields(Section section)
    {
        for (Field field : section.getField())
        {
            if ((field != null) && !field.getEnabled())
            {
                field.setEnabled(true);
                View v = this.mFormFieldViews.get(field.getFieldKey());
                if (v != null)
                {
                    ((FieldRuleListener) v).setEnabled(true);
                }
            }
        }

        if (section.isRepeatable() && section.getRepeatingSections() != null)
        {
            if (section.isRepeatable() && section.getRepeatingSections() != null)
            {
                for (Section repeatingSection : section.getRepeatingSections())
                {
                    View sectionView = this.mFormFieldViews.get(repeatingSection.getSectionKey());
                    if (sectionView != null)
                        enableSectionFields(repeatingSection);
                }
            }
        }
    }

    /**
     * Disables every enabled field, in the model and in its view if there is one, and recurses
     * into all repeating instances whether or not they have a view.
     */
    private void disableSectionFields(Section section)
    {
        for (Field field : section.getField())
        {
            if ((field != null) && field.getEnabled())
            {
                field.setEnabled(false);
                View v = this.mFormFieldViews.get(field.getFieldKey());
                if (v != null)
                {
                    ((FieldRuleListener) v).setEnabled(false);
                }
            }
        }

        if (section.isRepeatable() && section.getRepeatingSections() != null)
        {
            if (section.isRepeatable() && section.getRepeatingSections() != null)
            {
                for (Section repeatingSection : section.getRepeatingSections())
                {
                    disableSectionFields(repeatingSection);
                }
            }
        }
    }

    /**
     * Sets required on each field that lacks it and recurses into all repeating instances; views
     * are not touched.
     */
    private void requiredSectionFields(Section section)
    {
        for (Field field : section.getField())
        {
            if ((field != null) && !field.getRequired())
                field.setRequired(true);
        }

        if (section.isRepeatable() && section.getRepeatingSections() != null)
        {
            if (section.isRepeatable() && section.getRepeatingSections() != null)
            {
                for (Section repeatingSection : section.getRepeatingSections())
                {
                    requiredSectionFields(repeatingSection);
                }
            }
        }
    }

    /**
     * Clears required on each field and recurses into all repeating instances; views are not
     * touched.
     */
    private void notRequiredSectionFields(Section section)
    {
        for (Field field : section.getField())
        {
            if ((field != null) && field.getRequired())
                field.setRequired(false);
        }

        if (section.isRepeatable() && section.getRepeatingSections() != null)
        {
            if (section.isRepeatable() && section.getRepeatingSections() != null)
            {
                for (Section repeatingSection : section.getRepeatingSections())
                {
                    notRequiredSectionFields(repeatingSection);
                }
            }
        }
    }

    /**
     * Shows the section view and the views of fields whose own hidden flag is false, using the
     * same focus blocking as showField. Section-hidden is cleared on every field so that later
     * showField calls work. Repeating instances with a view are handled recursively.
     */
    private void showSectionAndNonHiddenSectionFields(Section section, View view)
    {
        view.setVisibility(View.VISIBLE);

        for (Field field : section.getField())
        {
            if (field != null)
            {
                if (!field.getHidden())
                {
                    View fieldView = this.mFormFieldViews.get(field.getFieldKey());
                    // Views that are already visible are left as they are.
                    if ((fieldView != null) && (fieldView.getVisibility() != View.VISIBLE))
                    {
                        ((ViewGroup) fieldView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        fieldView.setVisibility(View.VISIBLE);
                        ((ViewGroup) fieldView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        
                    }
                }

                // Cleared even for hidden fields, so a later show action on such a field is no
                // longer blocked by the section.
                field.setSectionHidden(false);
            }
        }

        if (section.isRepeatable() && section.getRepeatingSections() != null)
        {
            for (Section repeatingSection : section.getRepeatingSections())
            {
                View sectionView = this.mFormFieldViews.get(repeatingSection.getSectionKey());
                if (sectionView != null)
                    showSectionAndNonHiddenSectionFields(repeatingSection, sectionView);
            }
        }
    }

    /**
     * Off-form hide: only the section-hidden flags of the direct fields change.
     */
    private void hideSectionFieldsOffForm(Section section)
    {
        for (Field field : section.getField())
        {
            if (field != null)
                field.setSectionHidden(true);
        }
    }

    /**
     * Off-form show: only the section-hidden flags of the direct fields change.
     */
    private void showSectionFieldsOffForm(Section section)
    {
        for (Field field : section.getField())
        {
            if (field != null)
                field.setSectionHidden(false);
        }
    }

    /********************* RUNNING RELATIONSHIPS and INCLUSION FILTERS *********************************/


    private void clearReferencedFilterFields(String triggerFK)
    {
        // Clear all children fields whose values have been invalidated because of the new filter
        ArrayList<Field> childFields = getReferencedFilterFields(triggerFK);
        // getReferencedFilterFields returns null once an empty result has been cached, so a null
        // check is needed.
        if (childFields != null)
        {
            for (Field childField : childFields)
            {
                if (childField != null)
                {
                    // The value is cleared before rendering so the view shows the cleared state;
                    // render gets null as its second argument.
                    childField.setValue(null);
                    View fieldView = this.mFormFieldViews.get(childField.getFieldKey());

                    if (fieldView != null)
                        ((FieldRefreshFilterListener) fieldView).render(childField, null);
                }
            }
        }
    }

    /**
     * Finds the fields whose filter key equals triggerFK, ignoring case, by scanning the direct
     * fields of every section, and caches the list for that key. A cached non-empty list is
     * returned as it is. A cached empty list gives null, while the first scan returns its list
     * even when it is empty.
     */
    public ArrayList<Field> getReferencedFilterFields(String triggerFK)
    {
        if (this.mReferencedFilterFields != null)
        {
            ArrayList<Field> refFilterFields = this.mReferencedFilterFields.get(triggerFK);
            if (refFilterFields != null)
            {
                if (refFilterFields.size() > 0)  // If we have already gotten this group of fields from the calculation then return them
                    return refFilterFields;
                else
                    return null;
            }
        }

        ArrayList<Field> refFilterFields = new ArrayList<Field>();
        // Create copy of sections
        ArrayList<Section> sections = new ArrayList<Section>(this.mSections.values());
        for (Section section : sections) // Sections has the fields
        {
            for (Field field : section.getField())
            {
                // Matching ignores case, so a filter key ABC matches the trigger key abc; blank
                // filter keys never match.
                if ((field.getFieldFilterKey() != null) && !field.getFieldFilterKey().isEmpty() && (field.getFieldFilterKey().equalsIgnoreCase(triggerFK)))
                {
                    refFilterFields.add(field);
                }
            }
        }

        // Cache this group of fields for the filter key
        this.mReferencedFilterFields.put(triggerFK, refFilterFields);

        return refFilterFields;
    }

    /********************* JSON OUTPUT*********************************/

    public static JSONArray generateAlertJson(List<Alert> alertResults) throws JSONException
    {
        JSONArray alertsJson = null;
        // A null or empty list gives null, not an empty array, so callers must handle null.
        if (alertResults != null && alertResults.size() > 0)
        {
            alertsJson = new JSONArray();
            for (Alert alert : alertResults)
            {
                JSONObject json = new JSONObject();
                // Each alert becomes an object with the keys code, description and alertType.
                json.put("code", alert.getCode());
                json.put("description", alert.getDescription());
                json.put("alertType", alert.getAlertType());
                alertsJson.put(json);
            }
        }
        return alertsJson;
    }

    /********************* RUNNING FORM RULES AND VARIABLES *********************************/
    public void resetAllFormRules()
    {
        // Replaces the shared debug list and clears every executed flag, so the next
        // runAllFormRules and runAllVariables evaluate everything again. Without this reset,
        // executed rules and variables only return their stored values.
        ruleDebugItems = new ArrayList<RuleDebugItem>();

        // Reset the Form Rules
        if (this.mRules != null)
            for (FormRule rule : this.mRules)
                rule.setExecuted(false);

        // Reset the Variables
        if (this.mVariables != null)
            for (Variable variable : this.mVariables)
                variable.setExecuted(false);


    }

    /**
     * Same reset for a subform's own rules and variables. The instance lists mRules and mVariables
     * are not touched, but the shared debug list is still replaced.
     */
    public void resetAllFormRules(SubForm commonForm)
    {
        ruleDebugItems = new ArrayList<RuleDebugItem>();

        if (commonForm != null){
            // Reset the Form Rules
            if (commonForm.getRules() != null)
                for (FormRule rule : commonForm.getRules())
                    rule.setExecuted(false);

            // Reset the Variables
            if (commonForm.getVariables() != null)
                for (Variable variable : commonForm.getVariables())
                    variable.setExecuted(false);
        }
    }

    //====================================//
// Rules
//===================================//

    public void runAllFormRules(CommonForm currentCommonForm)
    {
        // The alerts are rebuilt by the rules
        currentCommonForm.clearAlertResults();

        // Rules that already ran as a side effect of another rule's condition are marked executed,
        // so they are skipped here.
        if (this.mRules != null)
            for (FormRule formRule : this.mRules)
            {
                if (formRule.isExecuted() == false)
                {
                    this.runFormRule(formRule);
                }
            }
    }

    /**
     * Runs each variable that has not yet run and pushes its value to the connected fields. A
     * variable may already be executed because an earlier one ran it through mAssociatedRules.
     */
    public void runAllVariables()
    {
        if (this.mVariables != null)
            for (Variable variable : this.mVariables)
                if (variable.isExecuted() == false)
                {
                    Object value = this.runVariable(variable);
                    this.updateVariableFields(variable.getName(), value);
                }
    }

    /**
     * Computes a variable. The initial function's value is stored in the variable's field first,
     * then the condition blocks are tried in order and the first non-null result wins. If no block
     * matches, value ends null and the field is set to null, replacing the initial value. A
     * variable without blocks keeps its initial value and is not marked executed, so it runs again
     * on the next pass.
     */
    public Object runVariable(Variable variable)
    {
        Object value = false;
        try
        {
            if (variable != null && variable.isExecuted() == false)
            {
                // Debug lines for the variable are written only in dev mode.
                addRuleDebugItem("Variable", "Variable (" + variable.getDataType() + ") : " + variable.getName());

                // The variable's field must exist in mFields; a missing one throws, and the method
                // then returns false.
                Field field = mFields.get(variable.getName());

                // Run this Variable - Reset it to false
                success = false;

                // Run the Initialization
                field.setValue(executeFunction(variable.getDataType(), variable.getInitialFunction()));


                // An empty block list is handled like having no blocks.
                if (variable.getConditionBlocks() != null && variable.getConditionBlocks().size() > 0)
                {
                    // Run the Conditional Blocks
                    for (VariableConditionBlock conditionBlock : variable.getConditionBlocks())
                    {
                        // Worked case: blocks any(all false) and always(7) give null from the
                        // first and 7 from the second, so value is 7 and the loop stops.
                        value = executeVariableConditionBlock(variable.getDataType(), conditionBlock);
                        if (value != null)
                            break;
                    }

                    field.setValue(value);
                    // Marked executed before the dependants run, so a dependant that reads this
                    // variable gets the stored value and does not run it again.
                    variable.setExecuted(true);

                    // Run the Rules Associated with this Variable
                    if (this.mAssociatedRules != null)
                    {
                        ArrayList<String> rulesToRun = this.mAssociatedRules.get (variable.getName());
                        if (rulesToRun != null)
                        {
                            for (String ruleName : rulesToRun)
                            {
                                // Names from mAssociatedRules are run as variables, and each one's
                                // value is also pushed to its connected fields.
                                this.runVariableByName(ruleName);
                            }
                        }
                    }
                }
                else
                    addRuleDebugItem("Condition", "No CONDITIONS for this Variable");

                return field.getValue();
            }
            else
            {
                // An executed variable answers from its field without recomputing.
                return mFields.get(variable.getName()).getValue();
            }
        }
        catch (Exception e)
        {
            Utilities.logError(TAG, "runVariable() : Variable : " + variable.getName() + " dataType =  " + variable.getDataType() + ", Exception = " + e.getMessage());
            // On failure the last value assigned is returned: false before any block ran,
            // otherwise the last block's result.
            return value;
        }
    }

    /**
     * Runs the first variable whose name matches, ignoring case, and pushes its value to the
     * connected fields. If the variable has already run, its stored value is pushed again.
     */
    public void runVariableByName(String varName)
    {
        if (this.mVariables != null)
            for (Variable variable : this.mVariables)
                if (variable.getName().equalsIgnoreCase(varName))
                {
                    Object value = this.runVariable(variable);
                    this.updateVariableFields(varName, value);
                    break;
                }
    }


    /**
     * Writes the same value object to every field connected to the variable and re-renders those
     * that have a view. Keys missing from mFields are skipped.
     */
    public void updateVariableFields(String variableName, Object value)
    {
        if ((this.mVariablesConnectedToFields != null) && (this.mFields != null))
        {
            ArrayList<String> fieldKeys = this.mVariablesConnectedToFields.get(variableName);
            if (fieldKeys != null)
            {
                Field tmpField = null;
                for (String fk : fieldKeys)
                {
                    tmpField = this.mFields.get(fk);
                    if (tmpField != null)
                    {
                        tmpField.setValue(value);

                        View view = mFormFieldViews.get(fk);
                        if (view != null)
                            ((FieldRefreshListener) view).render(tmpField);
                    }
                }
            }
        }
    }

    /********************************************************/
    /** Execute Function                                    */
    /*******************************************************/
    private Object executeFunction(String dataType, VariableFunction function)
    {
        // Dispatches on the variable's data type, numeric, date, alphanumeric or boolean, which
        // the switch matches case-sensitively. An unknown type is logged and gives null, and a
        // null function gives null without any debug item.
        Object result = null;
        if (function != null)
        {
            // The debug lines carry the success flag, which is true once a block of the current
            // rule or variable has matched.
            addRuleDebugItem("Function", "Function (" + function.getFunctionType() + ")", success);

            try
            {
                if (!Utilities.stringIsBlank(function.getFunctionType()))
                {
                    // A null dataType throws inside the switch and is caught below, leaving result
                    // null.
                    switch (dataType)
                    {
                        case NUMERIC:
                            result = numericOperations(function);
                            break;
                        case DATE:
                            result = dateOperations(function);
                            break;
                        case TEXT:
                            result = textOperations(function);
                            break;
                        case BOOLEAN:
                            result = booleanOperations(function);
                            break;
                        default:
                            Utilities.logError(TAG, "executeFunction() : Unknown DataType Type :" + function.getFunctionType());
                    }
                }
                else
                    Utilities.logError(TAG, "executeFunction(), Variable DataType null or empty");
            }
            catch (Exception e)
            {
                Utilities.logError(TAG, "executeFunction() : exception :" + e.getMessage());
            }
            // The result line is written even when the dispatch failed, and then shows null.
            addRuleDebugItem("Function", "     Result = " + String.valueOf(result), success);
        }

        return result;
    }

    /**
     * Maps a three-state field to a score: value 1 uses the yes score, 0 the no score and -1 the
     * na score, each parsed as a double. An unparseable score, or any other integer, gives 0.0. If
     * the value is not an Integer, the failed cast is ignored and yesNo stays 0, so the no score
     * is used. Only field parameters are accepted.
     */
    public Double getYesNoNAScore(VariableParameter parameter)
    {
        Double result = 0.0;

        if (parameter != null)
        {
            if (parameter.getType().equalsIgnoreCase("field"))
            {
                Field field = this.mFields.get(parameter.getValue());
                // A missing or blank field gives 0.0 and a None Selected debug line.
                if ((field != null) && !Utilities.stringIsBlank(field.getValue()))
                {
                    Integer yesNo = 0;
                    try
                    {
                        yesNo = (Integer) field.getValue();
                    }
                    catch (Exception e)
                    {

                    }

                    if ((yesNo == 0))
                    {
                        try
                        {
                                result = Double.parseDouble(parameter.getNoScore());
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else if ((yesNo == 1))
                    {
                        try
                        {
                                result = Double.parseDouble(parameter.getYesScore());
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else if ((yesNo == -1))
                    {
                        try
                        {
                                result = Double.parseDouble(parameter.getNaScore());
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    addRuleDebugItem("Function", "     " + parameter.getValue() + " (" + getTypeOrValue(parameter) + ") : " + result, success);
                }
                else
                    addRuleDebugItem("Function", "     " + parameter.getValue() + " : None Selected ", success);
            }
            else
            {
                Utilities.logError(TAG, "getY_N__NAScore() : Invalid parameter type for Y/N/NA List : " + parameter.getType());
            }
        }

        return result;
    }

    /**
     * The text form of getYesNoNAScore: 1 gives yesScore, 0 gives noScore, -1 gives naScore.
     */
    public String getYesNoNAScoreStr(VariableParameter parameter)
    {
        String result = "";

        if (parameter != null)
        {
            if (parameter.getType().equalsIgnoreCase("field"))
            {
                Field field = this.mFields.get(parameter.getValue());
                if ((field != null) && !Utilities.stringIsBlank(field.getValue()))
                {
                    // The value is cast directly, so it must be an Integer. An integer other than
                    // 1, 0 or -1 leaves the empty string.
                    Integer factor = (Integer) field.getValue();
                    if (factor == 1)
                        result = parameter.getYesScore();
                    else if (factor == 0)
                        result = parameter.getNoScore();
                    else if (factor == -1)
                        result = parameter.getNaScore();

                    addRuleDebugItem("Function", "     " + parameter.getValue() + " (" + getTypeOrValue(parameter) + ") : " + result, success);
                }
                else
                    addRuleDebugItem("Function", "     " + parameter.getValue() + " : None Selected ", success);
            }
            else
            {
                Utilities.logError(TAG, "getY_N__NAScore() : Invalid parameter type for Y/N/NA List : " + parameter.getType());
            }
        }

        return result;
    }

    /**
     * Adds up the number values of the DataSource items selected in a list field. Items without a
     * number count as 0, so items scored 2, none and 3.5 give 5.5. The field value must be an
     * ArrayList of DataSource, and a blank field gives 0.0.
     */
    @SuppressWarnings("unchecked")
    public Double sumListScore(VariableParameter parameter)
    {
        Double result = 0.0;

        if (parameter != null)
        {
            if (parameter.getType().equalsIgnoreCase("field"))
            {
                Field field = this.mFields.get(parameter.getValue());
                if ((field != null) && !Utilities.stringIsBlank(field.getValue()))
                {
                    ArrayList<DataSource> valList = (ArrayList<DataSource>) field.getValue();
                    if (valList != null)
                    {
                        for (DataSource ds : valList)
                        {
                            if (ds.getNumberValue() != null) result += ds.getNumberValue();
                            addRuleDebugItem("Function", "     " + parameter.getValue() + " (" + ds.getName() + ") : " + ds.getNumberValue(), success);
                        }
                    }
                }
                else
                    addRuleDebugItem("Function", "     " + parameter.getValue() + " : None Selected ", success);
            }
            else
            {
                Utilities.logError(TAG, "sumListScore() : Invalid parameter type for ListScore : " + parameter.getType());
            }
        }

        return result;
    }

    /**
     * Reads a number from a field or variable entry in mFields, or parses a constant. Integer,
     * Long, Double and numeric strings are accepted. A blank, missing, unparseable or other-typed
     * value gives 0.0, as do an unknown parameter type and a null parameter.
     */
    public Double getNumericValue(VariableParameter parameter)
    {
        Double result = 0.0;

        if (parameter != null)
        {
            if (parameter.getType().equalsIgnoreCase("field") || parameter.getType().equalsIgnoreCase("Variable"))
            {
                Field field = this.mFields.get(parameter.getValue());
                if ((field != null) && !Utilities.stringIsBlank(field.getValue()))
                {
                    if (field.getValue() instanceof Integer)
                        result = ((Integer) field.getValue()).doubleValue();
                    else if (field.getValue() instanceof Long)
                        result = ((Long) field.getValue()).doubleValue();
                    else if (field.getValue() instanceof Double)
                        result = ((Double) field.getValue());
                    else if (field.getValue() instanceof String)
                    {
                        try
                        {
                            result = Double.parseDouble((String)field.getValue());
                        }
                        catch (Exception e)
                        {

                        }
                    }

                    addRuleDebugItem("Function", "     " + getTypeOrValue(parameter) + " : " + result, success);
                }
                else
                    addRuleDebugItem("Function", "     " + getTypeOrValue(parameter) + " : NULL (0)", success);
            }
            else if (parameter.getType().equalsIgnoreCase("constant"))
            {
                try
                {
                    result = Double.parseDouble(parameter.getValue());
                }
                catch (Exception e)
                {

                }
                addRuleDebugItem("Function", "     " + getTypeOrValue(parameter) + " : " + result, success);
            }
            else
            {
                Utilities.logError(TAG, "getNumericValue() : unknown parameter type");
            }
        }

        return result;
    }

    /**
     * Gives a date string in the yyyy-MM-dd'T'HH:mm:ss.SSSZZ pattern used by the date functions. A
     * constant in yyyy-MM-dd is set to midnight and printed again with time, milliseconds and
     * zone. Any other parameter is read as text, unchanged. A parse failure is logged and gives an
     * empty string.
     */
    private String getDateValue(VariableParameter parameter)
    {
        String dateConstant = "";
        try
        {
            if (parameter.getType().equalsIgnoreCase("constant"))
            {
                addRuleDebugItem("Function", "     " + parameter.getType() + " : " + parameter.getValue(), false);

                DateTimeFormatter constantFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                DateTime constantDate = constantFormatter.parseDateTime(parameter.getValue());
                constantDate = constantDate.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
                dateConstant = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").print(constantDate);
            }
            else
                dateConstant = getTextValue(parameter);
        }
        catch (Exception e)
        {
            Utilities.logError(TAG, "getDateValue() : exception :" + e.getMessage());
            dateConstant = "";
        }

        return dateConstant;
    }

    /**
     * Constants use Boolean.parseBoolean, so only true, in any case, gives true. A field must be
     * visible and hold a Boolean; hidden fields, blank values and other types give false.
     */
    private Boolean getBooleanValue(VariableParameter parameter)
    {
        Boolean boolRes = false;
        try
        {
            if (parameter.getType().equalsIgnoreCase("constant"))
            {
                addRuleDebugItem("Function", "     " + parameter.getType() + " : " + parameter.getValue(), false);
                try
                {
                    boolRes = Boolean.parseBoolean(parameter.getValue());
                }
                catch (Exception e)
                {
                    Utilities.logError(TAG, "getBooleanValue() converting constant value " + parameter.getValue() + " : exception :" + e.getMessage());
                }
            }
            else
            {
                Field field = this.mFields.get(parameter.getValue());
                if ((field != null) && !Utilities.stringIsBlank(field.getValue()))
                {
                    if (field.isHidden() == false)
                    {
                        try
                        {
                            // A non-Boolean value fails the cast, is logged, and leaves false.
                            boolRes = (Boolean) field.getValue();
                        }
                        catch (Exception e)
                        {
                            Utilities.logError(TAG, "getBooleanValue() converting Field value " + field.getValue() + " : exception :" + e.getMessage());
                        }
                        addRuleDebugItem("Function", "     " + parameter.getType() + " : " + parameter.getValue(), false);
                    }
                    else
                    {
                        addRuleDebugItem("Function", "     " + getTypeOrValue(parameter) + "[HIDDEN - NOT USED] : " + field.getValue(), false);
                    }


                }
            }
        }
        catch (Exception e)
        {
            Utilities.logError(TAG, "getBooleanValue() : exception :" + e.getMessage());
        }

        return boolRes;
    }

    /**
     * Gives the text of a constant or of a visible field; three-state fields give their score text
     * from getYesNoNAScoreStr. A hidden, missing or blank field gives an empty string, which the
     * date and numeric functions then treat as having no value.
     */
    private String getTextValue(VariableParameter parameter)
    {
        if (parameter.getType().equalsIgnoreCase("constant"))
        {
            addRuleDebugItem("Function", "     " + parameter.getType() + " : " + parameter.getValue(), false);
            return parameter.getValue();
        }
        else
        {
            Field field = this.mFields.get(parameter.getValue());
            if ((field != null) && !Utilities.stringIsBlank(field.getValue()))
            {
                if (field.isHidden() == false)
                {
                    // Three-state fields give the text of their score, not their raw integer.
                    if (field.getFieldType().equals(FieldType.THREE_STATE)){
                        return getYesNoNAScoreStr(parameter);
                    }
                    else{
                        String value = Utilities.getString(field);

                        addRuleDebugItem("Function", "     " + getTypeOrValue(parameter) + " : " + value, false);

                        return value;
                    }
                }
                else
                {
                    addRuleDebugItem("Function", "     " + getTypeOrValue(parameter) + "[HIDDEN - NOT USED] : " + field.getValue(), false);
                }
            }
            else
            {
                addRuleDebugItem("Function", "     " + getTypeOrValue(parameter) + " : NULL", false);
            }
        }
        return "";
    }

    /**
     * Text functions. CurrentUser and CurrentStage read fixed entries of mFields,
     * ConcatenateFields joins the text of each parameter with no separator, and SetValue takes the
     * first parameter's text. A missing entry, an unknown type or an exception leaves the empty
     * string.
     */
    private Object textOperations(VariableFunction function)
    {
        Object result = "";

        try
        {
            if (!Utilities.stringIsBlank(function.getFunctionType()))
            {
                switch (function.getFunctionType())
                {
                    case "CurrentUser":
                    {
                        // The user comes from a field stored under a fixed key, not from the
                        // function's parameters.
                        Field field = mFields.get("CURRENT_USER_VAR");
                        if (field != null)
                        {
                            // The entry's value is returned as stored, whatever its type.
                            result = field.getValue();
                            addRuleDebugItem("Function", "     CurrentUser : " + field.getValue(), false);
                        }
                        else
                        {
                            addRuleDebugItem("Function", "     CurrentUser : NOT FOUND", false);
                        }
                        break;
                    }
                    case "CurrentStage":
                    {
                        Field field = mFields.get("stage_var");
                        if (field != null)
                        {
                            result = field.getValue();
                            addRuleDebugItem("Function", "     CurrentStage : " + field.getValue(), false);
                        }
                        else
                        {
                            addRuleDebugItem("Function", "     CurrentStage : NOT FOUND", false);
                        }
                        break;
                    }
                    case "ConcatenateFields":
                    {
                        StringBuilder sb = new StringBuilder();
                        // Hidden or blank fields add nothing, so constant a, a hidden field and
                        // constant b give ab.
                        for (VariableParameter parameter : function.getParameters())
                        {
                            sb.append(getTextValue(parameter));
                        }

                        result = sb.toString();
                        break;
                    }
                    case "SetValue":
                    {
                        // Only the first parameter is read; a missing one throws and leaves the
                        // empty string.
                        result = getTextValue(function.getParameters().get(0));
                        break;
                    }
                    default:
                    {
                        Utilities.logError(TAG, "textOperations() : Unknown function type");
                        break;
                    }
                }
            }
            else
            {
                Utilities.logError(TAG, "textOperations() : function type empty");
            }
        }
        catch (Exception e)
        {
            Utilities.logError(TAG, "textOperations() : exception :" + e.getMessage());
        }

        return result;
    }

    /**
     * Date functions return strings in the yyyy-MM-dd'T'HH:mm:ss.SSSZZ pattern. CurrentDate prints
     * the current time, SetValue converts its parameter through getDateValue, and the Add
     * functions shift a date by a number. Any failure, too few parameters or a blank date leaves
     * the empty string.
     */
    private Object dateOperations(VariableFunction function)
    {
        String result = "";

        try
        {
            if (!Utilities.stringIsBlank(function.getFunctionType()))
            {
                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");

                switch (function.getFunctionType())
                {
                    case "CurrentDate":
                    {
                        // Joda-Time takes the current instant in the default time zone, and its
                        // offset is printed as part of the result.
                        DateTime d = new DateTime();
                        result = dateTimeFormatter.print(d);
                        break;
                    }
                    case "SetValue":
                    {
                        result = getDateValue(function.getParameters().get(0));
                        break;
                    }
                    default:
                    {
                        ArrayList<VariableParameter> parameters = function.getParameters();
                        if (parameters != null && parameters.size() >= 2)
                        {
                            VariableParameter datePortion = function.getParameters().get(0);
                            String date = getTextValue(datePortion);
                            // The amount goes through intValue, so 2.9 adds 2 and -1.5 adds -1.
                            Double number = getNumericValue(function.getParameters().get (1));

                            if ((number != null) && !Utilities.stringIsBlank(date))
                            {
                                // Constant dates have no time part
                                DateTimeFormatter dateParser = dateTimeFormatter;
                                if (datePortion.getType().equalsIgnoreCase("constant"))
                                {
                                    // Only the constant is read with this date-only pattern; the
                                    // result uses the full pattern, as the other date functions do.
                                    dateParser = DateTimeFormat.forPattern("yyyy-MM-dd");
                                }

                                // A field date must match the full pattern and a constant must
                                // match the date-only pattern. A mismatch throws, and the result
                                // stays empty.
                                DateTime d = dateParser.parseDateTime(date);

                                switch (function.getFunctionType())
                                {
                                    case "AddDaysToDate":
                                    {
                                        d = d.plusDays(number.intValue());
                                        break;
                                    }
                                    case "AddHoursToDate":
                                    {
                                        d = d.plusHours(number.intValue());
                                        break;
                                    }
                                    case "AddMinutesToDate":
                                    {
                                        d = d.plusMinutes(number.intValue());
                                        break;
                                    }
                                    case "AddMonthsToDate":
                                    {
                                        d = d.plusMonths(number.intValue());
                                        break;
                                    }
                                    case "AddYearsToDate":
                                    {
                                        d = d.plusYears(number.intValue());
                                        break;
                                    }
                                    // An unknown Add name is logged, but the parsed date is still
                                    // printed unchanged.
                                    default:
                                    {
                                        Utilities.logError(TAG, "dateOperations() : Unknown function type");
                                        break;
                                    }
                                }

                                // The shifted date is printed in the full pattern, whichever
                                // pattern parsed it.
                                result = dateTimeFormatter.print(d);
                            }
                        }
                        else
                        {
                            Utilities.logError(TAG, "dateOperations() : Not enough parameters for Date functions");
                        }
                    }
                }
            }
            else
            {
                Utilities.logError(TAG, "dateOperations() : function type empty");
            }
        }
        catch (Exception e)
        {
            Utilities.logError(TAG, "dateOperations() : exception :" + e.getMessage());
        }

        return result;
    }

    /**
     * Boolean functions. ListContainsValue checks a list field against a comma-separated list, and
     * SetValue reads a Boolean parameter. Missing parameters, an unknown type or an exception
     * leave false.
     */
    private Object booleanOperations(VariableFunction function)
    {
        Boolean result = false;

        try
        {
            if (!Utilities.stringIsBlank(function.getFunctionType()))
            {
                switch (function.getFunctionType())
                {
                    case "ListContainsValue":
                    {
                        // Two parameters are needed, the list field and the comma list; with
                        // fewer, get throws and the result stays false.
                        VariableParameter fieldParameter = function.getParameters().get(0);
                        VariableParameter valueParameter = function.getParameters().get(1);

                        if (fieldParameter.getType().equalsIgnoreCase("field"))
                        {
                            Field field = this.mFields.get(fieldParameter.getValue());

                            if ((field != null) && !Utilities.stringIsBlank(field.getValue()))
                            {
                                // The comma list is split with the surrounding spaces removed, so
                                // "a , b,c" becomes a, b and c. containsAll then needs every one
                                // of them among a list field's values, or for a single-value field
                                // any one of them.
                                List<String> values = Arrays.asList(valueParameter.getValue().split("\\s*,\\s*"));
                                result = containsAll(field, new ArrayList<String>(values));
                            }
                            addRuleDebugItem("Function", String.format("%s%s : %s", "     ", getTypeOrValue(fieldParameter), field != null ? field.getValue() : "FIELD IS NULL"), false);
                        }
                        else
                        {
                            Utilities.logError(TAG, "booleanOperations() : Unsupported parameter type : " + fieldParameter.getType());
                        }
                        addRuleDebugItem("Function", "     " + getTypeOrValue(valueParameter) + " : " + valueParameter.getValue(), false);

                        break;
                    }
                    case "SetValue":
                    {
                        result = getBooleanValue(function.getParameters().get(0));
                        break;
                    }
                    default:
                    {
                        Utilities.logError(TAG, "booleanOperations() : unknown function type : " + function.getFunctionType());
                        break;
                    }
                }
            }
            else
            {
                Utilities.logError(TAG, "booleanOperations() : function type empty");
            }
        }
        catch (Exception e)
        {
            Utilities.logError(TAG, "booleanOperations() : exception :" + e.getMessage());
        }

        return result;
    }

    /**
     * Debug label for a parameter: constants show the word constant, and other parameters show
     * their key.
     */
    private String getTypeOrValue(VariableParameter parameter)
    {
        if (parameter.getType().equalsIgnoreCase("constant"))
        {
            return parameter.getType();
        }
        else
        {
            return parameter.getValue();
        }
    }

    /**
     * Numeric functions. Current day, month and year come from the device calendar; Day, Month and
     * Year read a date parameter. The DateDiff functions, scores, absolute value, set value,
     * rounding and the four arithmetic operations use the parameters. On every path a NaN or an
     * infinity is replaced by 0.0 at the end, and an exception keeps the value reached so far.
     */
    private Object numericOperations(VariableFunction function)
    {
        Double result = 0.0;

        try
        {
            if (!Utilities.stringIsBlank(function.getFunctionType()))
            {
                boolean firstValue = true;
                switch (function.getFunctionType())
                {
                    case "CurrentDay":
                    {
                        GregorianCalendar cal = new GregorianCalendar();
                        // Day of the month from the device clock, from 1 to 31.
                        result = (double) cal.get(Calendar.DAY_OF_MONTH);
                        break;
                    }
                    case "CurrentMonth":
                    {
                        GregorianCalendar cal = new GregorianCalendar();
                        // Calendar months start at 0, so 1 is added and the first month gives 1.
                        result = (double) (cal.get(Calendar.MONTH) + 1);
                        break;
                    }
                    case "CurrentYear":
                    {
                        GregorianCalendar cal = new GregorianCalendar();
                        result = (double) cal.get(Calendar.YEAR);
                        break;
                    }
                    case "Day":
                    case "Month":
                    case "Year":
                    {
                        // The first parameter's date text must use the full pattern; a blank or
                        // missing value leaves 0.0.
                        VariableParameter parameter = function.getParameters().get(0);
                        if (parameter != null && !Utilities.stringIsBlank(parameter.getValue()))
                        {
                            String dateStr = getTextValue(parameter);
                            if (!Utilities.stringIsBlank(dateStr))
                            {
                                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
                                DateTime d = formatter.parseDateTime(dateStr);

                                switch (function.getFunctionType())
                                {
                                    case "Day":
                                        result = (double)d.getDayOfMonth();
                                        break;
                                    case "Month":
                                        result = (double)d.getMonthOfYear();
                                        break;
                                    case "Year":
                                        result = (double)d.getYear();
                                        break;
                                }
                            }

                            addRuleDebugItem("Function", "     " + getTypeOrValue(parameter) + " : " + (dateStr == null ? "NULL" : dateStr), success);
                        }
                        break;
                    }
                    case "DateDiffInYears":
                    case "DateDiffInHours":
                    case "DateDiffInDays":
                    case "DateDiffInMonths":
                    case "DateDiffInMinutes":
                    {
                        ArrayList<VariableParameter> parameters = function.getParameters();
                        if (parameters != null && parameters.size() >= 2)
                        {
                            String fromDateStr = getTextValue(parameters.get(0));
                            String toDateStr = getTextValue(parameters.get(1));
                            // If either date is blank, for example because its field is hidden,
                            // the result stays 0.0 and both texts are written as debug lines.
                            if (!Utilities.stringIsBlank(fromDateStr) && !Utilities.stringIsBlank(toDateStr))
                            {
                                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
                                DateTime fromDate = formatter.parseDateTime(fromDateStr);
                                DateTime toDate =  formatter.parseDateTime(toDateStr);

                                switch (function.getFunctionType())
                                {
                                    case "DateDiffInYears":
                                    case "DateDiffInMonths":
                                    case "DateDiffInDays":
                                        // Years, months and days are compared from midnight to
                                        // midnight, so the 10th at 18:00 and the 12th at 06:00
                                        // give 2 days, where the raw 36 hours would give 1. Hours
                                        // and minutes keep the time of day.
                                        fromDate = fromDate.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
                                        toDate = toDate.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
                                        break;
                                }


                                addRuleDebugItem("Function", "     " + getTypeOrValue(parameters.get(0)) + " : " + formatter.print(fromDate), true);
                                addRuleDebugItem("Function", "     " + getTypeOrValue(parameters.get(1)) + " : " + formatter.print(toDate), true);

                                switch (function.getFunctionType())
                                {
                                    case "DateDiffInDays":
                                    {
                                        // Each function counts whole units between the two dates,
                                        // truncated toward zero, before the absolute value is
                                        // taken.
                                        result = (double) Days.daysBetween(fromDate, toDate).getDays();
                                        break;
                                    }
                                    case "DateDiffInHours":
                                    {
                                        result = (double) Hours.hoursBetween(fromDate, toDate).getHours();
                                        break;
                                    }
                                    case "DateDiffInMinutes":
                                    {
                                        result = (double) Minutes.minutesBetween(fromDate, toDate).getMinutes();
                                        break;
                                    }
                                    case "DateDiffInMonths":
                                    {
                                        result = (double) Months.monthsBetween(fromDate, toDate).getMonths();
                                        break;
                                    }
                                    case "DateDiffInYears":
                                    {
                                        result = (double) Years.yearsBetween(fromDate, toDate).getYears();
                                        break;
                                    }
                                    default:
                                    {
                                        break;
                                    }
                                }

                                // The difference is always positive
                                result = Math.abs(result);
                            }
                            else
                            {
                                addRuleDebugItem("Function", "     " + getTypeOrValue(parameters.get(0)) + " : " + fromDateStr, success);
                                addRuleDebugItem("Function", "     " + getTypeOrValue(parameters.get(1)) + " : " + toDateStr, success);
                            }
                        }
                        else
                        {
                            Utilities.logError(TAG, "numericOperations() : Not enough parameters for Date functions");
                        }
                        break;
                    }
                    case "YesNoNAScore":
                    {
                        // The scores of all parameters are summed; a field that is not set adds 0.
                        for (VariableParameter parameter : function.getParameters())
                            result += getYesNoNAScore(parameter);
                        break;
                    }
                    case "ListScore":
                    {
                        for (VariableParameter parameter : function.getParameters())
                            result += sumListScore(parameter);
                        break;
                    }
                    case "AbsoluteNumber":
                    {
                        // Absolute value of the first parameter, so -3.2 gives 3.2 and 0 stays 0.
                        result = getNumericValue(function.getParameters().get(0));
                        if (result != null)
                            if(result != 0) result = Math.abs(result);
                        break;
                    }
                    case "SetValue":
                    {
                        // SetValue copies the number of the first parameter.
                        result = getNumericValue(function.getParameters().get(0));
                        break;
                    }
                    case "RoundNumber":
                    {
                        // Rounds half to even at the given number of places: 2.5 with 0 places
                        // gives 2.0, 3.5 gives 4.0, and 1234 with -2 places gives 1200. A value of
                        // 0 is returned as 0.0 without rounding. The BigDecimal is built from the
                        // double's exact binary value.
                        Double value = getNumericValue(function.getParameters().get(0));
                        // The places are the second parameter truncated to an int, so 2.7 gives 2
                        // places.
                        Integer places = getNumericValue(function.getParameters().get (1)).intValue();
                        Double roundValue = 0.0;
                        if (value != 0)
                        {
                            BigDecimal roundMe = new BigDecimal(value);
                            roundMe = roundMe.setScale(places, RoundingMode.HALF_EVEN);
                            roundValue = roundMe.doubleValue();
                        }
                        result = roundValue;
                        break;
                    }

                    case "AddNumbers":
                    case "SubtractNumbers":
                    case "MultiplyNumbers":
                    case "DivideNumbers":
                        // Folds the parameters from left to right, starting with the first, so
                        // Subtract with 10, 3 and 2 gives 5 and Divide with 10 and 4 gives 2.5.
                        for (VariableParameter parameter : function.getParameters())
                        {
                            if (firstValue)
                            {
                                result = getNumericValue(parameter);
                                firstValue = false;
                            }
                            else
                            {
                                // new BigDecimal takes each double's exact binary value; the
                                // setScale below trims the running result to 10 decimal places.
                                BigDecimal setValue = new BigDecimal(result);
                                BigDecimal numericValue = new BigDecimal(getNumericValue(parameter));
                                switch (function.getFunctionType())
                                {
                                    case "AddNumbers":
                                    {
                                        setValue = setValue.add(numericValue);
                                        break;
                                    }
                                    case "SubtractNumbers":
                                    {
                                        setValue = setValue.subtract(numericValue);
                                        break;
                                    }
                                    case "MultiplyNumbers":
                                    {
                                        setValue = setValue.multiply(numericValue);
                                        break;
                                    }
                                    case "DivideNumbers":
                                    {
                                        // A running value or a divisor of 0 gives 0 without dividing.
                                        if (setValue.doubleValue() != 0 && numericValue.doubleValue() != 0)
                                            setValue = new BigDecimal(result/getNumericValue(parameter));
                                        else
                                            setValue = BigDecimal.ZERO;
                                        break;
                                    }
                                    default:
                                    {
                                        Utilities.logError(TAG, "numericOperations() : unsupported function type :" + function.getFunctionType());
                                    }
                                }

                                // Ten decimal places with half-up rounding remove binary noise, so
                                // 0.1 plus 0.2 gives 0.3 instead of 0.30000000000000004.
                                setValue = setValue.setScale(10, RoundingMode.HALF_UP);
                                result = setValue.doubleValue();
                            }
                        }

                        break;
                    default:
                    {
                        Utilities.logError(TAG, "numericOperations() : unknown function type : " + function.getFunctionType());
                        break;
                    }
                }
            }
            else
                Utilities.logError(TAG, "numericOperations() : function type empty");
        }
        catch (Exception e)
        {
            Utilities.logError(TAG, "numericOperations() : exception :" + e.getMessage());
        }

        try
        {
            // A 0 divisor is handled above, but other paths, such as a constant parsed as NaN or
            // Infinity, can still give such values, and these become 0.0.
            if (result != null)
            {
                if ((result.isNaN())
                    || (result.doubleValue() == Double.NEGATIVE_INFINITY)
                    || (result.doubleValue() == Double.POSITIVE_INFINITY))
                {
                    return 0.0;
                }
            }
        }
        catch (Exception e)
        {
            return 0.0;
        }

        return result;
    }
    
    /********************************************************/
    /** Execute Condition Block                             */
    /*******************************************************/
    private Object executeVariableConditionBlock(String dataType, VariableConditionBlock conditionBlock)
    {
        // Runs the block's function when the block holds and returns its value, or returns null so
        // runVariable tries the next block. The block's match type must be set.
        addRuleDebugItem("Block", "Condition Block: " + conditionBlock.getMatchType().toUpperCase());

        // An always block succeeds without conditions, so it serves as the final default block.
        if (conditionBlock.getMatchType().equalsIgnoreCase(MATCH_TYPE_ALWAYS))
        {
            addRuleDebugItem("Condition", "Else [TRUE]", true);
            success = true;
            return this.executeFunction(dataType, conditionBlock.getConditionFunction());
        }
        else
        {
            boolean condValue = false;
            // condValue ends as the result of the last condition evaluated. For any, it is true
            // only if a true condition stopped the loop; for all, it is false if a false condition
            // stopped it. With conditions true then false, any stops at the first and holds, while
            // all stops at the second and fails. An empty list gives false.
            for (Condition condition : conditionBlock.getConditions())
            {
                condValue = evaluateCondition(condition);
                if ((condValue == true) && conditionBlock.getMatchType().equalsIgnoreCase(MATCH_TYPE_ANY))
                    break;
                else if ((condValue == false) && conditionBlock.getMatchType().equalsIgnoreCase(MATCH_TYPE_ALL))
                    break;
            }
            if (condValue)
            {
                success = true;
                return executeFunction(dataType, conditionBlock.getConditionFunction());
            }
            else
            {
                return null;
            }
        }
    }

    /********************************************************/
    /** Run Form Rule                                       */
    /*******************************************************/
    public boolean runFormRule(FormRule formRule)
    {
        // Check if this FormRule has been executed already
        if ((formRule != null) && (formRule.isExecuted() == false) && (formRule.getConditionBlocks() != null))
        {
            addRuleDebugItem("FormRule", "FormRule : " + formRule.getName());

            boolean executeResult = false;

            //Run this FormRule - set to false
            success = false;

            //Run PreActions
            this.executeActions(formRule.getPreactions(), true);

            // Run the Conditional Blocks
            for (ConditionBlock conditionBlock : formRule.getConditionBlocks())
            {
                // Blocks run in order until one holds. Every block before it has already run its
                // actions in the false sense, and blocks after it are never evaluated.
                executeResult = executeConditionBlock(conditionBlock);
                if (executeResult)
                    break;
            }

            // The rule's result is stored in the mFields entry named after the rule, which must
            // exist; conditions on other rules read the result from there.
            Field field = mFields.get(formRule.getName());
            field.setValue(executeResult);

            // Marked executed only after the blocks, so the stored result is in place before any
            // later lookup skips recomputation.
            formRule.setExecuted(true);
            return executeResult;
        }
        else
        {
            Field field = mFields.get(formRule.getName());
            // An already executed rule answers from its stored field value; a rule without
            // condition blocks has none and is false.
            return Boolean.TRUE.equals(field.getValue());
        }

    }

    /**
     * Runs the first rule whose name matches, ignoring case. A rule that has already run only
     * returns its stored value inside runFormRule.
     */
    public void runFormRuleByName(String formRuleName)
    {
        // Find the FormRule
        if (this.mRules != null)
        {
            for (FormRule formRule : this.mRules)
            {
                if (formRule.getName().equalsIgnoreCase(formRuleName))
                {
                    runFormRule(formRule);
                    break;
                }
            }
        }
    }

    /**
     * Runs or reads the rule whose name equals the field key, ignoring case, so a FormRule field's
     * stored value is current before a condition reads it. With no such rule it returns false.
     * mRules must not be null.
     */
    private boolean getFormRuleResult(Field field)
    {
        FormRule formRule = null;
        // Loop through each Form Rule, and get the execution result
        for (int i = 0; i < this.mRules.size(); i++)
        {
            formRule = this.mRules.get(i);
            if (formRule.getName().equalsIgnoreCase(field.getFieldKey()))
            {
                return this.runFormRule(formRule);
            }
        }

        return false;
    }

    /********************************************************/
    /** evaluate Condition                                     */
    /*******************************************************/
    private boolean evaluateCondition(Condition condition)
    {
        // A condition without a key, with an unknown key, or on a hidden field is false;
        // exceptions are logged and also give false.
        boolean conditionTrue = false;
        try
        {
            // Get the Field Object - If no field object (Field Key) then there is no reason to evaluate it
            if (condition.getKey() != null)
            {
                Field field = this.mFields.get(condition.getKey());
                if (field != null)
                {
                    // If Hidden - don't process it
                    if (field.isHidden() == false)
                    {
                        //Run the FormRuleResult, then call the nested Condition
                        if (field.getFieldFilterKey() != null)
                        {
                            // The returned result is not needed here: running the rule writes it
                            // into the field that isConditionTrue reads next.
                            if (field.getFieldFilterKey().equalsIgnoreCase("FormRule"))
                                getFormRuleResult(field);
                        }

                        // The shared mFields map is passed, so variable codes can refer to any
                        // field or result entry.
                        conditionTrue = isConditionTrue(condition, mFields);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("evaluateCondition(),  cond.getKey() = %s, cond.getValues() = %s, Exception : %s", condition.getKey(), condition.getValues(), e.getMessage()));
        }

        return conditionTrue;
    }

    /**
     * Decides one condition against a field map. The field's type, or its filter column for
     * variables, selects numeric, computed label, boolean, date or string comparison. Variable
     * codes compare against another field's value instead of the listed values. A field with no
     * value satisfies only the negative codes and a has-value check for none. Hidden or missing
     * fields and any exception give false.
     */
    @SuppressWarnings("unchecked")
    private static boolean isConditionTrue(Condition condition, Map<String, Field> fields){
        if (condition == null || fields == null || (fields.get(condition.getKey()) ==  null || fields.get(condition.getKey()).isHidden()))
            return false;

        boolean result = false;
        Field field = fields.get(condition.getKey());

        try{
            String ruleLogicText = "";

            if (field != null && field.getValue() != null && !Utilities.emptyArray(field)){
                String fieldFilter = null;
                FieldType fieldType = field.getFieldType();

                // A variable compares by its filter key column. A FormRule entry with no column
                // compares as Boolean, since runFormRule stores a Boolean there.
                if (fieldType.equals(FieldType.VARIABLE)){
                    fieldFilter = field.getFilterKeyColumn();
                    if (fieldFilter == null){
                        if (field.getFieldFilterKey().equalsIgnoreCase("FormRule")){
                            fieldFilter = "Boolean";
                        }
                    }
                }

                // Required acknowledgments are compared as Boolean, with 1 meaning true.
                if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)){
                    fieldFilter = "Boolean";
                }

                // Has-value is decided before any type handling. The result is true when the first
                // value's wish, 1 for a value and anything else for none, matches whether the
                // value is non-blank. Values ["1"] on abc give true, and ["0"] give false.
                if (condition.getEvalType().equalsIgnoreCase(HAS_VALUE)){
                    boolean hasValue = !Utilities.stringIsBlank(field.getValue());
                    boolean compVal = condition.getValues().get(0).equalsIgnoreCase("1") ? true : false;

                    if ((compVal && hasValue) || (!compVal && !hasValue)){
                        result = true;
                    }
                    else if (compVal)
                        result = hasValue;

                    return result;
                }

                // Fields other than variables and acknowledgments use their type name, such as
                // SingleLineEntryNumeric or DatePicker, to select the comparison.
                if (fieldFilter == null) fieldFilter = fieldType.fieldTypeName();

                Object condValue = null;
                switch (condition.getEvalType()){
                    case VAR_EQUALS : case VAR_NOT_EQUAL : case VAR_CONTAINS : case VAR_DOES_NOT_CONTAIN : case VAR_GREATER_THAN : case VAR_GREATER_THAN_OR_EQUAL : case VAR_LESS_THAN : case VAR_LESS_THAN_OR_EQUAL :
                        // For variable codes the first value is another field's key, and that
                        // field's current value becomes the comparison value, whatever its type. A
                        // missing key throws and gives false.
                        Field otherField = fields.get(condition.getValues().get(0));
                        condValue = otherField.getValue();
                        break;
                    default:
                        switch (fieldFilter){
                            case "Boolean":
                                // Boolean conditions use 1 for true; any other text means false.
                                condValue = (condition.getValues().get(0).equalsIgnoreCase("1") ? true : false);
                                break;
                            case "DatePicker":
                                condValue = condition.getValues().get(0);
                                break;
                            case "SingleLineEntryNumeric":
                                // Numeric conditions use only the first value, parsed as a double,
                                // or null if it does not parse.
                                condValue = condValueAsDouble(condition.getValues());
                                break;
                            default :
                                // Other field types compare against the whole list of condition
                                // values.
                                condValue = condition.getValues();
                        }
                }

                switch(fieldFilter){
                    case "SingleLineEntryNumeric" :
                    {
                        // Worked case: field text 12 with gt and values ["10"] gives 12.0 > 10.0,
                        // which is true. condVal is non-null only when condValue is a Number,
                        // which is the case for parsed constants and for numeric fields referenced
                        // by variable codes.
                        Double fieldValue = fieldValueAsDouble(field);
                        Double condVal = condValue instanceof Number ? ((Number) condValue).doubleValue() : null;

                        // A field value that does not convert, such as an unparseable string or a
                        // list, gives false.
                        if (condValue != null && fieldValue != null){
                            switch(condition.getEvalType()){
                                case EQUALS : case VAR_EQUALS :
                                    result = fieldValue.doubleValue() == condVal.doubleValue();
                                    break;
                                case NOT_EQUAL : case VAR_NOT_EQUAL :
                                    result = fieldValue.doubleValue() != condVal.doubleValue();
                                    break;
                                case LESS_THAN : case VAR_LESS_THAN :
                                    result = fieldValue < condVal;
                                    break;
                                case LESS_THAN_OR_EQUAL : case VAR_LESS_THAN_OR_EQUAL :
                                    result = fieldValue <= condVal;
                                    break;
                                case GREATER_THAN : case VAR_GREATER_THAN :
                                    result = fieldValue > condVal;
                                    break;
                                case GREATER_THAN_OR_EQUAL : case VAR_GREATER_THAN_OR_EQUAL :
                                    result = fieldValue >= condVal;
                                    break;
                                default:
                                    Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for Numeric Check : %s, FieldVal = %s, condVal = %s, fieldKey = %s", condition.getEvalType(), field.getValue(), condVal, field.getFieldKey()));
                                    result = false;
                            }
                        }
                        else{
                            result = false;
                        }

                        // The debug text shows the converted numbers, such as 12.0 > 10.0.
                        ruleLogicText = String.format("%s %s %s", fieldValue, getFunctionReadable(condition.getEvalType()), condVal);
                        break;
                    }

                    case "ComputedLabel":
                    {
                        // A computed label compares as a number when its filtered value is
                        // numeric; otherwise it compares as text, using only the equality and
                        // contains codes.
                        if (Utilities.isNumeric(field.getFilteredValue())){
                            Double fieldValue = fieldValueAsDouble(field);
                            Double condVal = 0.0;

                            if (condValue instanceof String){
                                // A text condition value must parse as a double here, or the
                                // exception path gives false.
                                condVal = Double.parseDouble((String)condValue);
                            }
                            else if (condValue instanceof Number){
                                condVal = ((Number)condValue).doubleValue();
                            }
                            else if (condValue instanceof ArrayList<?>){
                                condVal = condValueAsDouble((ArrayList<String>)condValue);
                            }

                            switch(condition.getEvalType()){
                                case EQUALS : case VAR_EQUALS :
                                    result = fieldValue.doubleValue() == condVal.doubleValue();
                                    break;
                                case NOT_EQUAL : case VAR_NOT_EQUAL :
                                    result = fieldValue.doubleValue() != condVal.doubleValue();
                                    break;
                                case LESS_THAN : case VAR_LESS_THAN :
                                    result = fieldValue < condVal;
                                    break;
                                case LESS_THAN_OR_EQUAL : case VAR_LESS_THAN_OR_EQUAL :
                                    result = fieldValue <= condVal;
                                    break;
                                case GREATER_THAN : case VAR_GREATER_THAN :
                                    result = fieldValue > condVal;
                                    break;
                                case GREATER_THAN_OR_EQUAL : case VAR_GREATER_THAN_OR_EQUAL :
                                    result = fieldValue >= condVal;
                                    break;
                                default:
                                    Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for Computed Check Numeric: %s, FieldVal = %s, condVal = %s, fieldKey = %s", condition.getEvalType(), field.getValue(), condVal, field.getFieldKey()));
                                    result = false;
                            }

                            ruleLogicText = String.format("%s %s %s", fieldValue, getFunctionReadable(condition.getEvalType()), condVal);
                        }
                        else{
                            ArrayList<String> condArray;
                            if (condValue instanceof String){
                                condArray = new ArrayList<String>();
                                condArray.add((String)condValue);
                            }
                            else{
                                // Condition values that are not a String are taken to be a list of
                                // strings, which the default branch of the value switch produces.
                                condArray = (ArrayList<String>)condValue;
                            }

                            switch(condition.getEvalType()){
                                case EQUALS : case VAR_EQUALS :
                                    result = stringEquals(field, condArray);
                                    break;
                                case NOT_EQUAL : case VAR_NOT_EQUAL :
                                    result = !stringEquals(field, condArray);
                                    break;
                                case CONTAINS : case VAR_CONTAINS :
                                    result = stringContains(field, condArray);
                                    break;
                                case DOES_NOT_CONTAIN : case VAR_DOES_NOT_CONTAIN :
                                    result = !stringContains(field, condArray);
                                    break;
                                default :
                                    Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for Computed Check String: %s, FieldVal = %s, fieldKey = %s", condition.getEvalType(), field.getValue(), field.getFieldKey()));
                                    result = false;
                            }

                            ruleLogicText = String.format("%s %s %s", empty(field.getValue().toString()), getFunctionReadable(condition.getEvalType()), Utilities.commaDelimitedList(condition.getValues()));
                        }
                        break;
                    }

                    case "Boolean":
                    {
                        ruleLogicText = String.format("%s %s %s", field.getValue(), getFunctionReadable(condition.getEvalType()), condValue);

                        switch (condition.getEvalType()){
                            case EQUALS : case VAR_EQUALS :
                                // Both sides are cast, so the field value, and for variable codes
                                // the other field's value, must be Boolean; a failed cast ends in
                                // false.
                                result = ((Boolean)field.getValue()).booleanValue() == ((Boolean)condValue).booleanValue();
                                break;
                            case NOT_EQUAL : case VAR_NOT_EQUAL :
                                result = ((Boolean)field.getValue()).booleanValue() != ((Boolean)condValue).booleanValue();
                                break;
                            default:
                                Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for Boolean Check String: %s, FieldVal = %s, fieldKey = %s", condition.getEvalType(), field.getValue(), field.getFieldKey()));
                                result = false;
                        }
                        break;
                    }

                    case "DatePicker":
                    {
                        if (condition.getEvalType().equalsIgnoreCase(HAS_VALUE)){
                            result = condition.getValues().get(0).equalsIgnoreCase("1") ? true : false;
                            break;
                        }

                        // The filtered text of the field is what gets compared; a blank one gives
                        // false.
                        String filteredValue = field.getFilteredValue();

                        GregorianCalendar fieldValue = new GregorianCalendar();
                        GregorianCalendar passedCal  = new GregorianCalendar();

                        if (!Utilities.stringIsBlank(filteredValue)){
                            if (!Utilities.stringIsBlank(condValue)){
                                DateFormat sdf = null;
                                // Time fields compare only hour and minute, parsed with HH:mm
                                // after parse24Hours converts the stored text. Date fields compare
                                // the day, parsed with yyyy-MM-dd. So with time allowed, 14:30 is
                                // greater than 09:00.
                                if (field.getAllowTime()){
                                    sdf = new SimpleDateFormat("HH:mm");
                                    fieldValue.setTime(sdf.parse(ISO8601Parser.parse24Hours(filteredValue)));
                                }
                                else{
                                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    fieldValue.setTime(sdf.parse(filteredValue));
                                }

                                // The condition's date or time must use the same format as the
                                // field, or parsing throws and the result is false.
                                passedCal.setTime(sdf.parse((String)condValue));

                                if (field.getAllowTime()){
                                    // Only the time is compared, so both get the same fixed date
                                    fieldValue.set(Calendar.YEAR, 1981);
                                    fieldValue.set(Calendar.DAY_OF_MONTH, 1);
                                    fieldValue.set(Calendar.MONTH, Calendar.APRIL);

                                    passedCal.set(Calendar.YEAR, 1981);
                                    passedCal.set(Calendar.DAY_OF_MONTH, 1);
                                    passedCal.set(Calendar.MONTH, Calendar.APRIL);
                                }
                                else{
                                    fieldValue.set(Calendar.HOUR, 0);
                                    fieldValue.set(Calendar.MINUTE, 0);
                                    fieldValue.set(Calendar.SECOND, 0);

                                    passedCal.set(Calendar.HOUR, 0);
                                    passedCal.set(Calendar.MINUTE, 0);
                                    passedCal.set(Calendar.SECOND, 0);
                                }

                                String fieldDateText = sdf.format(fieldValue.getTime());
                                String conditionMatchValue = sdf.format(passedCal.getTime());

                                // Equality means neither before nor after, so the two calendars
                                // must hold the same instant.
                                switch (condition.getEvalType()){
                                    case EQUALS : case VAR_EQUALS :
                                        result = !fieldValue.before(passedCal) && !fieldValue.after(passedCal);
                                        break;
                                    case NOT_EQUAL : case VAR_NOT_EQUAL :
                                        result = fieldValue.before(passedCal) || fieldValue.after(passedCal);
                                        break;
                                    case LESS_THAN : case VAR_LESS_THAN :
                                        result = fieldValue.before(passedCal);
                                        break;
                                    case LESS_THAN_OR_EQUAL : case VAR_LESS_THAN_OR_EQUAL :
                                        result = !fieldValue.after(passedCal);
                                        break;
                                    case GREATER_THAN : case VAR_GREATER_THAN :
                                        result = fieldValue.after(passedCal);
                                        break;
                                    case GREATER_THAN_OR_EQUAL : case VAR_GREATER_THAN_OR_EQUAL :
                                        result = !fieldValue.before(passedCal);
                                        break;
                                    default:
                                        Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for Date Check String: %s, FieldVal = %s, fieldKey = %s", condition.getEvalType(), field.getValue(), field.getFieldKey()));
                                        result = false;
                                }

                                ruleLogicText = String.format("%s %s %s", empty(fieldDateText), getFunctionReadable(condition.getEvalType()), conditionMatchValue);
                            }
                            else{
                                ruleLogicText = String.format("%s %s Null", empty(fieldValue.toString()), getFunctionReadable(condition.getEvalType()));
                                result = false;
                            }
                        }
                        else{
                            result = false;
                        }
                        break;
                    }

                    default:
                    {
                        // Default string comparison. eq and ne test whole values, in and nin test
                        // substrings, and one, all and none test list membership, all ignoring
                        // case. The equality and membership tests trim both sides; the substring
                        // tests do not. A list value is compared item by item.
                        ArrayList<String> condArray;
                        if (condValue instanceof String){
                            condArray = new ArrayList<String>();
                            condArray.add((String)condValue);
                        }
                        else{
                            condArray = (ArrayList<String>)condValue;
                        }

                        switch (condition.getEvalType()){
                            case EQUALS : case VAR_EQUALS :
                                result = stringEquals(field, condArray);
                                break;
                            case NOT_EQUAL : case VAR_NOT_EQUAL :
                                result = !stringEquals(field, condArray);
                                break;
                            case CONTAINS : case VAR_CONTAINS :
                                result = stringContains(field, condArray);
                                break;
                            case DOES_NOT_CONTAIN : case VAR_DOES_NOT_CONTAIN :
                                result = !stringContains(field, condArray);
                                break;
                            case HAS_ANY_ONE_OF :
                                result = containsAny(field, condArray);
                                break;
                            case HAS_ALL_OF :
                                result = containsAll(field, condArray);
                                break;
                            case HAS_NONE_OF :
                                result = !containsAny(field, condArray);
                                break;
                            default :
                                Utilities.logError(TAG, String.format("evaluateCondition(): Unknown Eval Type for String Check String: %s, FieldVal = %s, fieldKey = %s", condition.getEvalType(), field.getValue(), field.getFieldKey()));
                                result = false;
                        }

                        ruleLogicText = String.format("%s %s %s", empty(field.getFilteredValue()), getFunctionReadable(condition.getEvalType()), Utilities.commaDelimitedList(condArray));
                    }
                }
            }
            else{
                // The field has no value: only the negative conditions hold
                switch (condition.getEvalType()){
                    case VAR_NOT_EQUAL : case VAR_DOES_NOT_CONTAIN : case NOT_EQUAL : case HAS_NONE_OF : case DOES_NOT_CONTAIN :
                        result = true;
                        break;
                    case HAS_VALUE :
                        // With no value, has-value is true unless the first value asks for one, so
                        // ["0"] gives true and ["1"] gives false.
                        result = !condition.getValues().get(0).equalsIgnoreCase("1");
                        break;
                    default:
                        result = false;
                }

                ruleLogicText = String.format("NULL %s %s", getFunctionReadable(condition.getEvalType()), Utilities.commaDelimitedList(condition.getValues()));
            }

            /** Add to rule Debug Item **/
            addRuleDebugItem("Condition", String.format("If (%s %s %s) [%s]", condition.getKey(), getFunctionReadable(condition.getEvalType()), Utilities.commaDelimitedList(condition.getValues()), String.valueOf(result).toUpperCase()), result);
            addRuleDebugItem("Condition", "     " + ruleLogicText, result);

            return result;
        }
        catch (Exception e){
            Utilities.logException(e);
            String fieldKey = field != null ? field.getFieldKey() : "field is null";
            String filteredVal = field != null ? field.getFilteredValue() : "field is null";
            String conditionKey = condition.getKey();
            Utilities.logError(TAG, String.format("isConditionTrue() error: %s, FieldKey: %s, Filtered Value: %s, Condition Key: %s", e.getMessage(), fieldKey, filteredVal, conditionKey));
        }

        return false;
    }

    /**
     * Has-all-of test. For a list value, every condition value must equal some list item after
     * trimming and ignoring case, so ["Red","Blue "] has all of blue and red but not all of blue
     * and green. An empty condition list gives false. For a single value, the filtered value need
     * only equal one condition value.
     */
    public static Boolean containsAll(final Field field, final ArrayList<String>  condVals){
        Boolean result = true;

        if (field.getValue() instanceof ArrayList<?>){
            ArrayList<String> fieldVals = fieldValueAsStringArray(field);
            result = false;
            for (final String cVal : condVals){
                boolean contains = false;

                for (String fVal : fieldVals){
                    if (fVal.trim().equalsIgnoreCase(cVal.trim())){
                        contains = true;
                        break;
                    }
                }

                if (!contains) {
                    result = false;
                    break;
                }
                else {
                    result = true;
                }
            }
        }
        else{ // Field is not List
            String fieldVal = field.getFilteredValue();
            result = false;
            for (String cVal : condVals){
                if (fieldVal.trim().equalsIgnoreCase(cVal.trim())){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Has-any-one-of test with the same trimming and case rules. It is true as soon as any
     * condition value equals any list item, or for a single value equals the filtered value. An
     * empty condition list gives false.
     */
    public static Boolean containsAny(final Field field, final ArrayList<String>  condVals){
        Boolean result  = true;

        if (field.getValue() instanceof ArrayList<?>){
            ArrayList<String> fieldVals = fieldValueAsStringArray(field);

            boolean found = false;

            for (final String cVal : condVals){
                for (String fVal : fieldVals){
                    if (fVal.trim().equalsIgnoreCase(cVal.trim())){
                        found = true;
                        break;
                    }

                }

                if (found)
                    break;
            }

            result = found;
        }

        else{
            String fieldVal = field.getFilteredValue();
            result = false;
            for (String cVal : condVals){
                if (fieldVal.trim().equalsIgnoreCase(cVal.trim())){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Substring test that ignores case but does not trim: a list item or filtered value Blueberry
     * contains berry. It is true if any condition value is found in any item, and an empty
     * condition list gives false.
     */
    public static Boolean stringContains(final Field field, final ArrayList<String> condVals){
        boolean result = true;

        if (field.getValue() instanceof ArrayList<?>){
            boolean found = false;
            ArrayList<String> fieldVals = fieldValueAsStringArray(field);

            for (String cVal : condVals)
            {
                for (String fVal : fieldVals){
                    if (fVal.toLowerCase().contains(cVal.toLowerCase()))
                    {
                        found = true;
                        break;
                    }
                }

                if (found)
                    break;
            }
            result = found;
        }
        else{
            String fieldVal = field.getFilteredValue();
            result = false;
            for (String cVal : condVals)
            {
                if (fieldVal.toLowerCase().contains(cVal.toLowerCase())){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Single-value form of the substring test: true when any list item, or the filtered value,
     * contains condVal, ignoring case.
     */
    public static Boolean stringContains(final Field field, final String condVal){
        boolean result = true;

        if (field.getValue() instanceof ArrayList<?>){
            ArrayList<String> fieldValList = fieldValueAsStringArray(field);
            result = false;
            for (String fVal : fieldValList){
                if (fVal.toLowerCase().contains(condVal.toLowerCase())){
                    result = true;
                    break;
                }
            }
        }
        else{
            String fieldVal = field.getFilteredValue();
            if (fieldVal.toLowerCase().contains(condVal.toLowerCase()))
                result = true;
            else
                result = false;
        }

        return result;
    }

    /**
     * Chooses the string form or the list form of the equality test by the type of condVal; any
     * other type, null included, gives false.
     */
    @SuppressWarnings("unchecked")
    public static Boolean stringEquals(final Field field, final Object condVal){

        if (condVal instanceof String){
            return stringEqualsStr(field, (String)condVal);
        }
        else if (condVal instanceof ArrayList<?>){
            return stringEqualsList(field, (ArrayList<String>)condVal);

        }

        return false;

    }


    /**
     * True when any condition value equals any list item, or the filtered value, after trimming
     * and ignoring case. So ne, built as the negation of this test, holds only when none of them
     * match.
     */
    public static Boolean stringEqualsList(final Field field, final ArrayList<String> condVals){

         boolean result = true;

        if (field.getValue() instanceof ArrayList<?>){
            ArrayList<String> fieldVals = fieldValueAsStringArray(field);

            boolean found = false;

            for (final String cVal : condVals){
                for (String fVal : fieldVals){
                    if (fVal.trim().equalsIgnoreCase(cVal.trim())){
                        found = true;
                        break;
                    }

                }
                if (found){
                    break;
                }
            }

            result = found;
        }

        else{ // Field is not List
            String fieldVal = field.getFilteredValue();
            result = false;
            for (String cVal : condVals){
                if (fieldVal.trim().equalsIgnoreCase(cVal.trim())){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Equality against a single value, trimmed and ignoring case, for each list item or for the
     * filtered value.
     */
    public static Boolean stringEqualsStr(final Field field, final String condVal){
        boolean result = true;

        if (field.getValue() instanceof ArrayList<?>){
            ArrayList<String> fieldArray = fieldValueAsStringArray(field);

            result = false;
            for (String fVal : fieldArray){
                if (fVal.trim().equalsIgnoreCase(condVal.trim())){
                    result = true;
                    break;
                }
            }
        }
        else{
            String fieldVal = field.getFilteredValue();
            if (fieldVal.trim().equalsIgnoreCase(condVal.trim()))
                result = true;
            else
                result = false;
        }

        return result;
    }

    /**
     * Parses only the first condition value with Utilities.parseDouble; a null or empty list, or a
     * failed parse, gives null.
     */
    public static Double condValueAsDouble(ArrayList<String> values){
        Double condVal = null;
        if (values != null && values.size() > 0){
            String condValStr = values.get(0);
            try{
                condVal = Utilities.parseDouble(condValStr);
            }
            catch(Exception ex){

            }
        }
        return condVal;
    }

    /**
     * Numeric view of a field value: Boolean true is 1.0 and false is 0.0, strings are parsed, and
     * Double and Integer convert directly. Null, blank, list, unparseable or other-typed values
     * give null, and the last two are logged.
     */
    public static Double fieldValueAsDouble(Field field){
        Double fVal = null;

        Object fieldValue = field.getValue();
        if (fieldValue == null)
            return fVal;

        try{
            if (Utilities.stringIsBlank(fieldValue))
                return fVal;

            if (fieldValue instanceof ArrayList<?>){
                return fVal;
            }
            else if (fieldValue instanceof Boolean){
                fVal = (Boolean)fieldValue == true ? 1.0 : 0.0;
            }
            else if (fieldValue instanceof String){
                //try to convert it to int/double
                try{
                    fVal = Utilities.parseDouble((String)field.getValue());
                }
                catch(Exception ex){
                    Utilities.logException(ex);
                    Utilities.logError(TAG, String.format("fieldValueAsDouble(): Error converting String value to Double: '%s', fieldKey = %s", field.getValue(), field.getFieldKey()));
                }
            }
            else if (fieldValue instanceof Double){
                fVal = (Double)field.getValue();
            }
            else if (fieldValue instanceof Integer){
                fVal = Double.valueOf((Integer)field.getValue());
            }
            else{
                Utilities.logError(TAG, "fieldValueAsDouble() : Error determining input data type (String, Integer, etc)");
            }
        }
        catch(Exception ex){
            Utilities.logException(ex);
            Utilities.logError(TAG, "fieldValueAsDouble(): Error converting String value to Double - " + field.getValue() + ", fieldKey = " + field.getFieldKey());
        }

        return fVal;
    }

    /**
     * Text view of a field value for the list tests. String lists are returned as the same list
     * object, DataSource lists become their values, and Boolean, String, Double and Integer become
     * a one-item list of their text. Null, an empty list, a list of other elements or another type
     * give null.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> fieldValueAsStringArray(Field field){

        Object fieldValue = field.getValue();
        ArrayList<String> fVal = null;

        if (fieldValue == null)
            return null;

        if (fieldValue instanceof ArrayList<?>){
            ArrayList<?> fieldArray = (ArrayList<?>)fieldValue;
            if (fieldArray.size() > 0){
                // Only the first element is inspected, so a list is converted according to the
                // type of its first element.
                if (fieldArray.get(0) instanceof String){
                    fVal = (ArrayList<String>)fieldArray;
                }
                else if (fieldArray.get(0) instanceof DataSource){
                    fVal = DataSource.getValuesAsList((ArrayList<DataSource>)fieldArray);
                }
            }
        }
        else if (fieldValue instanceof Boolean){
            fVal = new ArrayList<String>();
            fVal.add(fieldValue.toString());
        }
        else if (fieldValue instanceof String){
            fVal = new ArrayList<String>();
            fVal.add((String)fieldValue);
        }
        else if (fieldValue instanceof Double){
            fVal = new ArrayList<String>();
            fVal.add(fieldValue.toString());
        }
        else if (fieldValue instanceof Integer){
            fVal = new ArrayList<String>();
            fVal.add(fieldValue.toString());
        }
        else{
            Utilities.logError(TAG, "fieldValueAsStringArray() : Error determining input data type (String, Integer, etc)");
        }

        return fVal;
    }

    /**
     * Runs one form-rule block and returns whether it held. An always block runs its actions in
     * the true sense. Otherwise the conditions are combined as in the variable blocks, and the
     * actions run in the true sense when they hold and in the false sense when they do not, so
     * else-actions and alert removal happen on every evaluated block. A block with a null
     * condition list runs nothing and gives false.
     */
    private boolean executeConditionBlock(ConditionBlock conditionBlock)
    {
        boolean conditionTrue = false;
        addRuleDebugItem("Block", "Condition Block: " + conditionBlock.getMatchType().toUpperCase());

        if (conditionBlock.getMatchType().equalsIgnoreCase(MATCH_TYPE_ALWAYS))
        {
            addRuleDebugItem("Condition", "Else [TRUE]", true);
            success = true;
            // An always block runs its actions only in the true sense, so the else halves of its
            // actions never fire.
            this.executeActions(conditionBlock.getActions(), true);
        }
        else // Loop through all of the conditions
        {
            if (conditionBlock.getConditions() != null)
            {
                boolean condVal = false;
                for (Condition cond : conditionBlock.getConditions())
                {
                    condVal = this.evaluateCondition(cond);
                    if ((condVal == true) && conditionBlock.getMatchType().equalsIgnoreCase(MATCH_TYPE_ANY))
                        break;
                    else if ((condVal == false) && conditionBlock.getMatchType().equalsIgnoreCase(MATCH_TYPE_ALL))
                        break;
                }
                if (condVal)
                {
                    conditionTrue = true;
                    success = true;
                    this.executeActions(conditionBlock.getActions(), true);
                }
                else
                {
                    this.executeActions(conditionBlock.getActions(), false);
                }
            }
        }

        return conditionTrue;
    }

    /**
     * Maps setColorBlue, setColorGreen, setColorRed and setColorYellow, matched exactly, to an
     * AlertColor and applies it to the section together with the view map. Any other name,
     * clearColor included, applies AlertColor.NONE.
     */
    private void setSectionColor(String target, String fieldMethod)
    {
        AlertColor ac = AlertColor.NONE;
        try
        {
            switch (fieldMethod)
            {
                case "setColorBlue":
                    ac = AlertColor.INFO;
                    break;
                case "setColorGreen":
                    ac = AlertColor.SUCCESS;
                    break;
                case "setColorRed":
                    ac = AlertColor.ERROR;
                    break;
                case "setColorYellow":
                    ac = AlertColor.WARNING;
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            Log.i(TAG, "setColor(), Incorrect color specified : " + fieldMethod);
        }

        Section section = this.mSections.get(target);
        if (section != null && ac != null)
        {
            try
            {
                section.setColor(ac, mFormFieldViews);
            }
            catch (Exception e)
            {
                Log.i(TAG, "setColor(), Error Setting Color for section  : " + target);
            }
        }
    }

    /**
     * Same color mapping for a field, whose background and font colors are set and then
     * re-rendered. If the target is not a field, the section with that key is colored instead.
     */
    private void setColor(String target, String fieldMethod, View view)
    {
        AlertColor ac = AlertColor.NONE;
        try
        {
            switch (fieldMethod)
            {
                case "setColorBlue":
                    ac = AlertColor.INFO;
                    break;
                case "setColorGreen":
                    ac = AlertColor.SUCCESS;
                    break;
                case "setColorRed":
                    ac = AlertColor.ERROR;
                    break;
                case "setColorYellow":
                    ac = AlertColor.WARNING;
                    break;
                default:
                    break;
            }

        }
        catch (Exception e)
        {
            Log.i(TAG, "setColor(), Incorrect color specified : " + fieldMethod);
        }

        Field field = this.mFields.get(target);

        if (field != null)
        {
            if (ac != null)
            {
                try
                {
                    field.setBgColor(ac.getBgColor());
                    field.setFontColor(ac.getFontColor());
                    ((FieldRefreshListener) view).render(field);
                }
                catch (Exception e)
                {
                    Log.i(TAG, String.format("setColor(), Error Setting Color for field : %s", target));
                }
            }
        }
        else
        {
            Section section = this.mSections.get(target);
            if (section != null && ac != null)
            {
                try
                {
                    section.setColor(ac, mFormFieldViews);
                }
                catch (Exception e)
                {
                    Log.i(TAG, String.format("setColor(), Error Setting Color for section  : %s", target));
                }
            }
        }
    }

    /**
     * Form-rule version of performAction with the same section and field branches. With a view, a
     * field also accepts setColor names and clearColor through setColor, but not setalert or
     * clearalert. The call ends with an Action debug item whether or not the action was known.
     */
    public void performFormRuleAction(String target, String fieldMethod)
    {
        boolean isSection = false;

        Section section = this.mSections.get(target);
        if (section != null)
            isSection = true;

        View targetView = this.mFormFieldViews.get(target);
        
        if (targetView != null)
        {
            if (isSection)
            {
                if (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod))
                {
                    section.setHidden(true);
                    hideSectionAndSectionFields(section, targetView);
                }
                else if (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) || VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))
                {
                    section.setHidden(false);
                    showSectionAndNonHiddenSectionFields(section, targetView);
                }
                else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod))
                    enableSectionFields(section);

                else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod))
                    disableSectionFields(section);

                else if (REQUIRED.equalsIgnoreCase(fieldMethod))
                    requiredSectionFields(section);

                else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod))
                    notRequiredSectionFields(section);
                // Dynamic Section Colors
                else if ((SET_COLOR.equalsIgnoreCase(fieldMethod) || fieldMethod.contains(SET_COLOR) || CLEAR_COLOR.equalsIgnoreCase(fieldMethod)))
                    setSectionColor(target, fieldMethod);
                else
                {
                    Log.i(TAG, "performAction : unknown action: " + fieldMethod);
                }
            }
            else
            {
                if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod))
                    hideField(target, targetView);
                else if (VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))
                    showField(target, targetView);
                else if (REQUIRED.equalsIgnoreCase(fieldMethod))
                    requiredField(target, targetView);
                else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod))
                    notRequiredField(target, targetView);
                else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod))
                    enableField(target, targetView);
                else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod))
                    disableField(target, targetView);
                else if (RESET_BG_COLOR.equalsIgnoreCase(fieldMethod))
                    bgColor(target, "", targetView);
                else if (RESET_FONT_COLOR.equalsIgnoreCase(fieldMethod))
                    fontColor(target, "", targetView);
                // Dynamic Colors
                else if (fieldMethod.contains(BG_COLOR))
                    bgColor(target, fieldMethod, targetView);
                else if (fieldMethod.contains(FONT_COLOR))
                    fontColor(target, fieldMethod, targetView);
                // Display the Alert using color
                else if (fieldMethod.contains(SET_COLOR))
                    setColor(target, fieldMethod, targetView);

                else if (CLEAR_COLOR.equalsIgnoreCase(fieldMethod))
                    setColor(target, CLEAR_COLOR, targetView);

                else if (fieldMethod.contains(LABEL_TEXT))
                    setLabelText(target, fieldMethod, targetView);
                else if (fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase()))
                    hideOnReport(target, fieldMethod);
                else if (fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase()))
                    showOnReport(target);
                else
                {
                    Log.i(TAG, "performAction : unknown action: " + fieldMethod);
                }
            }
        }
        else
        {
            if (isSection)
            {
                if (SECTION_HIDDEN.equalsIgnoreCase(fieldMethod) || HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod))
                {
                    section.setHidden(true);
                    hideSectionFieldsOffForm(section);
                }
                else if (SECTION_VISIBLE.equalsIgnoreCase(fieldMethod) || VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))
                {
                    section.setHidden(false);
                    showSectionFieldsOffForm(section);
                }
                else
                {
                    Utilities.logInfo("RuleUtilities", String.format("performFormRuleAction for section, unknown action: %s", fieldMethod));
                }
            }
            else
            {
                Field field = this.mFields.get(target);
                if (field != null)
                {
                    if (HIDDEN.equalsIgnoreCase(fieldMethod) || HIDE.equalsIgnoreCase(fieldMethod))
                        field.setHidden(true);
                    else if (VISIBLE.equalsIgnoreCase(fieldMethod) || SHOW.equalsIgnoreCase(fieldMethod))
                        field.setHidden(false);
                    else if (REQUIRED.equalsIgnoreCase(fieldMethod))
                        field.setRequired(true);
                    else if (NOT_REQUIRED.equalsIgnoreCase(fieldMethod))
                        field.setRequired(false);
                    else if (ENABLED.equalsIgnoreCase(fieldMethod) || ENABLE.equalsIgnoreCase(fieldMethod))
                        field.setEnabled(true);
                    else if (DISABLED.equalsIgnoreCase(fieldMethod) || DISABLE.equalsIgnoreCase(fieldMethod))
                        field.setEnabled(false);
                    else if (fieldMethod.toLowerCase().contains(HIDE_ON_REPORT.toLowerCase()))
                        hideOnReport(target, fieldMethod);
                    else if (fieldMethod.toLowerCase().contains(SHOW_ON_REPORT.toLowerCase()))
                        showOnReport(target);
                    else
                        Utilities.logInfo("RuleUtilities", String.format("performFormRuleAction for field, fieldKey: %s, unknown action: %s", target, fieldMethod));
                }
                else
                {
                    Utilities.logError("RuleUtilities", "performAction() : Error - can't find the field " + target + " to " + fieldMethod, false);
                }
            }
        }

        // The debug line carries the shared success flag as it stands when the action runs.
        addRuleDebugItem("Action", "Action " + fieldMethod.toUpperCase() + " " + target, success);
    }

    /********************************************************/
    /** Execute Actions                                     */
    /*******************************************************/
    private void executeActions(ArrayList<Action> actions, boolean conditionIsTrue)
    {
        // reverseAction true means the targets get fieldMethod and the alerts are added; false
        // means nothing is performed and the alerts are removed. With a true condition every
        // action takes the true path, and else pairs use their first half. With a false condition
        // only else pairs take it, using their second half, and they add their alerts too. So
        // false with showelsehide hides the targets, while false with show leaves them and removes
        // the alerts.
        if (actions != null)
        {
            boolean reverseAction;
            String fieldMethod;

            for (Action action : actions)
            {
                // Plain actions such as show or bgcolor#abc keep their name and are passed on
                // unchanged.
                fieldMethod = action.getAction();

                reverseAction = false;

                if (conditionIsTrue)
                {
                    switch (action.getAction())
                    {
                        case REQUIRED_ELSE_NOT_REQUIRED:
                            fieldMethod = "required";
                            break;
                        case NOTREQUIRED_ELSE_REQUIRED:
                            fieldMethod = "notrequired";
                            break;
                        case ENABLE_ELSE_DISABLE:
                            fieldMethod = "enable";
                            break;
                        case DISABLE_ELSE_ENABLE:
                            fieldMethod = "disable";
                            break;
                        case SHOW_ELSE_HIDE:
                            fieldMethod = "show";
                            break;
                        case HIDE_ELSE_SHOW:
                            fieldMethod = "HIDE";
                            break;
                        default:
                            break;
                    }

                    // With a true condition every action is performed
                    reverseAction = true;
                }
                else
                {
                    switch (action.getAction())
                    {
                        case REQUIRED_ELSE_NOT_REQUIRED:
                            fieldMethod = "notrequired";
                            reverseAction = true;
                            break;
                        case NOTREQUIRED_ELSE_REQUIRED:
                            fieldMethod = "required";
                            reverseAction = true;
                            break;
                        case ENABLE_ELSE_DISABLE:
                            fieldMethod = "disable";
                            reverseAction = true;
                            break;
                        case DISABLE_ELSE_ENABLE:
                            fieldMethod = "enable";
                            reverseAction = true;
                            break;
                        case SHOW_ELSE_HIDE:
                            fieldMethod = "HIDE";
                            reverseAction = true;
                            break;
                        case HIDE_ELSE_SHOW:
                            fieldMethod = "show";
                            reverseAction = true;
                            break;
                        default:
                            break;
                    }
                }

                if (reverseAction)
                {
                    if (action.getTargetKeys() != null)
                    {
                        for (String fieldKey : action.getTargetKeys())
                        {
                            // Each target gets the mapped method through performFormRuleAction,
                            // which also writes an Action debug line.
                            performFormRuleAction(fieldKey, fieldMethod);
                        }
                    }

                    // Alerts go to the form passed to the constructor, not to the one given to
                    // runAllFormRules.
                    if (action.getAlerts() != null)
                    {
                        for (Alert alert : action.getAlerts())
                            mCurrentCommonForm.addAlertResult(alert);
                    }

                }
                else
                {
                    // Each alert is removed through the form's removeAlertResult.
                    if (action.getAlerts() != null)
                    {
                        for (Alert alert : action.getAlerts())
                            mCurrentCommonForm.removeAlertResult(alert);
                    }
                }
            }
        }
    }

    /**
     * Readable operator for debug text. Each plain code and its variable form map to the same
     * symbol or phrase, and unknown codes are shown in brackets with their name.
     */
    public static String getFunctionReadable(String functionName)
    {
        switch (functionName)
        {
            case EQUALS:                    return "==";
            case VAR_EQUALS:                return "==";
            case GREATER_THAN:              return ">";
            case VAR_GREATER_THAN:          return ">";
            case GREATER_THAN_OR_EQUAL:     return ">=";
            case VAR_GREATER_THAN_OR_EQUAL: return ">=";
            case LESS_THAN:                 return "<";
            case VAR_LESS_THAN:             return "<";
            case LESS_THAN_OR_EQUAL:        return "<=";
            case VAR_LESS_THAN_OR_EQUAL:    return "<=";
            case NOT_EQUAL:                 return "!=";
            case VAR_NOT_EQUAL:             return "!=";
            case CONTAINS:                  return "CONTAINS";
            case VAR_CONTAINS:              return "CONTAINS";
            case DOES_NOT_CONTAIN:          return "DOES NOT CONTAIN";
            case VAR_DOES_NOT_CONTAIN:      return "DOES NOT CONTAIN";
            case HAS_NONE_OF:               return "HAS NONE OF";
            case HAS_ANY_ONE_OF:            return "HAS ANY ONE OF";
            case HAS_ALL_OF:                return "HAS ALL OF";
            case HAS_VALUE:                 return "HAS VALUE";
            default:    return "[UNKNOWN - " + functionName + "]";
        }
    }


    /**
     * Direct lookup in the shared section map; an unknown key gives null.
     */
    public Section getSectionBySectionKey(String sectionKey)
    {
        return this.mSections.get(sectionKey);
    }

    /**
     * Shows a blank value as two double quotes in debug text, so it stays visible.
     */
    public static String empty(String key)
    {
        return Utilities.stringIsBlank(key) ? "\"\"" : key;
    }

    /********************************************************/
    /* Debug Items                                          */
    /*******************************************************/

    public ArrayList<RuleDebugItem> getRuleDebugItems()
    {
        // Returns the shared static list itself, which is null until the first reset or set.
        return ruleDebugItems;
    }

    /**
     * Replaces the list for every instance, since the field is static.
     */
    public void setRuleDebugItems(ArrayList<RuleDebugItem> ruleDebugItems)
    {
        RuleUtilities.ruleDebugItems = ruleDebugItems;
    }

    /**
     * Adds an item only in dev mode; this two-argument form records success as false.
     */
    private static void addRuleDebugItem(String type, String text)
    {
        if (Constants.DEV_MODE)
            ruleDebugItems.add(new RuleDebugItem(type, text, false));
    }

    private static void addRuleDebugItem(String type, String text, boolean success)
    {
        if (Constants.DEV_MODE)
            ruleDebugItems.add(new RuleDebugItem(type, text, success));
    }

    public LinkedHashMap<String, Field> getFields()
    {
        return mFields;
    }

    /**
     * Replaces the map that all later lookups and actions read; the caller's old map is no longer
     * updated through this instance.
     */
    public void setFields(LinkedHashMap<String, Field> mFields)
    {
        this.mFields = mFields;
    }

    public LinkedHashMap<String, Section> getSections()
    {
        return mSections;
    }

    /**
     * Replaces the section map used for section detection in the actions and for the filter-field
     * scan.
     */
    public void setSections(LinkedHashMap<String, Section> mSections)
    {
        this.mSections = mSections;
    }

    /****************** Summary Triggers ************************/
    public static List<SummarySection> fireAllSummaryRulesForForm(Form form){

        // Builds one summary section per top-level section, in page and section order, using the
        // whole form's field map. An exception stops the walk and returns the sections built so
        // far.
        List<SummarySection> summarySections = new ArrayList<SummarySection>();

        try {

            LinkedHashMap<String, Field> fields = form.getFieldMap();

            for (Page page : form.getPage()){
                for (Section section: page.getSection()){
                    // The section's own appended suffix is passed as the containing-section
                    // suffix, which nested subform items then carry.
                    SummarySection summarySection = getSummarySection(section, fields, null, null, section.getAppended());

                    summarySections.add(summarySection);
                }
            }
        }
        catch(Exception ex){
            Utilities.logError(TAG, "fireAllSummaryRulesForForm() - Exception: " + ex.getMessage());
        }

        return summarySections;
    }


    /**
     * Builds the summary of one section. Subform pickers recurse into each subform page, using
     * that page's own field map, the picker's key, and the page index as the instance number.
     * Other fields with a summary trigger add an item when executeSummaryTrigger returns one.
     * Pickers add no item of their own.
     */
    private static SummarySection getSummarySection(Section section, Map<String, Field> fields, String containingSubFormKey, Integer subFormInstanceNumber, String containingSubFormSectionAppended){

        SummarySection summarySection = new SummarySection();
        summarySection.setSectionKey(section.getSectionKey());

        if (!Utilities.stringIsBlank(section.getAppended())){
            summarySection.setRepeatAppend(section.getAppended());
        }
        if (!Utilities.stringIsBlank(containingSubFormKey)){
            summarySection.setContainingSubFormKey(containingSubFormKey);
        }

        for (Field field : section.getField()){

            if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)){

                if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)){
                    List<SubForm> subForms =  field.getSubformPages();
                    if (subForms != null && !subForms.isEmpty()){
                        // i is the zero-based page index, recorded on the items as the subform
                        // instance number.
                        for (int i=0; i<subForms.size(); i++){
                            LinkedHashMap<String, Field> innerFieldMap = subForms.get(i).getFieldMap();

                            for (Section innerSection : subForms.get(i).getSection()){
                                // Inner sections keep the outer suffix as the containing-section
                                // suffix, while their items use the inner section's own suffix for
                                // included-field lookups.
                                SummarySection subformSummarySection = getSummarySection(innerSection, innerFieldMap, field.getFieldKey(), i, containingSubFormSectionAppended);
                                summarySection.addSubformSummarySection(subformSummarySection);
                            }
                        }
                    }
                }

            }
            else{
                // Only fields with a summary trigger are evaluated; executeSummaryTrigger returns
                // null when the condition does not hold.
                if (field.getSummaryTrigger() != null){
                    SummaryItem summaryItem = executeSummaryTrigger(fields, field, subFormInstanceNumber, containingSubFormKey, containingSubFormSectionAppended, section.getAppended());
                    if (summaryItem != null){
                        summarySection.addSummaryItem(summaryItem);
                    }
                }
            }
        }

        return summarySection;
    }



}
