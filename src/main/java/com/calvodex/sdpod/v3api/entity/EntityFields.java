/*
 * Static lookups over an entity's field list, each a single pass over entity.getFields() in its
 * order: the id field, fields by name or by column, a name-keyed map, and the fields that carry
 * the partial, html or udf_holder flags. The filtering lookups return new lists owned by the
 * caller, empty when no field matches, while single lookups return the first match.
 * getSubEntityField alone builds a new Field instead of finding one, so that a parent's link to a
 * sub-entity can be handled like a reference field.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Finds fields of an entity.
 */
public class EntityFields {

    private EntityFields() {
    }

    /**
     * The field holding the entity's id.
     */
    public static Field getIdentifierField(Entity entity) {
        // Returns the first identifier in field order, so if a table marks several fields as
        // identifier, the later ones are never returned.
        for (Field field : entity.getFields()) {
            if (field.isIdentifier()) {
                return field;
            }
        }
        // Unlike the name and column lookups, a missing id field throws instead of returning null,
        // so callers such as getSubEntityField and FieldType's name lookup need no null check.
        throw new IllegalStateException("No identifier field for entity " + entity.getName()); //NO I18N
    }

    /**
     * The parent's field holding the records of its sub-entity (named by the sub-entity's plural
     * name, referring to the sub-entity), as a path that ends in the sub-entity names it.
     */
    public static Field getSubEntityField(Entity parent, Entity subEntity) {
        // The built field's column is the sub-entity's id column and its type is ENTITY referring
        // to the sub-entity, so getRefEntity and isSelectable treat it as a reference;
        // getIdentifierField throws if the sub-entity has no id field.
        return new Field(new JSONObject().put("name", subEntity.getPluralName()).put("column", getIdentifierField(subEntity).getColumnName()) //NO I18N
                .put("type", "entity").put("ref_entity", subEntity.getName()), parent); //NO I18N
    }

    /**
     * The entity's field of this name, or null.
     */
    public static Field getFieldByName(Entity entity, String fieldName) {
        return entity.getFieldByName(fieldName);
    }

    /**
     * The fields of the entity's partial data.
     */
    public static List<Field> getPartialFields(Entity entity) {
        List<Field> partial = new ArrayList<>();
        for (Field field : entity.getFields()) {
            if (field.isPartialField()) {
                partial.add(field);
            }
        }
        return partial;
    }

    /**
     * The entity's field whose column has this name (in any case), or null.
     */
    public static Field getFieldByColumnName(Entity entity, String columnName) {
        for (Field field : entity.getFields()) {
            // Column names compare without regard to case, so "TITLE" and "title" match, and the
            // first such field wins.
            if (field.getColumnName().equalsIgnoreCase(columnName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The entity's fields by name, in the order of the entity table.
     */
    public static Map<String, Field> getFieldMap(Entity entity) {
        // LinkedHashMap keeps field order; a duplicate field name keeps the later field, but at
        // the earlier one's position.
        Map<String, Field> map = new LinkedHashMap<>();
        for (Field field : entity.getFields()) {
            map.put(field.getName(), field);
        }
        return map;
    }

    public static boolean hasHtmlFields(Entity entity) {
        return !getHtmlFields(entity).isEmpty();
    }

    /**
     * The fields that hold HTML.
     */
    public static List<Field> getHtmlFields(Entity entity) {
        List<Field> html = new ArrayList<>();
        for (Field field : entity.getFields()) {
            if (field.isHtmlField()) {
                html.add(field);
            }
        }
        return html;
    }

    /**
     * The fields that hold the fields users define (udf_holder).
     */
    public static List<Field> getUDFHolderFields(Entity entity) {
        List<Field> holders = new ArrayList<>();
        for (Field field : entity.getFields()) {
            if (field.isUDFHolder()) {
                holders.add(field);
            }
        }
        return holders;
    }
}
