/*
 * Describes what the mail parser can do for one module, using the v3 API entity definitions: the
 * fields it may fill, the actions it offers and the details of a single field. Instances are
 * cached one per module name in a concurrent map, so every caller asking for "request" shares one
 * object. Static methods list the help desks whose ZiaParserConfig rows are enabled and read the
 * global limit on how many may be. Mail handling itself always declines, which leaves the mail to
 * normal processing.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * The AI parser of incoming mail for one module: the fields of the module it can fill and the
 * actions it can take on the module's records. Its settings are rows of ZiaParserConfig, one per
 * module of a help desk.
 */
public class ZiaParser {

    /** How many user-defined choice fields (pick list, radio, multi-select, check box) the parser may fill. */
    public static final int NUMBER_OF_UDF_FIELDS_SUPPORTED = 5;

    /**
     * The map is shared across threads. computeIfAbsent creates at most one parser per module
     * name, and entries are never removed.
     */
    private static final Map<String, ZiaParser> PARSERS = new ConcurrentHashMap<>();

    /**
     * Filled once in the static block and only read afterwards. Only "request" has actions, so
     * every other module offers none.
     */
    private static final Map<String, String[]> ACTIONS = new HashMap<>();

    static {
        ACTIONS.put("request", new String[] {"add_request", "edit_request", "close_request", "pickup_request", "add_note"}); //NO I18N
    }

    private final String module;

    private ZiaParser(String module) {
        this.module = module;
    }

    /**
     * The parser of the module (an entity name such as "request").
     */
    public static ZiaParser getInstance(String module) {
        return PARSERS.computeIfAbsent(module, ZiaParser::new);
    }

    /**
     * The fields of the module the parser can fill, name to display name: the editable fields,
     * and the read-only ones too when asked for (never the id).
     */
    public HashMap<String, String> supportedFields(boolean includeReadOnly) {
        // A LinkedHashMap keeps the entity's field order, which the declared HashMap return type
        // still allows.
        HashMap<String, String> fields = new LinkedHashMap<>();
        for (Field field : Entity.getByName(module).getFields()) {
            // Identifier fields are always left out, and read-only fields are added only when
            // includeReadOnly is true.
            if (!field.isIdentifier() && (includeReadOnly || field.isEditable())) {
                fields.put(field.getName(), field.getDisplayValue());
            }
        }
        return fields;
    }

    /**
     * The actions the parser can take on the module's records, each with its details (its
     * display_name).
     */
    public Map<String, Map<String, Object>> supportedActions() {
        Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
        // An unknown module falls back to an empty array and gets an empty map.
        for (String action : ACTIONS.getOrDefault(module, new String[0])) {
            // The display name is the action with underscores turned into spaces, so
            // "pickup_request" shows as "pickup request". Each details map is a singletonMap,
            // which cannot be changed.
            actions.put(action, Collections.singletonMap("display_name", action.replace('_', ' '))); //NO I18N
        }
        return actions;
    }

    /**
     * The details of a field of the module: the Field ("field"), whether users defined it
     * ("isUDF"), whether it refers to another entity ("isRefer") and its user-defined type
     * ("fieldType"); an unknown field gives an empty map.
     */
    public Map<String, Object> getFieldDetails(String fieldName) {
        Map<String, Object> details = new HashMap<>();
        Field field = Entity.getByName(module).getFieldByName(fieldName);
        // An unknown field name leaves the map empty. Callers should check for the "field" key
        // before reading the other keys.
        if (field != null) {
            details.put("field", field); //NO I18N
            details.put("isUDF", field.isDynamicField()); //NO I18N
            details.put("isRefer", field.getRefEntity() != null); //NO I18N
            details.put("fieldType", field.getUDFType()); //NO I18N
        }
        return details;
    }

    /**
     * The names of the help desks (portals) where the parser is on for some module.
     */
    public static List<String> getZiaParserEnabledPortals() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ZiaParserConfig")); //NO I18N
        sq.addJoin(new Join("ZiaParserConfig", "HelpdeskDetails", new String[] {"HELPDESKID"}, new String[] {"HELPDESKID"}, Join.INNER_JOIN)); //NO I18N
        sq.addSelectColumn(Column.getColumn("ZiaParserConfig", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("HelpdeskDetails", "*")); //NO I18N
        // Only enabled config rows are read, and the inner join drops any config row without a
        // matching help desk.
        sq.setCriteria(new Criteria(Column.getColumn("ZiaParserConfig", "ENABLED"), Boolean.TRUE, 0)); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        List<String> portals = new ArrayList<>();
        if (dobj.containsTable("HelpdeskDetails")) { //NO I18N
            for (Iterator<Row> it = dobj.getRows("HelpdeskDetails"); it.hasNext();) { //NO I18N
                String name = it.next().getString("NAME"); //NO I18N
                // The contains check keeps each name once, in the order the rows are read, even
                // when two help desks share a name.
                if (!portals.contains(name)) {
                    portals.add(name);
                }
            }
        }
        return portals;
    }

    /**
     * How many help desks may have the parser on (GlobalConfig EMAIL_PARSER /
     * MAX_ZIA_PARSER_PORTALS), 1 when not set.
     */
    public static int getMaxZiaParserEnabledPortals() throws Exception {
        String max = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ZIA_PARSER_PORTALS", "EMAIL_PARSER"); //NO I18N
        // Surrounding spaces are trimmed, so " 3 " gives 3. A value that isn't a whole number
        // makes parseInt throw NumberFormatException, which reaches the caller.
        return max == null ? 1 : Integer.parseInt(max.trim());
    }

    /**
     * Runs the operations the AI service read from the mail; true when they were done. No AI
     * service reads mail here, so a mail carries none: false, and the mail is then processed as
     * a plain mail.
     */
    public boolean handleZiaParserCommandsForMail(IncomingMail mail, HashMap transientValues, WorkOrder bean) {
        return false;
    }
}
