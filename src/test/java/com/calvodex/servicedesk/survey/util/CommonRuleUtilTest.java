/*
 * Tests CommonRuleUtil, which turns survey rule JSON into a saved select query over WorkOrder and
 * reads it back as rule JSON. The first test saves four rules, including one with an unknown field
 * that is dropped, and reads back the other three with their conditions and the site resolved to
 * its name. The second test runs a saved query against a real request. It shows that the email
 * condition is joined to the condition before it with and, rather than replacing it.
 */
package com.calvodex.servicedesk.survey.util;

import static com.calvodex.servicedesk.server.TestServer.exec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CommonRuleUtilTest {

    @Test
    void ruleCriteriaSavedAsAQueryAndReadBackWithNames() throws Exception {
        // Opened here because the class has no setup method; the second test gets it opened
        // through TestServer.exec.
        Database.open();
        // Values can be objects with ids or plain strings, and a rule can carry its own logical
        // operator.
        JSONArray rules = new JSONArray()
                .put(new JSONObject().put("field", "priority").put("condition", "is")
                        .put("values", new JSONArray().put(new JSONObject().put("id", "2")).put(new JSONObject().put("id", "3"))))
                .put(new JSONObject().put("field", "site").put("condition", "is not").put("values", new JSONArray().put("1")).put("logical_operator", "and"))
                .put(new JSONObject().put("field", "email_id").put("condition", "ends with").put("values", new JSONArray().put("@acme.com")))
                .put(new JSONObject().put("field", "unknown").put("condition", "is").put("values", new JSONArray().put("1")));
        // The rule with the unknown field is part of the input so the test can show it is dropped:
        // three rules come back, not four.
        DataObject commonDO = CommonRuleUtil.getInstance().saveCommonRuleSelectQuery(rules, "survey", DataAccessUtil.getInstance().constructDataObject());
        DataAccessUtil.getInstance().add(commonDO);
        Long queryId = (Long) commonDO.getFirstValue("CommonRule_SelectQuery", "QUERYID");
        // The first table of the saved query is WorkOrder, the table the rules filter.
        assertEquals("WorkOrder", QueryUtil.getSelectQuery(queryId).getTableList().get(0).getTableName());

        JSONArray read = CommonRuleUtil.getInstance().getCommonRuleJSON("survey", commonDO);
        assertEquals(3, read.length(), read.toString());
        JSONObject priority = read.getJSONObject(0);
        assertEquals("is", priority.getString("condition"));
        assertEquals(2, priority.getJSONArray("values").length());
        assertEquals("site", read.getJSONObject(1).getString("field"));
        assertEquals("is not", read.getJSONObject(1).getString("condition"));
        // Site value "1" is read back as an object carrying the site's name.
        assertEquals("Default Site", read.getJSONObject(1).getJSONArray("values").getJSONObject(0).getString("name"));
        JSONObject email = read.getJSONObject(2);
        assertEquals("email_id", email.getString("field"));
        assertEquals("ends with", email.getString("condition"));
        assertEquals("@acme.com", email.getJSONArray("values").getString(0));
    }

    @Test
    void emailConditionKeepsTheConditionBeforeIt() throws Exception {
        // Request 900901 is set to priority 3, while the rules ask for priority 2 and the
        // requester's email. Joined with and, the two rules can match no row.
        long id = TestServer.request(900901, 1, null);
        exec("INSERT INTO WorkOrderToDescription (WORKORDERID, FULLDESCRIPTION) VALUES (?, 'Printer jam')", id);
        exec("UPDATE WorkOrderStates SET PRIORITYID = 3 WHERE WORKORDERID = ?", id);
        // Requester 3 gets this email, so the email rule alone would match the request.
        exec("INSERT INTO RequesterEMailIDs (USERID, EMAILID) VALUES (3, 'requester.home@acme.com')");
        try {
            JSONArray rules = new JSONArray()
                    .put(new JSONObject().put("field", "priority").put("condition", "is").put("values", new JSONArray().put(new JSONObject().put("id", "2"))))
                    .put(new JSONObject().put("field", "email_id").put("condition", "is").put("values", new JSONArray().put("requester.home@acme.com")));
            DataObject commonDO = CommonRuleUtil.getInstance().saveCommonRuleSelectQuery(rules, "survey", DataAccessUtil.getInstance().constructDataObject());
            SelectQuery sq = QueryUtil.getSelectQuery((Long) commonDO.getFirstValue("CommonRule_SelectQuery", "QUERYID"));
            // Narrowing to the new request keeps other data from affecting the result.
            sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0)));
            // No WorkOrder row comes back, so the priority condition still applies. Had the email
            // condition replaced it, the request would match.
            assertFalse(DataAccessUtil.getInstance().get(sq).containsTable("WorkOrder"));
            // The operator read back for the email rule is and, although the input gave it none.
            assertEquals("and", CommonRuleUtil.getInstance().getCommonRuleJSON("survey", commonDO).getJSONObject(1).getString("logical_operator"));
        } finally {
            // Removes the email and request rows added above.
            exec("DELETE FROM RequesterEMailIDs WHERE EMAILID = 'requester.home@acme.com'");
            exec("DELETE FROM WorkOrder WHERE WORKORDERID = ?", id);
        }
    }
}
