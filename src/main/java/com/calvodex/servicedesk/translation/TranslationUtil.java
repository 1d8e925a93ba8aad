/*
 * Works with the language columns of an entity's table. It finds the column that holds a text
 * field in the current user's language, lists all language columns, adds them to queries, and
 * builds a cache-key suffix per language. Every method reads the language afresh from the user's
 * locale, and the column checks go by TableDefinition's column names for the entity's table.
 */
package com.calvodex.servicedesk.translation;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.TableDefinition;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

/**
 * Names of records in the current user's language. A field's text in another language is kept in
 * a column of the entity's table named after the field's column and the language
 * (NAME_DE for NAME in German); where the table has no such column, the field's own column holds
 * the name.
 */
public class TranslationUtil {

    private static final TranslationUtil INSTANCE = new TranslationUtil();

    public static TranslationUtil getInstance() {
        return INSTANCE;
    }

    /** The suffix of the cache keys of the entity's names in the current language. */
    public String getCacheKeyForTranslatedObject(String baseEntityName, String entityName) {
        // For entity "priority" in German this gives "_priority_de"; with base entity "request" it
        // gives "_priority_request_de". The language stays lower case here.
        return "_" + entityName + (baseEntityName == null ? "" : "_" + baseEntityName) + "_" + getLanguage(); //NO I18N
    }

    /** The column that holds the field's text in the current language. */
    public Column getTranslatedColumn(String baseEntityName, Entity entity, Field field) {
        // Upper-cased here, unlike in the cache key, so NAME in German looks for NAME_DE.
        String translated = field.getColumnName() + "_" + getLanguage().toUpperCase(); //NO I18N
        TableDefinition def = TableDefinition.get(entity.getTableName());
        // Falls back to the field's own column when the table has no definition or no such column.
        boolean exists = def != null && def.getColumnNames().contains(translated);
        return Column.getColumn(entity.getTableName(), exists ? translated : field.getColumnName());
    }

    /** The columns of the entity's table that hold its text fields in other languages. */
    public List<Column> getTranslationColumns(Entity entity) {
        List<Column> columns = new ArrayList<>();
        TableDefinition def = TableDefinition.get(entity.getTableName());
        if (def == null) {
            return columns;
        }
        for (Field field : entity.getFields()) {
            // Only STRING fields have translation columns.
            if (field.getType() != FieldType.STRING) {
                continue;
            }
            for (String col : def.getColumnNames()) {
                // Any column made of the field's column name, an underscore and two more
                // characters counts, for all languages at once: for NAME, both NAME_DE and NAME_FR
                // match, and NAME_LONG does not.
                if (col.length() == field.getColumnName().length() + 3 && col.startsWith(field.getColumnName() + "_")) { //NO I18N
                    columns.add(Column.getColumn(entity.getTableName(), col));
                }
            }
        }
        return columns;
    }

    /** Adds the translation columns to the query, and the text fields' own columns when asked. */
    public void addTranslationColumns(SelectQuery query, Entity entity, boolean withFieldColumns) {
        if (withFieldColumns) {
            for (Field field : entity.getFields()) {
                if (field.getType() == FieldType.STRING) {
                    query.addSelectColumn(Column.getColumn(entity.getTableName(), field.getColumnName()));
                }
            }
        }
        // The translation columns are added in either case.
        query.addSelectColumns(getTranslationColumns(entity));
    }

    private String getLanguage() {
        // Resolved on every call from the current user's locale.
        return ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()).getLanguage();
    }
}
