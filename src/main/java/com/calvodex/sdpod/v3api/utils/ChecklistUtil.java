/*
 * Reads the RequestTemplate_Checklist rows that match a template id and returns each one as an id
 * and name pair, through one shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The checklists of request templates (RequestTemplate_Checklist rows), which a request made from
 * the template takes.
 */
public class ChecklistUtil {

    private static final ChecklistUtil INSTANCE = new ChecklistUtil();

    public static ChecklistUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The template's checklists as [{"id", "name"}] in id order.
     *
     * @param withItems not used: a checklist here has no items
     */
    public JSONArray getTemplateChecklists(Long templateId, Boolean withItems) throws Exception {
        JSONArray checklists = new JSONArray();
        // Comparator 0 is equality, so only rows whose TEMPLATEID equals templateId are fetched.
        DataObject dobj = DataAccessUtil.getInstance().get("RequestTemplate_Checklist", new Criteria(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"), templateId, 0)); //NO I18N
        // An empty data object is given an empty iterator instead of being asked for rows, so a
        // template with no checklists returns an empty array, not null.
        for (Iterator it = dobj.isEmpty() ? new JSONArray().iterator() : dobj.getRows("RequestTemplate_Checklist"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            checklists.put(new JSONObject().put("id", row.get("CHECKLISTID")).put("name", row.get("NAME"))); //NO I18N
        }
        return checklists;
    }
}
