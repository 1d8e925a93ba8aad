package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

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
        for (Field field : entity.getFields()) {
            if (field.isIdentifier()) {
                return field;
            }
        }
        throw new IllegalStateException("No identifier field for entity " + entity.getName()); //NO I18N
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
}
