package com.calvodex.sdpod.v3api.entity;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;

import org.json.JSONObject;

/**
 * The type of a field: how a column value is shown in JSON and how a JSON value is stored.
 */
public enum FieldType {
    LONG, BOOLEAN, STRING,
    /** A reference to a record of another entity: shown as that record's partial data, given as {"id": ...}. */
    ENTITY,
    /** A JSON object or array, stored as its text. */
    JSON,
    /** A time (epoch milliseconds): shown as {value, display_value}, given as {value} or the number. */
    DATETIME,
    /** A number with a fraction, such as a cost. */
    DOUBLE,
    /** A duration (milliseconds): shown as {hours, minutes, value}, given as {hours, minutes} or {value}. */
    TIMEDIFF;

    /**
     * The JSON value of a column value; null gives JSONObject.NULL (a time not set gives null: a
     * record leaves it out).
     */
    public Object getValueToDisplay(Object value, Field field) throws Exception {
        if (value == null) {
            return this == DATETIME ? null : JSONObject.NULL;
        }
        switch (this) {
            case LONG:
                return ((Number) value).longValue();
            case BOOLEAN:
                return value;
            case DATETIME:
                long time = ((Number) value).longValue();
                return new JSONObject().put("value", time).put("display_value", ServiceDeskUtil.getTimeAsString(null, time, "")); //NO I18N
            case DOUBLE:
                return ((Number) value).doubleValue();
            case TIMEDIFF:
                long minutes = ((Number) value).longValue() / 60000L;
                return new JSONObject().put("hours", minutes / 60).put("minutes", minutes % 60).put("value", ((Number) value).longValue()); //NO I18N
            case JSON:
                String text = value.toString().trim();
                return text.startsWith("[") ? new org.json.JSONArray(text) : new JSONObject(text); //NO I18N
            case ENTITY:
                EntityBeanObject partial = ((AbstractEntityHandler) field.getRefEntity().getHandlerInstance()).getPartialData(((Number) value).longValue());
                return partial == null ? JSONObject.NULL : partial;
            default:
                return value.toString();
        }
    }

    /**
     * The column value of a JSON value given for the field; a value of the wrong kind, or a
     * reference to a record that does not exist, fails with 4001 naming the field.
     */
    public Object getValueToStore(Object value, Field field) throws Exception {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        try {
            switch (this) {
                case LONG:
                    return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf((String) value);
                case BOOLEAN:
                    if (value instanceof Boolean) {
                        return value;
                    }
                    if ("true".equals(value) || "false".equals(value)) { //NO I18N
                        return Boolean.valueOf((String) value);
                    }
                    break;
                case ENTITY:
                    if (value instanceof JSONObject && ((JSONObject) value).has("id")) { //NO I18N
                        Long id = ((JSONObject) value).getLong("id"); //NO I18N
                        if (((AbstractEntityHandler) field.getRefEntity().getHandlerInstance()).getPartialData(id) != null) {
                            return id;
                        }
                    }
                    break;
                case DATETIME:
                    Object time = value instanceof JSONObject ? ((JSONObject) value).get("value") : value; //NO I18N
                    return time instanceof Number ? Long.valueOf(((Number) time).longValue()) : Long.valueOf((String) time);
                case DOUBLE:
                    return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf((String) value);
                case TIMEDIFF:
                    if (value instanceof JSONObject) {
                        JSONObject duration = (JSONObject) value;
                        return duration.has("value") && !duration.has("hours") && !duration.has("minutes") ? duration.getLong("value") //NO I18N
                                : (duration.optLong("hours") * 60 + duration.optLong("minutes")) * 60000L; //NO I18N
                    }
                    break;
                case JSON:
                    if (value instanceof JSONObject || value instanceof org.json.JSONArray) {
                        return value.toString();
                    }
                    break;
                default:
                    if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                        return value.toString();
                    }
            }
        } catch (ClassCastException | NumberFormatException | org.json.JSONException ex) {
            throw new SDPAPIException(4001, field.getName());
        }
        throw new SDPAPIException(4001, field.getName());
    }
}
