/*
 * After an API add of a widget, updates its Widget row so the owner is the calling user and the
 * creation time is now, replacing whatever the add stored; updates and deletes are left alone.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;

/**
 * Marks a widget added through the API as built by the user of the call, now.
 */
public class WidgetListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // This runs after the write because the row must already exist for the update to match it.
        if (event.getType() == EventType.ADD) {
            UpdateQuery uq = new UpdateQueryImpl("Widget"); //NO I18N
            uq.setCriteria(new Criteria(Column.getColumn("Widget", "WIDGETID"), event.new_beanobj.getId(), 0)); //NO I18N
            uq.setUpdateColumn("OWNERID", APIContext.getLoggedInUserId()); //NO I18N
            // The time is in milliseconds since the epoch.
            uq.setUpdateColumn("CREATEDTIME", System.currentTimeMillis()); //NO I18N
            DataAccessUtil.getInstance().update(uq);
        }
    }
}
