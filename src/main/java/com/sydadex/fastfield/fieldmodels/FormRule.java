package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.rules.Action;
import com.sydadex.fastfield.rules.ConditionBlock;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A named form rule: its pre-actions always run, then its condition blocks in order until one is
 * true. Its Boolean result is kept in a VARIABLE field of the same name in the form's field map.
 */
public class FormRule {

    private String name;
    private ArrayList<Action> preactions;
    private ArrayList<ConditionBlock> conditionBlocks;
    // Run state of one rule pass, not part of the definition.
    private transient boolean executed;

    public FormRule(JSONObject json) {
        name = json.optString("name");
        preactions = CommonForm.objectList(json.optJSONArray("preactions"), Action::new);
        // Never null: a rule without blocks just stores false.
        ArrayList<ConditionBlock> blocks = CommonForm.objectList(json.optJSONArray("conditionBlocks"), ConditionBlock::new);
        conditionBlocks = blocks != null ? blocks : new ArrayList<ConditionBlock>();
    }

    public String getName() {
        return name;
    }

    public ArrayList<Action> getPreactions() {
        return preactions;
    }

    public ArrayList<ConditionBlock> getConditionBlocks() {
        return conditionBlocks;
    }

    public boolean isExecuted() {
        return executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }
}
