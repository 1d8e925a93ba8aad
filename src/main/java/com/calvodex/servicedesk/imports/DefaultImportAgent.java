/*
 * Builds the API input of one spreadsheet row for a module entity. For each mapped field, the
 * agent finds the field's column in the headers and converts the cell by field type. References
 * are resolved to a record id by a database lookup on the referred entity's name column. Unless
 * the import is retrospective, the created, responded, resolved and completed times are then
 * stripped from the input. The agent does not touch the database except for that lookup.
 * Subclasses change the behaviour by overriding the predicate, the reference lookup, the
 * invalid-reference rule or the retrospective flag.
 */
package com.calvodex.servicedesk.imports;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

/**
 * Turns the rows of a spreadsheet into the input of the module entity's API add: each mapped
 * column (mappings: field name -> column header) gives its field a value. Module agents override
 * the steps.
 */
public class DefaultImportAgent {

    private static final Logger LOGGER = Logger.getLogger(DefaultImportAgent.class.getName());

    /** The entity the rows are added to (such as "request"). */
    protected final String module;

    public DefaultImportAgent(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }

    /**
     * The input of one row: the value of each mapped column for its field, unless
     * getFieldPredicate leaves the field out (an unknown field or column is skipped). The parent
     * names the record the rows are added under, for a sub-entity; none for a top-level entity.
     */
    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
        JSONObject input = new JSONObject();
        // The exclusion predicate is built once per row and tested against every mapped field
        // below.
        Predicate<Field> excluded = getFieldPredicate(entity.getName());
        for (Enumeration<?> names = mappings.propertyNames(); names.hasMoreElements();) {
            String fieldName = (String) names.nextElement();
            Field field = entity.getFieldByName(fieldName);
            // The mapping's value is a header text, so the column is its position in the header
            // line. For example, subject->"Title" with headers ["Title","Priority"] gives column
            // 0, and a header not present gives -1.
            int column = headers.indexOf(mappings.getProperty(fieldName));
            // The size check covers rows with fewer cells than the header line: a mapped column
            // past the row's end is skipped instead of throwing.
            if (field == null || column < 0 || column >= rowData.size() || excluded.test(field)) {
                LOGGER.log(Level.FINE, "Mapping of {0} skipped", fieldName); //NO I18N
                continue;
            }
            constructInputJsonFromMappings(input, (String) rowData.get(column), field, reqPath);
        }
        // A null flag counts as not retrospective. The removal runs over every entity field, so
        // these times are dropped even when a column was mapped to them.
        if (!Boolean.TRUE.equals(isRetrospectiveImport())) {
            for (Field field : entity.getFields()) {
                // String.matches needs the whole name to match, so a field like "created_time_x"
                // is kept.
                if (field.getType() == FieldType.DATETIME && field.getName().matches("created_time|responded_time|resolved_time|completed_time")) { //NO I18N
                    input.remove(field.getName());
                }
            }
        }
        return input;
    }

    /**
     * Puts a cell's value for the field into the input: a reference as {"id"} of the record of
     * that name (else {"name"} unless removeInvalidRefEntityVal drops it), a time as {"value"}, a
     * check box as true for "true" or "yes", other values as the text. An empty cell gives
     * nothing.
     */
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
        // A blank cell leaves the field out of the input entirely, so it is not sent as an empty
        // value.
        if (cellValue == null || cellValue.trim().isEmpty()) {
            return;
        }
        String value = cellValue.trim();
        switch (field.getType()) {
            case ENTITY:
                // The same {"name"} object is passed to the lookup and reused as the fallback
                // value when no id is found.
                JSONObject ref = new JSONObject().put("name", value); //NO I18N
                Long id = getRefEntityId(field.getRefEntity(), field, reqPath, ref);
                if (id != null) {
                    inputJSON.put(field.getName(), new JSONObject().put("id", id)); //NO I18N
                } else if (!removeInvalidRefEntityVal(field)) {
                    inputJSON.put(field.getName(), ref);
                }
                break;
            case DATETIME:
                // Long.parseLong throws when the converted date is not a number. The exception
                // leaves this method and fails the row.
                inputJSON.put(field.getName(), new JSONObject().put("value", Long.parseLong(APIUtil.getInstance().convertDateToLong(value)))); //NO I18N
                break;
            case BOOLEAN:
                // Only "true" or "yes" in any case give true; any other text, such as "1", gives
                // false.
                inputJSON.put(field.getName(), "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)); //NO I18N
                break;
            default:
                // Unlike the cases above, the cell is stored as read, with its surrounding spaces
                // kept.
                inputJSON.put(field.getName(), cellValue);
        }
    }

    /** Whether a reference value that names no record is left out of the input: yes. */
    protected boolean removeInvalidRefEntityVal(Field field) {
        return true;
    }

    /**
     * The fields that are not imported: the identifier, read-only fields and fields the entity's
     * handler keeps itself (JSON values).
     */
    public Predicate<Field> getFieldPredicate(String entityName) {
        return f -> f.isIdentifier() || f.isReadOnly() || f.getType() == FieldType.JSON;
    }

    /**
     * The id of the referred entity's record named as in referEntityJSON (its name field, in any
     * case); for a technician only users who are technicians. Null when none.
     */
    public Long getRefEntityId(Entity referEntity, Field field, String reqPath, JSONObject referEntityJSON) throws Exception {
        Field nameField = referEntity.getFieldByName("name"); //NO I18N
        // With no name field or no table there is nothing to look up, so the caller falls back to
        // removeInvalidRefEntityVal.
        if (nameField == null || referEntity.getTableName() == null) {
            return null;
        }
        String table = referEntity.getTableName();
        // The identifier's column serves both as the returned value and as the join key for
        // technicians.
        String idColumn = EntityFields.getIdentifierField(referEntity).getColumnName();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*")); //NO I18N
        if ("technician".equals(referEntity.getName())) { //NO I18N
            // The inner join keeps only records whose id has a PortalTechnicians row under USERID.
            sq.addJoin(new Join(table, "PortalTechnicians", new String[] {idColumn}, new String[] {"USERID"}, Join.INNER_JOIN)); //NO I18N
        }
        sq.setCriteria(new Criteria(Column.getColumn(table, nameField.getColumnName()), referEntityJSON.optString("name"), 0, false)); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        // When several records share the name, the first row of the result gives the id. No sort
        // order is set on the query.
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue(table, idColumn);
    }

    /**
     * Whether the rows are past records, whose times (created, responded, resolved, completed)
     * are taken as given: no; a row then gets the times of its add.
     */
    public Boolean isRetrospectiveImport() {
        return Boolean.FALSE;
    }
}
