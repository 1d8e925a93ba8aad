/*
 * Turns a placeholder found in API input into the record it stands for. The placeholder first
 * yields an id, either the calling user's id or the id of a named status. The handler of the
 * field's referred entity then loads that record's partial data into a new bean. One stateless
 * shared instance is handed out by getApiInterfaceImpl.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

/**
 * The values of the placeholders that API input may hold in place of a value, such as
 * "$(closed_status)".
 */
public class ApiInterfaceUtil {

    private static final ApiInterfaceUtil INSTANCE = new ApiInterfaceUtil();

    public static ApiInterfaceUtil getApiInterfaceImpl() {
        return INSTANCE;
    }

    /**
     * The value of the placeholder for the reference field: $(current_user) the user of the
     * current call; $(open_status) and $(closed_status) the status of that name. The value is the
     * referred record, as a bean of the field's entity (a StatusBean for a status). An unknown
     * placeholder fails with 4001 naming the field.
     */
    public Object getPlaceHolderReplaceValue(String placeholder, Field field, EntityOperation operation) throws Exception {
        Long id;
        // Matching is exact and case-sensitive, so "$(Closed_Status)" falls to the default; a null
        // placeholder throws a NullPointerException from the string switch.
        switch (placeholder) {
            case "$(current_user)": //NO I18N
                id = APIContext.getLoggedInUserId();
                break;
            case "$(open_status)": //NO I18N
                id = HdServiceDeskUtil.getInstance().getStatusID("Open"); //NO I18N
                break;
            case "$(closed_status)": //NO I18N
                id = HdServiceDeskUtil.getInstance().getStatusID("Closed"); //NO I18N
                break;
            default:
                throw new SDPAPIException(4001, field.getName());
        }
        Entity refEntity = field.getRefEntity();
        // The handler is cast to AbstractEntityHandler, so the referred entity's handler must be
        // one.
        EntityBeanObject partial = ((AbstractEntityHandler) refEntity.getHandlerInstance()).getPartialData(id);
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(refEntity);
        // When no partial data is found, the fresh, empty bean is still returned, never null.
        if (partial != null) {
            bean.merge(partial);
        }
        return bean;
    }

    /** The text of the resource key; the key itself when there is no such text. */
    public String getI18nMsg(String key) {
        return SDResourceBundle.getI18nMsg(key);
    }
}
