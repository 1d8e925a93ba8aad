package com.adventnet.servicedesk.tasks;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The template tasks of a request template (seed template 2) put on request 1. */
class TemplateTaskReqUtilsTest {

    @BeforeAll
    static void open() throws Exception {
        Database.open();
    }

    private static Row templateTask(long request, long templateTaskId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), request, 0)
                .and(new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), templateTaskId, 0));
        return DataAccess.get("WO_Template_Tasks", crit).getRow("WO_Template_Tasks");
    }

    @Test
    void tasksOfTheTemplateAreCreatedStartedWithTheirDependencyThenDeselectedOnesDeleted() throws Exception {
        DataObject template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), 2L, 0));
        Row row = template.getRow("RequestTemplate_List");
        row.set("TRIGGERTASKONCREATE", Boolean.TRUE);
        template.updateRow(row);
        DataAccess.update(template);
        try {
            createThenDeselect();
        } finally {
            row.set("TRIGGERTASKONCREATE", Boolean.FALSE);
            template.updateRow(row);
            DataAccess.update(template);
        }
    }

    private void createThenDeselect() throws Exception {
        TemplateTaskReqUtils util = TemplateTaskReqUtils.getInstance();
        assertEquals("success", util.createReq_TempTaskToRequest("1", new ArrayList<>(Arrays.asList(util.getTemplateTasksAsString("2"))), 2L));
        Long parent = (Long) templateTask(1, 1).get("TASKID");
        Long child = (Long) templateTask(1, 2).get("TASKID");
        Row created = DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), parent, 0)).getRow("TaskDetails");
        assertEquals("Check the paper tray", created.get("TITLE"));
        Criteria dependency = new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), parent, 0)
                .and(new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), child, 0));
        assertEquals(1, DataAccess.get("Task_Dependencies", dependency).size("Task_Dependencies"));
        assertNotNull(created.get("ACTUALSTARTTIME"));
        assertNull(DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), child, 0)).getRow("TaskDetails").get("ACTUALSTARTTIME"));

        TestServer.add(row("WO_Template_Tasks", "WORKORDERID", 2L, "WO_TEMPLATEID", 2L, "TEMPLATE_TASKID", 2L));
        util.createReq_TempTaskToRequest("1", new ArrayList<>(Arrays.asList(1L)), 2L);
        assertNull(templateTask(1, 2));
        assertNotNull(templateTask(2, 2));
        assertEquals(0, DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), child, 0)).size("TaskDetails"));
        assertNotNull(templateTask(1, 1));
    }
}
