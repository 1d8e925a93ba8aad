package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of projects, whose history records the changes of their milestones and tasks.
 */
public class ProjectHandler extends PreDefaultEntityHandler {

    public ProjectHandler(Entity entity) {
        super(entity);
    }
}
