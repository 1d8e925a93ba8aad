/*
 * Runs RequestTemplateCacheUtil against the test database, which is opened once for the whole
 * class. The tests check three things: that the cached template list picks up a newly added
 * inactive template, that the per-user template JSON and UDF details come out right, and the order
 * of the SLAs linked to a service template. The two names helpers reduce a DataObject or the JSON
 * to a list of template names, so the assertions compare names only. Rows added here are never
 * removed, so later tests in the same run still see them.
 */
package com.calvodex.servicedesk.utils;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

class RequestTemplateCacheUtilTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    /**
     * Reads TEMPLATENAME from every RequestTemplate_List row in iteration order; rows of other
     * tables in the DataObject are skipped.
     */
    private static List<Object> names(DataObject templates) throws Exception {
        List<Object> names = new ArrayList<>();
        for (Iterator it = templates.getRows("RequestTemplate_List"); it.hasNext();) {
            names.add(((Row) it.next()).get("TEMPLATENAME"));
        }
        return names;
    }

    /**
     * A missing "templates" array gives null from optJSONArray, and the loop guard turns that into
     * an empty list instead of an exception.
     */
    private static List<Object> names(JSONObject templatesJSON) {
        List<Object> names = new ArrayList<>();
        JSONArray templates = templatesJSON.optJSONArray("templates");
        for (int i = 0; templates != null && i < templates.length(); i++) {
            names.add(templates.getJSONObject(i).get("name"));
        }
        return names;
    }

    @Test
    void cachedTemplatesFollowTheirTable() throws Exception {
        RequestTemplateCacheUtil util = RequestTemplateCacheUtil.getInstance();
        // Checking absence before the add shows that the later false-flag read leaves the inactive
        // template out, rather than never having had it.
        assertFalse(names(util.getAllTemplatesDOFromCache(false)).contains("RTC inactive"));
        TestServer.add(row("RequestTemplate_List", "TEMPLATENAME", "RTC inactive", "STATUS", "INACTIVE"));
        assertFalse(names(util.getAllTemplatesDOFromCache(false)).contains("RTC inactive"));
        // The row is visible straight after the add with no explicit refresh, so the cache follows
        // the table.
        assertTrue(names(util.getAllTemplatesDOFromCache(true)).contains("RTC inactive"));
    }

    @Test
    void usersGetTheTemplatesTheirRolesAndTypeAllow() throws Exception {
        RequestTemplateCacheUtil util = RequestTemplateCacheUtil.getInstance();
        // containsAll lets the user have further templates without failing.
        assertTrue(names(util.getUserTemplatesJSON(2L)).containsAll(List.of("Default Request", "Report a printer problem", "Server outage")));
        // length() counts the JSON object's keys, so 0 means an empty object, not just an empty
        // templates array.
        assertEquals(0, util.getUserTemplatesJSON(3L).length());
        AuthUtil.setUserCredential(AuthUtil.getCredential("administrator", "administrator"));
        try {
            // Holding the administrator credential on the thread does not change what user 3 gets.
            assertEquals(0, util.getUserTemplatesJSON(3L).length());
        } finally {
            // Flushed in finally so the credential does not stay on this thread for tests that run
            // after it.
            AuthUtil.flushCredentials();
        }
        assertEquals("UDF_CHAR1", util.getUDFDetails(1L).get("column_name"));
        // An unknown UDF id gives an empty object rather than null or an exception.
        assertEquals(0, util.getUDFDetails(999L).length());
    }

    @Test
    void serviceTemplateSLAsComeLongestFirst() throws Exception {
        TestServer.add(row("SC_TemplateSLAAssociation", "TEMPLATE", 2L, "SLA", 1L), row("SC_TemplateSLAAssociation", "TEMPLATE", 2L, "SLA", 3L));
        List<Object> slas = new ArrayList<>();
        for (Iterator it = RequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociations().getRows("SLADefinition"); it.hasNext();) {
            slas.add(((Row) it.next()).get("SLANAME"));
        }
        // Comparing whole lists fixes the order of the SLADefinition rows, not only which rows are
        // present.
        assertEquals(List.of("Normal SLA", "High SLA"), slas);
    }
}
