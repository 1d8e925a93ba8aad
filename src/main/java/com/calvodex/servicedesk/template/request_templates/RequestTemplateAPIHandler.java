/*
 * Fetches a request template's RequestTemplate_List row by TEMPLATEID, through one shared
 * instance.
 */
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The request templates (RequestTemplate_List rows).
 */
public class RequestTemplateAPIHandler {

    private static final RequestTemplateAPIHandler INSTANCE = new RequestTemplateAPIHandler();

    public static RequestTemplateAPIHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The template's RequestTemplate_List row (empty for an unknown template).
     */
    public DataObject getReqTemplateDO(Long templateId) throws DataAccessException {
        // Queries on each call and returns the whole DataObject rather than a row, so callers take
        // the row from it and check for emptiness themselves.
        return DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0)); //NO I18N
    }
}
