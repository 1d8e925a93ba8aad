/*
 * Hooks into the table view's query building: it takes the query that TableRetrieverAction
 * prepared and merges the change site and group restriction into its criteria before returning it.
 */
package com.adventnet.servicedesk.change.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The controller of the change list (view ChangeList): the view's query, narrowed to the changes
 * the user may see in his sites (ChangeManagementUtil.getSiteAndGroupRestrictionCriteriaForChange).
 */
public class ChangeListViewController extends TableRetrieverAction {

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        SelectQuery query = super.fetchAndCacheSelectQuery(viewCtx);
        // The view's own criteria is kept and merged with the restriction through
        // SDPAPIUtil.mergeCriteria.
        query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2"))); //NO I18N
        return query;
    }
}
