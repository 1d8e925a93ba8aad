/*
 * Gives a workflow the default view of an entity by name. getEntityDefaultConf looks the entity up
 * and keeps its parent's name, and getParentEntity returns that name. Nothing is cached.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Optional;

/**
 * How a workflow sees an entity by default: the parent entity its records are reached under
 * (the entity table's parent).
 */
public class WorkFlowConfig {

    private final String parentEntity;

    private WorkFlowConfig(String parentEntity) {
        this.parentEntity = parentEntity;
    }

    /**
     * The default configuration of the entity of this name; empty for an unknown entity.
     */
    public static Optional<WorkFlowConfig> getEntityDefaultConf(String entityName) {
        Entity entity = Entity.getByName(entityName);
        // An empty Optional marks an unknown name, while a known top-level entity still gives a
        // config whose parent is null.
        return entity == null ? Optional.empty() : Optional.of(new WorkFlowConfig(entity.getParentName()));
    }

    /**
     * The name of the parent entity, or null for a top-level entity.
     */
    public String getParentEntity() {
        return parentEntity;
    }
}
