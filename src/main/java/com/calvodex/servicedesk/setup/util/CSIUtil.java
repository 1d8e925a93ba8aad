package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.json.JSONObject;

/**
 * Lookups along the category, subcategory and item levels.
 */
public class CSIUtil {

    private static final CSIUtil INSTANCE = new CSIUtil();

    private CSIUtil() {
    }

    public static CSIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The subcategory of an item as {id, name}, or null when the item or its subcategory is not
     * found.
     */
    public JSONObject getSubCategoryForItem(Long itemId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ItemDefinition")); //NO I18N
        sq.addJoin(new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, 2)); //NO I18N
        sq.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME")); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), itemId, 0)); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        if (!dobj.containsTable("SubCategoryDefinition")) { //NO I18N
            return null;
        }
        Row row = dobj.getFirstRow("SubCategoryDefinition"); //NO I18N
        return new JSONObject().put("id", row.get("SUBCATEGORYID")).put("name", row.get("NAME")); //NO I18N
    }

    /**
     * The category of a subcategory as {id, name}, or null when the subcategory or its category
     * is not found.
     */
    public JSONObject getCategoryForSubCategory(Long subCategoryId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SubCategoryDefinition")); //NO I18N
        sq.addJoin(new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2)); //NO I18N
        sq.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME")); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryId, 0)); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        if (!dobj.containsTable("CategoryDefinition")) { //NO I18N
            return null;
        }
        Row row = dobj.getFirstRow("CategoryDefinition"); //NO I18N
        return new JSONObject().put("id", row.get("CATEGORYID")).put("name", row.get("CATEGORYNAME")); //NO I18N
    }
}
