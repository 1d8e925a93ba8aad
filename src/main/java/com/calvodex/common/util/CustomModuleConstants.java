/*
 * Groups the user-defined field types as a nested enum; the private constructor stops the holder
 * class from being instantiated.
 */
package com.calvodex.common.util;

/**
 * Constants of the fields the help desk's users define.
 */
public class CustomModuleConstants {

    private CustomModuleConstants() {
    }

    /**
     * The types of a user-defined field (the entity table's "udf_type").
     */
    public enum CustomFieldType {
        PICK_LIST, RADIO, MULTI_SELECT, CHECK_BOX, SINGLE_LINE, DATE_TIME
    }
}
