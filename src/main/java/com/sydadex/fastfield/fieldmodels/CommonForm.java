package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.rules.Action;
import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableFunction;
import com.sydadex.fastfield.variables.VariableParameter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What a form and a subform share: form rules, variables, lookups, the alerts the rules raised,
 * and the field and section maps the rule engine works on.
 */
public abstract class CommonForm {

    public static final String CURRENT_USER_VAR = "CURRENT_USER_VAR";

    protected ArrayList<FormRule> rules;
    protected ArrayList<Variable> variables;
    protected ArrayList<LookupField> lookupMappings;
    protected ArrayList<Alert> alertResults = new ArrayList<>();
    protected String displayMask;

    // The fields that hold rule results, variable values and the current user, kept across calls.
    private transient LinkedHashMap<String, Field> ruleFields;

    /**
     * All sections, repeating copies included.
     */
    protected abstract ArrayList<Section> allSections();

    /**
     * The sections in order, repeating copies included; the list is live.
     */
    public abstract List<Section> getSection();

    /**
     * The name shown for the form or subform page, e.g. in validation lists.
     */
    public abstract String getFieldName();

    protected void readCommon(JSONObject json) {
        ArrayList<FormRule> ruleList = objectList(json.optJSONArray("rules"), FormRule::new);
        rules = ruleList != null ? ruleList : new ArrayList<FormRule>();
        ArrayList<Variable> variableList = objectList(json.optJSONArray("variables"), Variable::new);
        variables = variableList != null ? variableList : new ArrayList<Variable>();
        ArrayList<LookupField> lookups = objectList(json.optJSONArray("lookupMappings"), LookupField::new);
        lookupMappings = lookups != null ? lookups : new ArrayList<LookupField>();
        ArrayList<Alert> alerts = objectList(json.optJSONArray("alertResults"), Alert::new);
        alertResults = alerts != null ? alerts : new ArrayList<Alert>();
        displayMask = json.isNull("displayMask") ? null : json.optString("displayMask");
    }

    /**
     * Null stays null.
     */
    public static ArrayList<String> stringList(JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Makes one model object from a JSON object of a list.
     */
    public interface JsonMaker<T> {
        T make(JSONObject json);
    }

    /**
     * One object per JSON object entry, in order; other entries are skipped. Null stays null.
     */
    public static <T> ArrayList<T> objectList(JSONArray array, JsonMaker<T> maker) {
        if (array == null) {
            return null;
        }
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                list.add(maker.make(obj));
            }
        }
        return list;
    }

    /**
     * Every field by key: the fields of all sections and copies, then one VARIABLE field per form
     * rule (fieldFilterKey "FormRule") and per variable (fieldFilterKey "Variable", and the
     * comparison kind in filterKeyColumn), and CURRENT_USER_VAR when no section holds it. The rule
     * and variable fields are the same objects on every call, so their values last.
     */
    public LinkedHashMap<String, Field> getFieldMap() {
        LinkedHashMap<String, Field> map = new LinkedHashMap<>();
        for (Section section : allSections()) {
            for (Field field : section.getField()) {
                map.put(field.getFieldKey(), field);
            }
        }
        if (ruleFields == null) {
            ruleFields = new LinkedHashMap<>();
        }
        if (rules != null) {
            for (FormRule rule : rules) {
                if (!ruleFields.containsKey(rule.getName())) {
                    ruleFields.put(rule.getName(), valueField(rule.getName(), "FormRule", null));
                }
            }
        }
        if (variables != null) {
            for (Variable variable : variables) {
                if (!ruleFields.containsKey(variable.getName())) {
                    String column = null;
                    if (RuleUtilities.NUMERIC.equals(variable.getDataType())) {
                        column = FieldType.SINGLE_LINE_ENTRY_NUMERIC.fieldTypeName();
                    } else if (RuleUtilities.DATE.equals(variable.getDataType())) {
                        column = FieldType.DATE_PICKER.fieldTypeName();
                    } else if (RuleUtilities.BOOLEAN.equals(variable.getDataType())) {
                        column = "Boolean";
                    }
                    ruleFields.put(variable.getName(), valueField(variable.getName(), "Variable", column));
                }
            }
        }
        for (Field field : ruleFields.values()) {
            if (!map.containsKey(field.getFieldKey())) {
                map.put(field.getFieldKey(), field);
            }
        }
        if (!map.containsKey(CURRENT_USER_VAR)) {
            Field user = ruleFields.get(CURRENT_USER_VAR);
            if (user == null) {
                user = valueField(CURRENT_USER_VAR, "UserVariable", null);
                ruleFields.put(CURRENT_USER_VAR, user);
            }
            if (GlobalState.getInstance() != null) {
                user.setValue(GlobalState.getInstance().getCurrentUserName());
            }
            map.put(CURRENT_USER_VAR, user);
        }
        return map;
    }

    protected static Field valueField(String key, String filterKey, String column) {
        Field field = new Field();
        field.setFieldKey(key);
        field.setFieldName(key);
        field.setFieldType(FieldType.VARIABLE);
        field.setFieldFilterKey(filterKey);
        field.setFilterKeyColumn(column);
        return field;
    }

    public LinkedHashMap<String, Section> getSectionMap() {
        LinkedHashMap<String, Section> map = new LinkedHashMap<>();
        for (Section section : allSections()) {
            map.put(section.getSectionKey(), section);
        }
        return map;
    }

    /**
     * Adds the sections followed by their copies that are not in the list themselves.
     */
    protected static void addWithCopies(ArrayList<Section> target, List<Section> sections) {
        for (Section section : sections) {
            if (!target.contains(section)) {
                target.add(section);
            }
            if (section.getRepeatingSections() != null) {
                for (Section copy : section.getRepeatingSections()) {
                    if (!target.contains(copy)) {
                        target.add(copy);
                    }
                }
            }
        }
    }

    /**
     * Rule or variable name to the keys its conditions and parameters read. Each of those fields is
     * marked as used in a form rule, so changing it reruns the rules.
     */
    public LinkedHashMap<String, ArrayList<String>> fieldsConnectedToFormRules() {
        LinkedHashMap<String, ArrayList<String>> result = new LinkedHashMap<>();
        if (rules != null) {
            for (FormRule rule : rules) {
                ArrayList<String> keys = new ArrayList<>();
                for (ConditionBlock block : rule.getConditionBlocks()) {
                    addConditionKeys(keys, block.getConditions());
                }
                result.put(rule.getName(), keys);
            }
        }
        if (variables != null) {
            for (Variable variable : variables) {
                ArrayList<String> keys = new ArrayList<>();
                addParameterKeys(keys, variable.getInitialFunction());
                for (VariableConditionBlock block : variable.getConditionBlocks()) {
                    addConditionKeys(keys, block.getConditions());
                    addParameterKeys(keys, block.getConditionFunction());
                }
                result.put(variable.getName(), keys);
            }
        }
        LinkedHashMap<String, Field> fields = getFieldMap();
        for (ArrayList<String> keys : result.values()) {
            for (String key : keys) {
                Field field = fields.get(key);
                if (field != null) {
                    field.setUsedInFormRule(true);
                }
            }
        }
        return result;
    }

    private static void addConditionKeys(ArrayList<String> keys, List<Condition> conditions) {
        if (conditions == null) {
            return;
        }
        for (Condition condition : conditions) {
            addKey(keys, condition.getKey());
            // v-conditions compare with the field named by the first value.
            if (condition.getEvalType() != null && condition.getEvalType().startsWith("v")
                    && condition.getValues() != null && condition.getValues().size() > 0) {
                addKey(keys, condition.getValues().get(0));
            }
        }
    }

    private static void addParameterKeys(ArrayList<String> keys, VariableFunction function) {
        if (function == null) {
            return;
        }
        for (VariableParameter parameter : function.getParameters()) {
            if (!"constant".equalsIgnoreCase(parameter.getType())) {
                addKey(keys, parameter.getValue());
            }
        }
        if (RuleUtilities.CURRENT_USER.equals(function.getFunctionType())) {
            addKey(keys, CURRENT_USER_VAR);
        } else if (RuleUtilities.CURRENT_STAGE.equals(function.getFunctionType())) {
            addKey(keys, "stage_var");
        }
    }

    private static void addKey(ArrayList<String> keys, String key) {
        if (key != null && key.length() > 0 && !keys.contains(key)) {
            keys.add(key);
        }
    }

    /**
     * The inverse: field key to the rule and variable names that read it.
     */
    public LinkedHashMap<String, ArrayList<String>> formRulesConnectedToFields(LinkedHashMap<String, ArrayList<String>> fieldsConnectedToFormRules) {
        LinkedHashMap<String, ArrayList<String>> result = new LinkedHashMap<>();
        if (fieldsConnectedToFormRules != null) {
            for (String name : fieldsConnectedToFormRules.keySet()) {
                for (String key : fieldsConnectedToFormRules.get(name)) {
                    if (!result.containsKey(key)) {
                        result.put(key, new ArrayList<String>());
                    }
                    addKey(result.get(key), name);
                }
            }
        }
        return result;
    }

    /**
     * Variable or rule name to the names of the variables and rules that read it, which are run
     * again after it changes.
     */
    public LinkedHashMap<String, ArrayList<String>> formRulesConnectedToRules(LinkedHashMap<String, ArrayList<String>> fieldsConnectedToFormRules) {
        LinkedHashMap<String, ArrayList<String>> result = new LinkedHashMap<>();
        if (fieldsConnectedToFormRules != null) {
            for (String name : fieldsConnectedToFormRules.keySet()) {
                for (String key : fieldsConnectedToFormRules.get(name)) {
                    if (!key.equals(name) && fieldsConnectedToFormRules.containsKey(key)) {
                        if (!result.containsKey(key)) {
                            result.put(key, new ArrayList<String>());
                        }
                        addKey(result.get(key), name);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Variable name to the keys of the VARIABLE fields that show it: those whose default value is
     * the variable's name.
     */
    public LinkedHashMap<String, ArrayList<String>> variablesConnectedToFields() {
        LinkedHashMap<String, ArrayList<String>> result = new LinkedHashMap<>();
        if (variables != null) {
            for (Variable variable : variables) {
                ArrayList<String> keys = new ArrayList<>();
                for (Section section : allSections()) {
                    for (Field field : section.getField()) {
                        if (field.getFieldType() == FieldType.VARIABLE && variable.getName().equals(field.getDefaultValue())) {
                            keys.add(field.getFieldKey());
                        }
                    }
                }
                result.put(variable.getName(), keys);
            }
        }
        return result;
    }

    /**
     * The key of the section holding the field, null when none does.
     */
    public String getFieldSectionKey(String fieldKey) {
        for (Section section : allSections()) {
            for (Field field : section.getField()) {
                if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                    return section.getSectionKey();
                }
            }
        }
        return null;
    }

    /**
     * Section key to the keys of its fields, for the rule scripts:
     * {"sec_main":["status","qty"],...}.
     */
    public JSONObject sectionFieldsFormToJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Section section : allSections()) {
            JSONArray keys = new JSONArray();
            for (Field field : section.getField()) {
                keys.put(field.getFieldKey());
            }
            json.put(section.getSectionKey(), keys);
        }
        return json;
    }

    /**
     * The display mask with each $key$ replaced by that field's value, e.g. "Order $qty$" gives
     * "Order 12". Never null.
     */
    public String renderFormDisplayMask() {
        if (displayMask == null || displayMask.length() == 0) {
            return "";
        }
        String result = displayMask;
        LinkedHashMap<String, Field> fields = getFieldMap();
        for (String key : fields.keySet()) {
            String token = "$" + key + "$";
            if (result.contains(token)) {
                result = result.replace(token, fields.get(key).getFilteredValue());
            }
        }
        return result.trim();
    }

    /**
     * Keeps each alert once.
     */
    public void addAlertResult(Alert alert) {
        if (alert != null && !alertResults.contains(alert)) {
            alertResults.add(alert);
        }
    }

    public void removeAlertResult(Alert alert) {
        alertResults.remove(alert);
    }

    public void clearAlertResults() {
        alertResults.clear();
    }

    public List<Alert> getAlertResults() {
        return alertResults;
    }

    public ArrayList<FormRule> getRules() {
        return rules;
    }

    public ArrayList<Variable> getVariables() {
        return variables;
    }

    public ArrayList<LookupField> getLookupMappings() {
        return lookupMappings;
    }

    public String getDisplayMask() {
        return displayMask;
    }
}
