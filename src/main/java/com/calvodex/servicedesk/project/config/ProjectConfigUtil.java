/*
 * Answers project role lookups with one query per call against ProjectRoles, through a shared
 * instance that keeps no state.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The settings of the projects module: the project roles (ProjectRoles rows).
 */
public class ProjectConfigUtil {

    private static final ProjectConfigUtil INSTANCE = new ProjectConfigUtil();

    public static ProjectConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The name of the project role, or null for an unknown role. */
    public String getProjectRoleName(Long projectRoleId) throws DataAccessException {
        // Selects the row whose PROJECTROLEID matches the id and returns its NAME column; the cast
        // expects NAME to be a string.
        return (String) DBUtilities.getInstance().getResultObject("ProjectRoles", new Criteria(Column.getColumn("ProjectRoles", "PROJECTROLEID"), projectRoleId, 0), "NAME"); //NO I18N
    }
}
