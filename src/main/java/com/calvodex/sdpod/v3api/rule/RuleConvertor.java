package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

import org.json.JSONObject;

/**
 * Turns one condition of a rule into criteria.
 */
public interface RuleConvertor {

    /**
     * The criteria of the condition {field, condition, value or values}; its children and
     * logical_operator are left to the rule.
     */
    Criteria convert(JSONObject condition) throws Exception;
}
