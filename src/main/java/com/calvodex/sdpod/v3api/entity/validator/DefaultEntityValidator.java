/*
 * Runs the default checks on writes through an entity. validateAndPreProcess computes a diff for
 * updates, passes it to doFieldValidation, which delegates to validate, and then to preProcess. A
 * null diff is how both later steps tell an add from an update, so overrides of either must keep
 * that meaning. Subclasses can act before the checks (by overriding validateAndPreProcess and
 * calling super), change the checks (validate), or fill the record afterwards (preProcess).
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Checks the record given to an add or update before it is written, and prepares it. The entity
 * table may name a subclass as an entity's validator.
 */
public class DefaultEntityValidator {

    protected final Entity entity;

    public DefaultEntityValidator(Entity entity) {
        this.entity = entity;
    }

    /**
     * Validates and prepares the new record: the diff against the old record (null on add), then
     * doFieldValidation, then preProcess.
     */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Map<String, FieldDiff> diff = oldBean == null ? null : getDiff(oldBean, newBean);
        if (!doFieldValidation(diff, apiRequest, newBean)) {
            // The default validate only returns true or throws, so this 4001 without a field name
            // arises only from an override that returns false.
            throw new SDPAPIException(4001);
        }
        preProcess(diff, newBean);
    }

    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        return validate(diff, currentBean, apiRequest);
    }

    /**
     * Each given (tracked) key must be an editable field of the entity with a value of the
     * field's type or none (4001); on add (no diff) each mandatory field must be given, and no mandatory
     * field may be given as null (4012).
     */
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        for (String key : currentBean.getTrackedJSONKeys()) {
            Field field = entity.getFieldByName(key);
            if (field == null || field.isReadOnly()) {
                throw new SDPAPIException(4001, key);
            }
            // The converted value is discarded; the call only serves to throw 4001 for a value of
            // the wrong kind or a missing referred record.
            field.getType().getValueToStore(currentBean.opt(key), field);
        }
        for (Field field : entity.getFields()) {
            // Example: on update (diff non-null) an absent mandatory field passes but one given as
            // null fails; on add, leaving it out fails too. This runs before preProcess, so values
            // a subclass fills in there are not counted.
            if (field.isMandatory() && ((diff == null && !currentBean.has(field.getName())) || (currentBean.has(field.getName()) && JSONObject.NULL.equals(currentBean.get(field.getName()))))) {
                throw new SDPAPIException(4012, field.getName());
            }
        }
        return true;
    }

    /**
     * Prepares the record before it is written; nothing by default.
     */
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    }

    /**
     * The given (tracked) keys of the new record whose values differ from the old record's.
     */
    protected Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        for (String key : newBean.getTrackedJSONKeys()) {
            Object oldValue = oldBean.opt(key);
            Object newValue = newBean.get(key);
            if (oldValue instanceof JSONObject && newValue instanceof JSONObject) {
                // References compare by id alone, so {"id":5,"name":"x"} against {"id":5} is no
                // change.
                oldValue = ((JSONObject) oldValue).opt("id"); //NO I18N
                newValue = ((JSONObject) newValue).opt("id"); //NO I18N
            }
            // Values compare as text, so 5 and "5" are equal, and a key the old record lacks
            // always counts as changed. The FieldDiff keeps the unreduced values.
            if (oldValue == null || !String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                diff.put(key, new FieldDiff(key, oldBean.opt(key), newBean.get(key)));
            }
        }
        return diff;
    }
}
