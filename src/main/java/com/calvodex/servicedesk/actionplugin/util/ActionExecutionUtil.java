/*
 * Keeps one ModuleActionImpl per module name in a shared cache, and reads the custom menus a
 * module offers a record. getModuleImpl converts names to lower case before the cache lookup, so
 * each plug-in holds that form. getAllowedMenus queries CustomMenu directly and returns a JSON
 * object keyed by menu id.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The action plug-ins of the modules other than requests (each gives the module's rule fields)
 * and the modules' custom menus.
 */
public class ActionExecutionUtil {

    private static final ActionExecutionUtil INSTANCE = new ActionExecutionUtil();

    /**
     * ConcurrentHashMap.computeIfAbsent is atomic, so threads asking for the same module at the
     * same time share one instance; entries are never removed.
     */
    private final Map<String, ModuleActionImpl> modules = new ConcurrentHashMap<>();

    private ActionExecutionUtil() {
    }

    public static ActionExecutionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The plug-in of the module (its name compared in lower case).
     */
    public ModuleActionImpl getModuleImpl(String module) {
        // "Requests" and "requests" share one plug-in, and a null name throws
        // NullPointerException.
        return modules.computeIfAbsent(module.toLowerCase(), ModuleActionImpl::new);
    }

    /**
     * The custom menus of the module (CustomMenu rows) for a record with these properties (a
     * menu of a template only for records of that TEMPLATEID): menu id to {MENUID, NAME,
     * DESCRIPTION, INTERNAL_NAME, URL, HTML_LOAD, HTML_FOUND, DC_TOOLS, SERVICEID, APP_NAME},
     * without the absent values.
     */
    public JSONObject getAllowedMenus(String module, HashMap<String, Long> properties) throws DataAccessException {
        // properties must not be null. If the TEMPLATEID key is missing, get returns null and both
        // TEMPLATEID criteria compare against null.
        Criteria crit = new Criteria(Column.getColumn("CustomMenu", "MODULE"), module, 0) //NO I18N
                .and(new Criteria(Column.getColumn("CustomMenu", "TEMPLATEID"), null, 0).or(new Criteria(Column.getColumn("CustomMenu", "TEMPLATEID"), properties.get("TEMPLATEID"), 0))); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get("CustomMenu", crit); //NO I18N
        JSONObject menus = new JSONObject();
        // An empty DataObject gets an empty iterator instead of getRows, so the result is an empty
        // JSON object.
        for (Iterator it = dobj.isEmpty() ? new ArrayList().iterator() : dobj.getRows("CustomMenu"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            JSONObject menu = new JSONObject();
            for (String column : new String[] {"MENUID", "NAME", "DESCRIPTION", "INTERNAL_NAME", "URL", "HTML_LOAD", "HTML_FOUND", "DC_TOOLS", "SERVICEID", "APP_NAME"}) { //NO I18N
                // putOpt skips null values, which is how absent columns are left out of a menu.
                menu.putOpt(column, row.get(column));
            }
            // The key is the menu id as text, so MENUID 7 becomes "7".
            menus.put(String.valueOf(row.get("MENUID")), menu); //NO I18N
        }
        return menus;
    }
}
