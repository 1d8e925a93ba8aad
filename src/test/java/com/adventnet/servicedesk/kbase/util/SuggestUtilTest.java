/*
 * Drives the auto-suggest endpoint of a running test server as different users and checks its JSON
 * answers. It covers which solutions each user is offered, a per-month counter of requests given
 * up after a suggestion, and the solution links placed into acknowledgment mail. The helper
 * suggest cuts each response down to its attributes object. solutionCount reads the counter row
 * for the current year and month straight from the database, so a test can compare the value
 * before and after a call.
 */
package com.adventnet.servicedesk.kbase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.TestServer;

/** Suggestions while a request is written (/AutoSuggest.do) and in its acknowledgment mail. */
@ExtendWith(TestServer.class)
class SuggestUtilTest {

    private static JSONObject suggest(String user, String query) throws Exception {
        return TestServer.get(user, "/AutoSuggest.do?" + query).getJSONObject("attributes");
    }

    private static long solutionCount() throws Exception {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so one is added to match the stored month. For example,
        // in the third month get returns 2 and the lookup uses 3.
        Row row = DataAccess.get("AutoSuggestInfo", new Criteria(Column.getColumn("AutoSuggestInfo", "YEAR"), now.get(Calendar.YEAR), 0)
                .and(new Criteria(Column.getColumn("AutoSuggestInfo", "MONTH"), now.get(Calendar.MONTH) + 1, 0))).getRow("AutoSuggestInfo");
        // If this month has no row yet, the count is zero, so the first recorded cancel still
        // gives before + 1.
        return row == null ? 0 : row.getLong("SOLUTION_COUNT");
    }

    @Test
    void suggestsOnlyTheSolutionsTheUserMaySee() throws Exception {
        JSONObject forRequester = suggest("requester", "operation=suggest&searchString=jammed+printer");
        assertEquals("Clearing a printer jam", forRequester.getJSONObject("solutions").getJSONObject("key1").getString("title"));
        // The same search returns nothing for the requester (no solutions key at all) but returns
        // key2 for the technician. Filtering therefore depends on the user, not on the search
        // text.
        assertFalse(suggest("requester", "operation=suggest&searchString=router+reset").has("solutions"));
        assertTrue(suggest("technician", "operation=suggest&searchString=router+reset").getJSONObject("solutions").has("key2"));
    }

    @Test
    void countsRequestsGivenUpThanksToASuggestionPerMonth() throws Exception {
        long before = solutionCount();
        // Only a cancel naming module=Solution is recorded and adds one to this month's counter.
        // Without the module, the endpoint answers recorded=false and the count is left alone.
        assertTrue(suggest("requester", "operation=cancelRequest&module=Solution").getBoolean("recorded"));
        assertEquals(before + 1, solutionCount());
        assertFalse(suggest("requester", "operation=cancelRequest").getBoolean("recorded"));
    }

    @Test
    void acknowledgmentMailOfARequesterLinksTheMatchingSolutions() throws Exception {
        String content = suggest("technician", "operation=ackMailSuggestions&woID=1").getString("content");
        assertTrue(content.startsWith("These may answer your request:"));
        assertTrue(content.contains("/ui/solutions?mode=detail&entity_id=1&PORTALID=1"), content);
        // The mail text comes from the AutoSuggestToken setting, with the placeholder replaced by
        // the links. Cutting the setting down to the bare placeholder checks that the links still
        // appear without the heading.
        TestServer.exec("UPDATE GlobalConfig SET PARAMVALUE = '$AutoSuggestContent' WHERE CATEGORY = 'ShowSuggestionsToRequesters' AND PARAMETER = 'AutoSuggestToken'");
        try {
            assertTrue(suggest("technician", "operation=ackMailSuggestions&woID=1").getString("content").contains("entity_id=1&PORTALID=1"));
        } finally {
            // The finally block restores the heading, a newline from CHAR(10) and the placeholder,
            // which the first assertions of this test expect. A failure in the middle therefore
            // cannot leave later runs with a changed setting.
            TestServer.exec("UPDATE GlobalConfig SET PARAMVALUE = 'These may answer your request:' || CHAR(10) || '$AutoSuggestContent' WHERE CATEGORY = 'ShowSuggestionsToRequesters' AND PARAMETER = 'AutoSuggestToken'");
        }
    }
}
