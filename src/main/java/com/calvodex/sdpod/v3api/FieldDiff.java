/*
 * An immutable record of one field's or column's old and new value; the three values are set once
 * in the constructor and only read afterwards.
 */
package com.calvodex.sdpod.v3api;

/**
 * A change of one field or column: its old and new value.
 */
public class FieldDiff {

    private final String fieldOrColName;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
        this.fieldOrColName = fieldOrColName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldOrColName() {
        return fieldOrColName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
