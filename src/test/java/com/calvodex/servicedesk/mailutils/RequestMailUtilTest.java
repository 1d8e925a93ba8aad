/*
 * Covers two parts of request mail handling against the test database. The first is how the e-mail
 * commands in a body fill a new request bean. The second is the reopen rule for replies to closed
 * requests under the TimePeriod setting, which is read from GlobalConfig and removed again after
 * the check.
 */
package com.calvodex.servicedesk.mailutils;

import static com.calvodex.servicedesk.server.TestServer.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.server.Database;

/** The e-mail commands of a mail body and the reopen rule of replies to closed requests. */
class RequestMailUtilTest {

    @BeforeAll
    static void open() throws Exception {
        Database.open();
    }

    @Test
    void commandsAreReadBetweenDelimiters() throws Exception {
        // An empty request bean is filled in place from the body, on behalf of user 3.
        WorkOrder bean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        // The body shows each parsing rule. A newline inside the subject is dropped, giving
        // Printerjam, while one in the description becomes <br>. An empty priority sets nothing,
        // and technicianemail fills technician.email_id. The Asset Tag key is stored lower-cased
        // under udf_fields. Category, whose closing @@ is missing, is ignored.
        RequestMailUtil.getInstance().getEntityBeanObjectForWorkOrder("Hello @@subject=Printer\njam@@ @@priority= @@ @@description=line one\nline two@@"
                + " @@technician=Technician@@ @@technicianemail=technician@helpdesk.local@@ @@Asset Tag=A-7@@ @@category=Hardware", bean, 3L);
        assertEquals("Printerjam", bean.getSubject());
        assertEquals("line one<br>line two", bean.getDescription());
        assertFalse(bean.has("priority"));
        assertEquals("technician@helpdesk.local", bean.getJSONObject("technician").getString("email_id"));
        assertEquals("A-7", bean.getJSONObject("udf_fields").getString("asset tag"));
        assertFalse(bean.has("category"));
    }

    /** A mail that names no request (parentId null) has no request to read: none is listed in its place. */
    @Test
    void noRequestIdIsNoRequest() throws Exception {
        assertNull(WorkOrderAPIUtil.getInstance().getWorkOrderBean(null));
    }

    /** Under TimePeriod a reply makes a new request once the request is closed for the configured days. */
    @Test
    void replyAfterTheReopenPeriodIsANewRequest() throws Exception {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        // Request 88001 was completed 5 days ago and 88002 one day ago, and both get status 4.
        // With ReopenAgingDays set to 3, 88001 is past the limit and a reply must make a new
        // request (false), while 88002 may be reopened (true).
        exec("INSERT INTO WorkOrder (WORKORDERID, TITLE, COMPLETEDTIME) VALUES (88001, 'Old', ?), (88002, 'Recent', ?)",
                System.currentTimeMillis() - 5 * day, System.currentTimeMillis() - day);
        exec("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (88001, 4), (88002, 4)");
        exec("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('RequesterFeatures', 'ReopenClosedRequest', 'TimePeriod'),"
                + " ('RequesterFeatures', 'ReopenAgingDays', '3')");
        try {
            assertFalse(RequestMailUtil.getInstance().checkRequestReopenOption(true, 88001L, null));
            assertTrue(RequestMailUtil.getInstance().checkRequestReopenOption(true, 88002L, null));
        } finally {
            exec("DELETE FROM GlobalConfig WHERE CATEGORY = 'RequesterFeatures' AND PARAMETER IN ('ReopenClosedRequest', 'ReopenAgingDays')");
        }
    }
}
