/*
 * Serves projects by handing every request to a DynamicEntityHandler built for the same entity,
 * and writes the adds, deletes and updates of records under a project into the project's history
 * table through that same handler. Both child hooks ignore the given id. They key the history row
 * instead by the ids of the path's records, which getHistoryRecordIds filters down to the entities
 * that share the project's history table.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The handler of projects, whose history records the changes of their milestones and tasks. A
 * project's records and its history table (ProjectHistory, ProjectHistoryDiff) are served as those
 * of an entity with a history table are (DynamicEntityHandler); the sub-entities' changes are
 * written there too.
 */
public class ProjectHandler extends PreDefaultEntityHandler {

    /** Serves the projects and writes and reads their history table. */
    private final DynamicEntityHandler records;

    public ProjectHandler(Entity entity) {
        super(entity);
        // Built once per handler on the same entity, so requests and history writes use the
        // project's history and diff tables.
        records = new DynamicEntityHandler(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // Every operation on projects goes to the delegate, so the inherited handleOperation is
        // never used for them.
        return records.handleOperation(apiRequest);
    }

    /**
     * Records in the project history the add or delete of a record under the project (such as a
     * task of the project or of one of its milestones), on the records of the path.
     */
    @Override
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObject, DataObject childDO,
            Map<String, Long> entityIDMap) throws Exception {
        // The diff values describe the child's added or deleted record, taken from its bean or its
        // data object.
        records.writeHistory(entity.getHistoryTable(), entity.getHistoryDiffTable(), getHistoryRecordIds(entityIDMap), operation, desc,
                records.getHistoryDiffValuesForChildOperation(childEntity, childObject, childDO));
    }

    /**
     * Records in the project history the update of a record under the project, with its changed
     * fields, on the records of the path.
     */
    @Override
    public void addHistoryForChildUpdate(Long id, Entity childEntity, String operation, String desc, List<FieldDiff> diffs, DataObject childDO,
            Map<String, Long> entityIDMap, Object extra) throws Exception {
        // Unlike the inherited version, this writes even when the entity reports no need for
        // history, and the given id is ignored.
        records.writeHistory(entity.getHistoryTable(), entity.getHistoryDiffTable(), getHistoryRecordIds(entityIDMap), operation, desc, diffs);
    }

    /**
     * The ids of the path's records (entity name to id) under the columns of the project history
     * that hold them: those of the entities whose history it is (project, milestone, task).
     */
    private Map<String, Long> getHistoryRecordIds(Map<String, Long> entityIDMap) {
        Map<String, Long> ids = new LinkedHashMap<>();
        for (Map.Entry<String, Long> record : entityIDMap.entrySet()) {
            Entity recordEntity = Entity.getByName(record.getKey());
            // Names without a known entity, and entities that keep history in another table, are
            // skipped. For example, a path of project 5, milestone 9 and a record of another
            // history table gives the project's and the milestone's FK columns mapped to 5 and 9,
            // in path order.
            if (recordEntity != null && entity.getHistoryTable().equals(recordEntity.getHistoryTable())) {
                ids.put(recordEntity.getHistoryFKCol(), record.getValue());
            }
        }
        return ids;
    }
}
