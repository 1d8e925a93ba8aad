/*
 * Turns a JSON list of conditions into one Criteria, converting each condition with a
 * caller-supplied RuleConvertor and recursing into its children. The conditions are folded
 * strictly left to right with no precedence between and and or, so the shape of the result follows
 * the order of the list.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A rule: conditions {field, condition, value or values, logical_operator, children}, such as the
 * search_criteria of a list call. The conditions are joined in order by their logical_operator
 * (and / or); a condition's children are joined to it the same way, as one group.
 */
public class Rule {

    private final JSONArray conditions;

    public Rule(JSONArray conditions) {
        this.conditions = conditions;
    }

    /**
     * The conditions of the rule, as given.
     */
    public JSONArray getConditions() {
        return conditions;
    }

    /**
     * The rule as criteria: each condition turned into criteria by the convertor; null for a
     * rule without conditions.
     */
    public Criteria getAsCriteria(RuleConvertor convertor) throws Exception {
        return getAsCriteria(conditions, convertor);
    }

    /**
     * Example: [A, B with or, C with and] gives ((A or B) and C); the first condition's own
     * logical_operator is never read because there is nothing yet to join it to, and a null or
     * empty group gives null.
     */
    private static Criteria getAsCriteria(JSONArray group, RuleConvertor convertor) throws Exception {
        Criteria result = null;
        for (int i = 0; group != null && i < group.length(); i++) {
            JSONObject condition = group.getJSONObject(i);
            Criteria criteria = convertor.convert(condition);
            Criteria children = getAsCriteria(condition.optJSONArray("children"), convertor); //NO I18N
            if (children != null) {
                // The children's group joins its parent by the first child's logical_operator,
                // anything other than or meaning and; a non-null children result proves the array
                // has at least one element, so index 0 exists.
                JSONObject first = condition.getJSONArray("children").getJSONObject(0); //NO I18N
                criteria = "or".equalsIgnoreCase(first.optString("logical_operator")) ? criteria.or(children) : criteria.and(children); //NO I18N
            }
            if (result != null && "or".equalsIgnoreCase(condition.optString("logical_operator"))) { //NO I18N
                result = result.or(criteria);
            } else {
                result = result == null ? criteria : result.and(criteria);
            }
        }
        return result;
    }
}
