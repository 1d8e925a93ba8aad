// Stand-in for the workflow builder's processor: the closure rules of the workflows, kept as
// WorkflowClosureRules rows.
package com.calvodex.workflow.builder;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

/**
 * Runs the workflows of the modules' records.
 */
public class WorkflowProcessor {

    private static final WorkflowProcessor INSTANCE = new WorkflowProcessor();

    private WorkflowProcessor() {
    }

    public static WorkflowProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * The status the closure rule of the record's workflow moves it to from its status (the
     * record's JSON gives workflow.id and status.id), or null when the workflow has no such rule.
     */
    public Long closureRuleCheck(String module, Long entityId, JSONObject record) throws DataAccessException {
        JSONObject workflow = record.optJSONObject("workflow"); //NO I18N
        JSONObject status = record.optJSONObject("status"); //NO I18N
        if (workflow == null || status == null || !status.has("id")) { //NO I18N
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn("WorkflowClosureRules", "MODULE"), module, 0) //NO I18N
                .and(new Criteria(Column.getColumn("WorkflowClosureRules", "WFID"), workflow.getLong("id"), 0)) //NO I18N
                .and(new Criteria(Column.getColumn("WorkflowClosureRules", "STATUSID"), status.getLong("id"), 0)); //NO I18N
        return (Long) DataAccess.get("WorkflowClosureRules", crit).getFirstValue("WorkflowClosureRules", "NEXTSTATUSID"); //NO I18N
    }
}
