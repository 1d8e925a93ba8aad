/*
 * Builds a single rule condition in the JSON form Rule reads, mapping a numeric comparator to its
 * condition name through a fixed table.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes conditions of rules such as the search_criteria of a list call.
 */
public class RuleParser {

    /**
     * Indexed by comparator; 8 and 9 reuse is and is not, and the list form is told apart only by
     * values taking the place of value.
     */
    private static final String[] CONDITIONS = {"is", "is not", "contains", "not contains", "greater or equal", "greater than", "lesser or equal", "lesser than", "is", "is not"}; //NO I18N

    private RuleParser() {
    }

    /**
     * The condition {field, condition, value} for a criteria comparator (0 equal, 1 not equal,
     * 2 like, 3 not like, 4 greater or equal, 5 greater, 6 lesser or equal, 7 lesser, 8 in,
     * 9 not in); an array value (in, not in) is given as values.
     */
    public static JSONObject getCriteriaObject(String field, Object value, int comparator) {
        // A comparator outside 0 to 9 throws ArrayIndexOutOfBoundsException.
        JSONObject condition = new JSONObject().put("field", field).put("condition", CONDITIONS[comparator]); //NO I18N
        // An Object[] is wrapped into a JSONArray and a JSONArray is kept as it is; so
        // getCriteriaObject("status", new Object[]{"x","y"}, 8) gives {field status, condition is,
        // values [x,y]}.
        if (value instanceof JSONArray || value instanceof Object[]) {
            return condition.put("values", value instanceof JSONArray ? value : new JSONArray(value)); //NO I18N
        }
        return condition.put("value", value); //NO I18N
    }
}
