/*
 * Immutable pair of ids read from MileStoneDetails; MileStoneUtil returns one with both ids null
 * when the milestone is not found.
 */
package com.calvodex.servicedesk.project.form;

/**
 * A milestone of a project: its project and owner.
 */
public class MileStoneForm {

    private final Long projectid;

    private final Long ownerid;

    public MileStoneForm(Long projectid, Long ownerid) {
        this.projectid = projectid;
        this.ownerid = ownerid;
    }

    public Long getProjectid() {
        return projectid;
    }

    public Long getOwnerid() {
        return ownerid;
    }
}
