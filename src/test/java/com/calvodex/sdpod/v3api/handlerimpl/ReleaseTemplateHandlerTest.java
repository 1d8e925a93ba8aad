/*
 * Adds, gets and lists release templates by calling the API in-process on the opened database, as
 * user 1. The template helper builds a general layout and a layout for the close stage, and the
 * call helper wraps it and returns the result JSON. Tests that change module status or the
 * APIContext request undo the change in finally blocks. The last test reads a stored template
 * through ReleaseAdminUtil and checks which fields of a release lie outside it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/** Release templates through the API: stages of the layouts, module scoping, system log, the template checks of a release's fields. */
class ReleaseTemplateHandlerTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    private static JSONObject call(EntityOperation op, Long id, JSONObject template) throws Exception {
        JSONObject input = template == null ? null : new JSONObject().put("release_template", template);
        // The entity name, id, operation and wrapped input go to invokeAPICall, and the result is
        // built from the request's er.
        APIRequest request = SDPAPIUtil.invokeAPICall("release_template", id, op, input, null, true, 1L);
        return request.er.getResultJSON(op);
    }

    private static JSONObject template(String name) {
        JSONArray fields = new JSONArray().put(new JSONObject().put("name", "title")).put(new JSONObject().put("name", "assets"));
        // close_details is mandatory only in the close stage layout.
        JSONArray closeFields = new JSONArray().put(new JSONObject().put("name", "close_details").put("mandatory", true));
        JSONArray layouts = new JSONArray()
                .put(new JSONObject().put("name", "general").put("sections", new JSONArray().put(new JSONObject().put("fields", fields))))
                .put(new JSONObject().put("stage", new JSONObject().put("internal_name", "close"))
                        .put("sections", new JSONArray().put(new JSONObject().put("fields", closeFields))));
        // The release holds default values, including an empty assets list that disappears later
        // once the module is off.
        return new JSONObject().put("name", name).put("layouts", layouts).put("release", new JSONObject().put("title", "Monthly").put("assets", new JSONArray()));
    }

    @Test
    void layoutsKeepTheirStageAndLoseFieldsOfDisabledModules() throws Exception {
        JSONObject added = call(EntityOperation.ADD, null, template("Monthly release")).getJSONObject("release_template");
        JSONObject stage = added.getJSONArray("layouts").getJSONObject(1).getJSONObject("stage");
        // Only the stage's internal name was sent; the stored layout comes back with its display
        // name and id.
        assertEquals("Close", stage.getString("name"));
        assertEquals(9L, stage.getLong("id"));
        Criteria logged = new Criteria(Column.getColumn("SystemLog", "SOURCE"), "Release Template", 0)
                .and(new Criteria(Column.getColumn("SystemLog", "MESSAGE"), "*Monthly release*", 2));
        // Adding the template writes exactly one system log entry.
        assertEquals(1, DataAccess.get("SystemLog", logged).size("SystemLog"));

        // This row turns the Assets module off. The finally block deletes every ModuleStatus row
        // again.
        TestServer.add(row("GlobalConfig", "CATEGORY", "ModuleStatus", "PARAMETER", "Assets", "PARAMVALUE", "false"));
        try {
            JSONObject scoped = call(EntityOperation.GET, added.getLong("id"), null).getJSONObject("release_template");
            // With Assets off, the general section keeps only title, so its 2 fields drop to 1.
            assertEquals(1, scoped.getJSONArray("layouts").getJSONObject(0).getJSONArray("sections").getJSONObject(0).getJSONArray("fields").length());
            assertFalse(scoped.getJSONObject("release").has("assets"));
            JSONObject listed = SDPAPIUtil.invokeListAPICall("release_template",
                    new JSONObject().put("search_criteria", new JSONObject().put("field", "id").put("condition", "is").put("value", added.getLong("id"))), null, 1L, true, false).er.getResultJSON(EntityOperation.GET)
                    .getJSONArray("release_templates").getJSONObject(0);
            // Listing the template applies the same module scoping as getting it by id.
            assertEquals(scoped.getJSONArray("layouts").toString(), listed.getJSONArray("layouts").toString());
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ModuleStatus", 0));
        }
    }

    @Test
    void unknownStageIsRefused() throws Exception {
        JSONObject template = template("Broken");
        template.getJSONArray("layouts").getJSONObject(1).put("stage", new JSONObject().put("internal_name", "nowhere"));
        JSONObject message = call(EntityOperation.ADD, null, template).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        // An unknown internal stage name is refused with 4001 on the layouts field.
        assertEquals(4001, message.getInt("status_code"));
        assertEquals("layouts", message.getString("field"));
    }

    @Test
    void fieldsOutsideTheTemplateAreReported() throws Exception {
        JSONObject template = call(EntityOperation.ADD, null, template("Checked release")).getJSONObject("release_template");
        APIRequest apiRequest = new APIRequest(null, true);
        apiRequest.entity = Entity.getByName("release");
        apiRequest.operation = EntityOperation.ADD;
        // getTemplatePropertiesAsMap and getFieldsNotInTemplate read the current API request from
        // APIContext, so it is set first and cleared in finally.
        APIContext.setAPIRequest(apiRequest);
        try {
            HashMap properties = ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(template.getLong("id"));
            // Layouts are keyed by name, or by stage internal name when they have a stage.
            assertEquals(Set.of("general", "close"), ((Map) properties.get(ReleaseAdminUtil.LAYOUT_WISE_FIELDS_MAP)).keySet());
            assertEquals(Set.of("close_details"), ((Map) properties.get(ReleaseAdminUtil.LAYOUT_WISE_MANDATORY_FIELDS_MAP)).get("close"));

            JSONArray roles = new JSONArray().put(new JSONObject().put("role", new JSONObject().put("id", 4)).put("users", new JSONArray().put(new JSONObject().put("id", 2))));
            EntityBeanObject release = new EntityBeanObject(Entity.getByName("release"), new JSONObject()
                    .put("title", "Q3").put("priority", new JSONObject().put("id", 1)).put("template", new JSONObject().put("id", 5)).put("roles", roles));
            // priority is in no layout, and role 4 is reported as "roles.4". title and template
            // are not reported.
            assertEquals(Set.of("priority", "roles.4"), ReleaseAdminUtil.getInstance().getFieldsNotInTemplate(release, properties, apiRequest));
        } finally {
            APIContext.setAPIRequest(null);
        }
    }
}
