/*
 * Helpers for project lists and records: addSecondLevelSort makes list order stable by appending
 * the entity's identifier as the last sort key, and addFromTemplate fills a record from a stored
 * template's JSON without overwriting what the caller gave. Both act on objects passed in and keep
 * no state of their own.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

public class ProjectUtil {

    private static final ProjectUtil INSTANCE = new ProjectUtil();

    public static ProjectUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Orders records that tie on the query's sort columns by their id, unless the query already
     * sorts on the id.
     */
    public void addSecondLevelSort(Entity entity, SelectQuery query) {
        Field id = EntityFields.getIdentifierField(entity);
        Column idColumn = Column.getColumn(id.getTableName(), id.getColumnName());
        // Columns are compared by equality, so any existing sort on the identifier column counts
        // as present, whatever its direction, and nothing is added.
        for (SortColumn sort : query.getSortColumns()) {
            if (idColumn.equals(sort.getColumn())) {
                return;
            }
        }
        // Appended after the existing sort columns, so it only decides among rows that tie on all
        // of them.
        query.addSortColumn(new SortColumn(idColumn, true));
    }

    /**
     * Fills the record from the template of the template entity (a TemplateDefinition row): each
     * value of the template's TEMPLATEJSON the caller did not give. An unknown template fails
     * with 4001 naming the template.
     */
    public void addFromTemplate(EntityBeanObject bean, Long templateId, String templateEntity, APIRequest apiRequest) throws Exception {
        Row template = DataAccessUtil.getInstance().get("TemplateDefinition", new Criteria(Column.getColumn("TemplateDefinition", "TEMPLATE_ID"), templateId, 0)) //NO I18N
                .getRow("TemplateDefinition"); //NO I18N
        if (template == null) {
            throw new SDPAPIException(4001, "template"); //NO I18N
        }
        // A null TEMPLATEJSON is read as an empty object, so such a template fills nothing.
        JSONObject values = new JSONObject(template.get("TEMPLATEJSON") == null ? "{}" : (String) template.get("TEMPLATEJSON")); //NO I18N
        for (String key : values.keySet()) {
            // Caller values win: with a template holding title and priority and a caller giving
            // title, only priority is copied, replacing whatever the bean held under that key.
            if (!bean.isUserGivenField(key)) {
                bean.put(key, values.get(key));
            }
        }
    }
}
