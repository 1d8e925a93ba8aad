package com.calvodex.servicedesk.release.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.ReleaseTemplateHandlerTest;
import com.calvodex.servicedesk.server.Database;

/** Release stages, statuses, closure rules and the template checks of a release's fields. */
class ReleaseAdminUtilTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    @AfterEach
    void clearContext() {
        APIContext.setAPIRequest(null);
    }

    @Test
    void stagesStatusesAndClosureRules() throws Exception {
        ReleaseAdminUtil util = ReleaseAdminUtil.getInstance();
        assertEquals("{1=Submission, 2=Planning, 3=Implementation, 4=Testing, 5=UAT, 6=Deployment, 7=Training, 8=Review, 9=Close}", util.getAllStageIDWithName().toString());
        assertEquals(7L, util.getStatusId(9, "failed"));
        // Not an internal name: found through the list of the stage's statuses, by display name.
        assertEquals(4L, util.getStatusId(2, "In Progress"));
        assertEquals(1L, util.getDefaultStatus().getLong("id"));
        assertEquals(List.of(7L, 8L), util.getAllRejectedStatuses(9L));
        assertEquals(Map.of("close", List.of("CLOSE_DETAILS")), util.getStageWiseClosureMandateFields());
    }

    @Test
    void fieldsOutsideTheTemplateAreReported() throws Exception {
        JSONObject template = ReleaseTemplateHandlerTest.call(EntityOperation.ADD, null, ReleaseTemplateHandlerTest.template("Checked release")).getJSONObject("release_template");
        APIRequest apiRequest = new APIRequest(null, true);
        apiRequest.entity = Entity.getByName("release");
        apiRequest.operation = EntityOperation.ADD;
        APIContext.setAPIRequest(apiRequest);
        HashMap properties = ReleaseAdminUtil.getInstance().getTemplatePropertiesAsMap(template.getLong("id"));
        assertEquals(Set.of("general", "close"), ((Map) properties.get(ReleaseAdminUtil.LAYOUT_WISE_FIELDS_MAP)).keySet());
        assertEquals(Set.of("close_details"), ((Map) properties.get(ReleaseAdminUtil.LAYOUT_WISE_MANDATORY_FIELDS_MAP)).get("close"));

        JSONArray roles = new JSONArray().put(new JSONObject().put("role", new JSONObject().put("id", 4)).put("users", new JSONArray().put(new JSONObject().put("id", 2))));
        EntityBeanObject release = new EntityBeanObject(Entity.getByName("release"), new JSONObject()
                .put("title", "Q3").put("priority", new JSONObject().put("id", 1)).put("template", new JSONObject().put("id", 5)).put("roles", roles));
        assertEquals(Set.of("priority", "roles.4"), ReleaseAdminUtil.getInstance().getFieldsNotInTemplate(release, properties, apiRequest));
    }
}
