package com.calvodex.sdpod.v3api.entity;

import com.calvodex.common.util.CustomModuleConstants;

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
    private final JSONObject def;
    private final Entity entity;
    private final String displayName;
    private final CustomModuleConstants.CustomFieldType udfType;

    Field(JSONObject def, Entity entity) {
        this.def = def;
        this.entity = entity;
        name = def.getString("name"); //NO I18N
        columnName = def.getString("column"); //NO I18N
        type = FieldType.valueOf(def.getString("type").toUpperCase()); //NO I18N
        refEntityName = def.optString("ref_entity", null); //NO I18N
        identifier = def.optBoolean("identifier"); //NO I18N
        readOnly = identifier || def.optBoolean("read_only"); //NO I18N
        partial = identifier || def.optBoolean("partial"); //NO I18N
        mandatory = def.optBoolean("mandatory"); //NO I18N
        displayName = def.optString("display_name", name); //NO I18N
        String udf = def.optString("udf_type", null); //NO I18N
        udfType = udf == null ? null : CustomModuleConstants.CustomFieldType.valueOf(udf.toUpperCase());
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
     * The entity the field belongs to.
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * The table of the field's column: the field's own "table" (a table joined to the entity's
     * on the entity's id column), else the entity's table.
     */
    public String getTableName() {
        return def.optString("table", entity.getTableName()); //NO I18N
    }

    /**
     * The name of one record of the field (singular_name, else the field's name).
     */
    public String getSingularFieldName() {
        return def.optString("singular_name", name); //NO I18N
    }

    /**
     * Whether the field holds HTML (its changes are compared as text).
     */
    public boolean isHtmlField() {
        return def.optBoolean("html"); //NO I18N
    }

    /**
     * Whether the field is for the program only and left out of the answers of convenience
     * operations.
     */
    public boolean isInternal() {
        return def.optBoolean("internal"); //NO I18N
    }

    /**
     * The name the field is shown with (the entity table's display_name, else its name).
     */
    public String getDisplayValue() {
        return displayName;
    }

    /**
     * Whether the field holds the fields users define (udf_holder).
     */
    public boolean isUDFHolder() {
        return def.optBoolean("udf_holder"); //NO I18N
    }

    /**
     * Whether the help desk's users defined the field (the entity table gives its udf_type).
     */
    public boolean isDynamicField() {
        return udfType != null;
    }

    /**
     * The type of a user-defined field, or null.
     */
    public CustomModuleConstants.CustomFieldType getUDFType() {
        return udfType;
    }

    /**
     * Whether an add must give the field.
     */
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * The name of the entity a reference field points to, or null.
     */
    public String getRefEntityName() {
        return refEntityName;
    }
}
