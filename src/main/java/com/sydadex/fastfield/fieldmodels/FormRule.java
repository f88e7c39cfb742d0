package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.rules.Action;
import com.sydadex.fastfield.rules.ConditionBlock;

import org.json.JSONArray;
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
        preactions = ConditionBlock.actionList(json.optJSONArray("preactions"));
        // Never null: a rule without blocks just stores false.
        conditionBlocks = new ArrayList<>();
        JSONArray blocks = json.optJSONArray("conditionBlocks");
        if (blocks != null) {
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject obj = blocks.optJSONObject(i);
                if (obj != null) {
                    conditionBlocks.add(new ConditionBlock(obj));
                }
            }
        }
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
