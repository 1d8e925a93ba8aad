/*
 * Gives an entity handler a hook that turns a sub-entity's update into a history entry on the
 * parent record. The default writes the changed fields through addHistory under the parent's id,
 * and subclasses override it to write elsewhere.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;
import java.util.Map;

/**
 * The handler of an entity whose history also records the updates of its sub-entities' records.
 */
public class PreDefaultEntityHandler extends DefaultEntityHandler {

    public PreDefaultEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * Records in the history of the record of the id (when the entity has one) that a
     * sub-entity's record was updated, with its changed fields.
     */
    public void addHistoryForChildUpdate(Long id, Entity childEntity, String operation, String desc, List<FieldDiff> diffs, DataObject childDO,
            Map<String, Long> entityIDMap, Object extra) throws Exception {
        // When the entity keeps no history, a child update leaves no entry here.
        if (entity.isHistoryNeeded()) {
            addHistory(id, operation, desc, diffs);
        }
    }
}
