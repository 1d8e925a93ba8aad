/*
 * Exercises ZIAModuleMapper end to end. It adds a prediction index for request 1, reads the entity
 * back by module and ZID, and finds the mapper record by entity. It then checks that the
 * prediction details query returns the mapper row once a details row exists. The test opens the
 * database itself because the class has no setup method.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ZIAModuleMapperTest {

    @Test
    void predictionIndexedForARecordAndFoundAgain() throws Exception {
        Database.open();
        ZIAModuleMapper mapper = ZIAModuleMapper.getInstance();
        assertEquals("ZIA_MAPPER_PO", mapper.getModuleMapperTable("PurchaseOrder"));
        assertEquals("ZIA_ApprovalPrediction", mapper.getPredictionDetailsTable("approvalprediction"));

        // addPredictionIndex returns the new ZID. Lookups go through the module id, and a module
        // the record was not indexed under yields -1 rather than an exception.
        long zid = mapper.addPredictionIndex("approvalprediction", "request", 1L);
        assertEquals(1L, mapper.getEntityId(mapper.getModuleIdForModule("request"), zid));
        assertEquals(-1L, mapper.getEntityId(mapper.getModuleIdForModule("change"), zid));
        assertEquals(zid, mapper.getMapperRecordWithEntity("request", 1L).next().getLong("ZID"));

        // The details row is added before the query runs, and the query's result also carries the
        // request mapper table read below.
        TestServer.add(row("ZIA_ApprovalPrediction", "ZID", zid, "PREDICTION", "approve"));
        DataObject details = DataAccessUtil.getInstance().get(mapper.getPredictionDetailsQuery("approvalprediction", "request"));
        assertEquals(1L, details.getValue("ZIA_MAPPER_WORKORDER", "ENTITY_ID", new Criteria(Column.getColumn("ZIA_MAPPER_WORKORDER", "ZID"), zid, 0)));
        assertTrue(Arrays.asList(mapper.getZapIdsForEntity("request", 1L)).contains(zid));
        // A module with no mapper entries for the entity gives an empty array, not null.
        assertEquals(0, mapper.getZapIdsForEntity("PurchaseRequest", 1L).length);
    }
}
