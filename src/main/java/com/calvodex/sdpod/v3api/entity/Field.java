package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity: its name, column, type, referred entity and flags, as the entity table
 * gives them.
 */
public class Field {

    private final String name;
    private final String columnName;
    private final FieldType type;
    private final String refEntityName;
    private final boolean identifier;
    private final boolean readOnly;
    private final boolean partial;
    private final boolean mandatory;
    private final String referenceField;
    private final String decimal;

    Field(JSONObject def) {
        name = def.getString("name"); //NO I18N
        columnName = def.getString("column"); //NO I18N
        type = FieldType.valueOf(def.getString("type").toUpperCase()); //NO I18N
        refEntityName = def.optString("ref_entity", null); //NO I18N
        identifier = def.optBoolean("identifier"); //NO I18N
        readOnly = identifier || def.optBoolean("read_only"); //NO I18N
        partial = identifier || def.optBoolean("partial"); //NO I18N
        mandatory = def.optBoolean("mandatory"); //NO I18N
        referenceField = def.optString("reference_field", null); //NO I18N
        decimal = def.optString("decimal", null); //NO I18N
    }

    public String getName() {
        return name;
    }

    public String getColumnName() {
        return columnName;
    }

    public FieldType getType() {
        return type;
    }

    /**
     * The entity a reference field points to, or null.
     */
    public Entity getRefEntity() {
        return refEntityName == null ? null : Entity.getByName(refEntityName);
    }

    /**
     * Whether the field holds the entity's id.
     */
    public boolean isIdentifier() {
        return identifier;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isEditable() {
        return !readOnly;
    }

    /**
     * Whether the field is part of the entity's partial data (the short form of a record that
     * other records refer to).
     */
    public boolean isPartialField() {
        return partial;
    }

    /**
     * Whether an add must give the field.
     */
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * The field of the referred entity by which a value is looked up (its name field when the
     * entity table gives none: null).
     */
    public String getReferenceField() {
        return referenceField;
    }

    /** The number of decimal places of a decimal field, or null. */
    public String getDecimal() {
        return decimal;
    }

    /** The name of the referred entity, or null. */
    public String getRefEntityName() {
        return refEntityName;
    }

    /** Whether the field is a user-defined field of a template (none is defined here). */
    public boolean isDynamicField() {
        return false;
    }

    /** Whether the field holds the user-defined fields (udf_fields). */
    public boolean isUDFFieldHolder() {
        return "udf_fields".equals(name); //NO I18N
    }

    /** Whether the field's value is picked from a list (a reference field). */
    public boolean isSelectable() {
        return refEntityName != null;
    }
}
