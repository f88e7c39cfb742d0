package com.sydadex.fastfield.data;

/**
 * One line of the form-rule debug list: the kind of step (Variable, Function, Block, Condition,
 * FormRule, Action), its text, and whether the rule had matched when it was recorded.
 */
public class RuleDebugItem {

    private String type;
    private String text;
    private boolean success;

    public RuleDebugItem(String type, String text, boolean success) {
        this.type = type;
        this.text = text;
        this.success = success;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public boolean isSuccess() {
        return success;
    }
}
