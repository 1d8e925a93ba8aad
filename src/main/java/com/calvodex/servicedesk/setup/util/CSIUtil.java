/*
 * Finds the parent of a record one level up the category tree, from item to subcategory or from
 * subcategory to category. getParent builds one joined query per call, and both public lookups
 * return the same {id, name} shape.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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
        // The item row and the subcategory row share the SUBCATEGORYID column; the subcategory's
        // name is in NAME.
        return getParent("ItemDefinition", "ITEMID", itemId, "SubCategoryDefinition", "SUBCATEGORYID", "NAME"); //NO I18N
    }

    /**
     * The category of a subcategory as {id, name}, or null when the subcategory or its category
     * is not found.
     */
    public JSONObject getCategoryForSubCategory(Long subCategoryId) throws Exception {
        // The category's name column is CATEGORYNAME, unlike the subcategory's NAME.
        return getParent("SubCategoryDefinition", "SUBCATEGORYID", subCategoryId, "CategoryDefinition", "CATEGORYID", "CATEGORYNAME"); //NO I18N
    }

    /**
     * The row of the parent table that the row of the id refers to (by the parent's id column),
     * as {id, name}, or null when either is not found.
     */
    private JSONObject getParent(String table, String idColumn, Long id, String parentTable, String parentIdColumn, String nameColumn) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        // The join pairs the two tables on the parent id column, which has the same name in both.
        sq.addJoin(new Join(table, parentTable, new String[]{parentIdColumn}, new String[]{parentIdColumn}, 2));
        sq.addSelectColumn(Column.getColumn(table, idColumn));
        sq.addSelectColumn(Column.getColumn(parentTable, parentIdColumn));
        sq.addSelectColumn(Column.getColumn(parentTable, nameColumn));
        sq.setCriteria(new Criteria(Column.getColumn(table, idColumn), id, 0));
        // When the query yields no parent row, getRow gives null, and so does the method.
        Row row = DataAccessUtil.getInstance().get(sq).getRow(parentTable);
        // For an item under subcategory 12 named "Laptops", the result is
        // {"id":12,"name":"Laptops"}.
        return row == null ? null : new JSONObject().put("id", row.get(parentIdColumn)).put("name", row.get(nameColumn)); //NO I18N
    }
}
