/*
 * Reads filter (saved view) rows from CustomFilterDetails, always restricted to one module by
 * adding a FILTERMODULE condition to the caller's criterion. Lookups by name, by id and into the
 * JSON shape that DefaultFilterImpl reads all go through getFilterRow, which returns the first
 * matching row. The static modifyDateFieldCriteria rewrites a criterion tree in place before it is
 * used for a search. It swaps "is empty" conditions on date fields for a stored marker value and
 * turns day/hour/minute durations into milliseconds.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The filters (saved views) of the lists: CustomFilterDetails rows of a module (FILTERMODULE),
 * with their internal name, name, creator, scope and whether they are active.
 */
public class CustomFilterUtil {

    /** The scope of a filter every user may see. */
    public static final int PUBLIC = 1;

    /** The scope of a filter shared with the users and groups it names. */
    public static final int CLOSELY_SHARED = 2;

    private static final CustomFilterUtil INSTANCE = new CustomFilterUtil();

    /**
     * Private so the static INSTANCE is the only object.
     */
    private CustomFilterUtil() {
    }

    public static CustomFilterUtil getInstance() {
        return INSTANCE;
    }

    private Row getFilterRow(String module, Criteria crit) throws DataAccessException {
        // and returns the combined criterion, which is reassigned so the module condition is
        // actually part of the query.
        crit = crit.and(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module, 0)); //NO I18N
        return DataAccessUtil.getInstance().get("CustomFilterDetails", crit).getRow("CustomFilterDetails"); //NO I18N
    }

    /**
     * The id of the module's filter of this name (or internal name), or null.
     */
    public String getFilterIDFromName(String module, String name) throws DataAccessException {
        // Either column may match. If one filter's name equals another's internal name, only the
        // first row found is used.
        Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERNAME"), name, 0) //NO I18N
                .or(new Criteria(Column.getColumn("CustomFilterDetails", "INTERNALNAME"), name, 0)); //NO I18N
        Row row = getFilterRow(module, crit);
        // The id is returned as text through toString.
        return row == null ? null : row.get("FILTERID").toString(); //NO I18N
    }

    /**
     * The internal name of the module's filter of this id, or null.
     */
    public String getInternalNameForFilterID(String module, Long filterId) throws DataAccessException {
        Row row = getFilterRow(module, new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), filterId, 0)); //NO I18N
        return row == null ? null : row.getString("INTERNALNAME"); //NO I18N
    }

    /**
     * The module's filter of this id: id, name (the internal name, else the name), internal_name,
     * created_by {id}, scope and is_active; empty when there is none.
     */
    public JSONObject getFilterInfo(String module, Long filterId) throws DataAccessException {
        Row row = getFilterRow(module, new Criteria(Column.getColumn("CustomFilterDetails", "FILTERID"), filterId, 0)); //NO I18N
        JSONObject info = new JSONObject();
        if (row != null) {
            String internalName = row.getString("INTERNALNAME"); //NO I18N
            info.put("id", row.get("FILTERID")); //NO I18N
            // The internal name wins over the display name when both exist.
            info.put("name", internalName != null ? internalName : row.getString("FILTERNAME")); //NO I18N
            // putOpt leaves the key out entirely when the internal name is null.
            info.putOpt("internal_name", internalName); //NO I18N
            info.put("created_by", new JSONObject().put("id", row.get("CREATEDBY"))); //NO I18N
            info.put("scope", row.get("SCOPEID")); //NO I18N
            info.put("is_active", row.get("ISACTIVE")); //NO I18N
        }
        return info;
    }

    /**
     * The criterion (and its children) with the date fields' empty conditions written as the
     * stored empty marker ("is empty" becomes "is" the field's marker, "is not empty" "is not"),
     * and durations of the time-difference fields ({days, hours, minutes}) in milliseconds.
     */
    public static JSONObject modifyDateFieldCriteria(JSONObject criteria, Entity entity, HashMap<String, Long> emptyValues, ArrayList<String> timeDiffFields) {
        // optString gives "" for a missing field or condition, which matches no entry, so such a
        // node is left unchanged apart from its children.
        String field = criteria.optString("field"); //NO I18N
        String condition = criteria.optString("condition"); //NO I18N
        // Only fields listed in emptyValues are rewritten. For example, field F with marker 0 and
        // "is not empty" becomes condition "is not" with value 0.
        if (emptyValues.containsKey(field) && ("is empty".equals(condition) || "is not empty".equals(condition))) { //NO I18N
            criteria.put("condition", "is empty".equals(condition) ? "is" : "is not"); //NO I18N
            criteria.put("value", emptyValues.get(field)); //NO I18N
        }
        // Only an object value is treated as a duration; a plain number already given is left as
        // it is.
        if (timeDiffFields.contains(field) && criteria.optJSONObject("value") != null) { //NO I18N
            JSONObject duration = criteria.getJSONObject("value"); //NO I18N
            // Missing parts count as 0. For example, {days:1, hours:2, minutes:30} gives
            // (1*24+2)*60+30 = 1590 minutes, which is 95,400,000 ms.
            long minutes = (duration.optLong("days") * 24 + duration.optLong("hours")) * 60 + duration.optLong("minutes"); //NO I18N
            criteria.put("value", minutes * 60000L); //NO I18N
        }
        JSONArray children = criteria.optJSONArray("children"); //NO I18N
        // Children are rewritten recursively in place, so the whole tree shares the same maps.
        for (int i = 0; children != null && i < children.length(); i++) {
            modifyDateFieldCriteria(children.getJSONObject(i), entity, emptyValues, timeDiffFields);
        }
        // The same object that was passed in is returned, already changed.
        return criteria;
    }
}
