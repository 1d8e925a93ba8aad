/*
 * Reads and writes a worklog record's JSON for the code that works out its times and costs. A time
 * is read whether it is held bare or as {"value": ...}, and the time spent is converted through
 * FieldType.TIMEDIFF. getEndTimeValue and getParentObject also consult the API request that
 * APIContext holds, so their results depend on the call being served.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import org.json.JSONObject;

/**
 * A worklog: who worked (owner), from start_time to end_time, for how long (time_spent), with the
 * costs of the owner's time (owner_cost), other costs (other_cost) and their total.
 */
public class WorklogBean extends EntityBeanObject {

    public WorklogBean(Entity entity) {
        super(entity);
    }

    private Long getTimeValue(String key) {
        Object time = opt(key);
        // A time may come as {"value": 3600000} or as 3600000 alone, and both give 3600000.
        if (time instanceof JSONObject) {
            time = ((JSONObject) time).opt("value"); //NO I18N
        }
        // Numeric text is parsed as well; text that is not a whole number makes Long.valueOf
        // throw.
        return time == null || JSONObject.NULL.equals(time) ? null : Long.valueOf(time.toString());
    }

    /** The start (epoch milliseconds), or null. */
    public Long getStartTimeValue() {
        return getTimeValue("start_time"); //NO I18N
    }

    /** The end (epoch milliseconds), or null; a worklog added without one ends now. */
    public Long getEndTimeValue() {
        Long end = getTimeValue("end_time"); //NO I18N
        // A missing end becomes the current time only while an ADD request is being served; on any
        // other operation, or outside a call, a missing end stays null.
        return end == null && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().operation == EntityOperation.ADD ? Long.valueOf(System.currentTimeMillis()) : end;
    }

    /** The owner's id, or null. */
    public Long getOwnerID() {
        JSONObject owner = optJSONObject("owner"); //NO I18N
        return owner == null || !owner.has("id") ? null : owner.getLong("id"); //NO I18N
    }

    /** The duration as a worklog shows it ({hours, minutes, value}). */
    public JSONObject getTimeSpentJSON(Long millis) throws Exception {
        return (JSONObject) FieldType.TIMEDIFF.getValueToDisplay(millis, null);
    }

    /** The time spent as given ({hours, minutes}), or the shown form of none. */
    public JSONObject getTimeSpentJSON() throws Exception {
        JSONObject spent = optJSONObject("time_spent"); //NO I18N
        // A time_spent that is missing or is not an object falls back to the display form of 0
        // milliseconds.
        return spent != null ? spent : getTimeSpentJSON(0L);
    }

    public void setTimeSpentJSON(Object timeSpent) {
        put("time_spent", timeSpent); //NO I18N
    }

    /** The time spent in milliseconds; 0 when none is given. */
    public Long getTimeSpentMilliSec() throws Exception {
        Object spent = FieldType.TIMEDIFF.getValueToStore(opt("time_spent"), null); //NO I18N
        // The converted value is cast to Long, and a null from the conversion, such as when no
        // time_spent is held, becomes 0.
        return spent == null ? 0L : (Long) spent;
    }

    /** Whether the time spent counts the hours outside the operational hours too. */
    public boolean getInclueNonOprHours() {
        // A missing key reads as false.
        return optBoolean("include_nonoperational_hours"); //NO I18N
    }

    /** The other costs; 0 when none. */
    public Double getOtherCharge() {
        // A cost that is missing or is not a number gives 0.
        return optDouble("other_cost", 0D); //NO I18N
    }

    public void setTechCharge(Double charge) {
        put("owner_cost", charge); //NO I18N
    }

    public void setTotalCharge(Double charge) {
        put("total_cost", charge); //NO I18N
    }

    /**
     * The record of the parent entity the worklog belongs to (its field of that name, else the
     * parent of the current API call), as the parent's handler gets it; null when there is none.
     */
    public Object getParentObject(String entityName) throws Exception {
        JSONObject ref = optJSONObject(entityName);
        // The worklog's own reference wins: {"request": {"id": 9}} gives 9 even when the worklog
        // is reached under another parent.
        Long id = ref != null && ref.has("id") ? ref.getLong("id") : null; //NO I18N
        APIRequest apiRequest = APIContext.getAPIRequest();
        NavigationInfo navigation = apiRequest == null ? null : apiRequest.navigationInfo;
        // Falls back to the parent in the path only when that parent is the entity asked for, so
        // under /requests/5/worklogs, getParentObject("request") uses 5.
        if (id == null && navigation != null && navigation.getParentEntity().getName().equals(entityName)) {
            id = navigation.getParentId();
        }
        // The entity's handler must be a DefaultEntityHandler, as the cast requires; when there is
        // no id the handler is not called.
        return id == null ? null : ((DefaultEntityHandler) Entity.getByName(entityName).getHandlerInstance()).get(id);
    }
}
