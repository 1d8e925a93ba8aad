/*
 * Extends the requester page with a technician's login choice, admin flag, roles and groups;
 * UserAdminUtil checks for this subclass before it touches roles or groups.
 */
package com.adventnet.servicedesk.setup.form;

/**
 * The user page of a technician: the requester's fields, whether he gets a login, his roles and
 * his groups.
 */
public class TechnicianDefForm extends RequesterDefForm {

    private static final long serialVersionUID = 1L;

    private String provideLogin;

    private String isAdmin;

    /**
     * Role ids are parsed as Long when roles are set; a null array leaves an existing account's
     * roles as they are on update.
     */
    private String[] assignedRoles;

    private String[] availableRoles;

    /**
     * Group ids are parsed as Long; null leaves the groups untouched, whereas a null
     * associatedSites clears the sites.
     */
    private String[] associatedGroups;

    public String getProvideLogin() {
        return provideLogin;
    }

    public void setProvideLogin(String provideLogin) {
        this.provideLogin = provideLogin;
    }

    public String getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String[] getAssignedRoles() {
        return assignedRoles;
    }

    public void setAssignedRoles(String[] assignedRoles) {
        this.assignedRoles = assignedRoles;
    }

    public String[] getAvailableRoles() {
        return availableRoles;
    }

    public void setAvailableRoles(String[] availableRoles) {
        this.availableRoles = availableRoles;
    }

    public String[] getAssociatedGroups() {
        return associatedGroups;
    }

    public void setAssociatedGroups(String[] associatedGroups) {
        this.associatedGroups = associatedGroups;
    }
}
