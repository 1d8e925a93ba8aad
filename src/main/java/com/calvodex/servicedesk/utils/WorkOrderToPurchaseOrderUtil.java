/*
 * Reads the purchase-order and purchase-request links of one request and summarises them. Both
 * public methods fetch their table's rows for the request through the shared links helper. They
 * treat a STATUS of "Closed", in any letter case, as closed and anything else, null included, as
 * open. Orders come back as a map together with an all-closed flag, while requests come back only
 * as a count.
 */
package com.calvodex.servicedesk.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The purchase orders and purchase requests raised for a request (WorkOrderToPurchaseOrder,
 * WorkOrderToPurchaseRequest).
 */
public class WorkOrderToPurchaseOrderUtil {

    private static final WorkOrderToPurchaseOrderUtil INSTANCE = new WorkOrderToPurchaseOrderUtil();

    public static WorkOrderToPurchaseOrderUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The request's purchase orders, id to status, and under "purchaseStatus" whether every one
     * of them is closed. The flag names whether only open orders are wanted.
     */
    public Map getAssociatedPOs(Long workOrderId, boolean openOnly) throws DataAccessException {
        // A LinkedHashMap keeps the orders in the order the rows were read, with the
        // purchaseStatus entry always last.
        Map orders = new LinkedHashMap();
        // The flag starts true, so a request with no orders reports purchaseStatus true and an
        // otherwise empty map.
        boolean allClosed = true;
        for (Iterator it = links("WorkOrderToPurchaseOrder", workOrderId); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            boolean closed = "Closed".equalsIgnoreCase((String) row.get("STATUS")); //NO I18N
            // The flag covers every order, including those that openOnly leaves out. Example: one
            // Open and one Closed order with openOnly true give a map holding the Open order plus
            // purchaseStatus false.
            allClosed &= closed;
            if (!openOnly || !closed) {
                orders.put(row.get("PURCHASEORDERID"), row.get("STATUS")); //NO I18N
            }
        }
        // The flag shares the map with the order ids, so callers that walk the entries as orders
        // must skip this key.
        orders.put("purchaseStatus", allClosed); //NO I18N
        return orders;
    }

    /** The number of the request's purchase requests (only the open ones with the flag). */
    public int getAssociatedPRCount(Long workOrderId, boolean openOnly) throws DataAccessException {
        int count = 0;
        for (Iterator it = links("WorkOrderToPurchaseRequest", workOrderId); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            // A null STATUS counts as open, because equalsIgnoreCase(null) is false.
            if (!openOnly || !"Closed".equalsIgnoreCase((String) row.get("STATUS"))) { //NO I18N
                count++;
            }
        }
        return count;
    }

    /**
     * Fetches every row of the link table whose WORKORDERID is the request's id. The table must
     * have a WORKORDERID column.
     */
    private static Iterator links(String table, Long workOrderId) throws DataAccessException {
        return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "WORKORDERID"), workOrderId, 0)).getRows(table); //NO I18N
    }
}
