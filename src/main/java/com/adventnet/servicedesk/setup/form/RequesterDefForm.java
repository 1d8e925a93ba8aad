/*
 * Binds a requester's user page for the user-admin code. UserAdminUtil.getUserDOForUpdate parses
 * userID and writes fullName and email into the user's rows, and updateUserSiteDetails turns
 * associatedSites into the technician's site links. Text fields stay as posted strings; parsing
 * and the skipping of blank values happen in that code.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The user page of a requester: name, mail, login, the user's sites, purchase-order and service
 * approval, manager role, default project role and whether the user came from the directory.
 */
public class RequesterDefForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    /**
     * Must hold a decimal user id by the time the form reaches getUserDOForUpdate, since
     * Long.valueOf throws NumberFormatException on null or non-numeric text.
     */
    private String userID;

    /**
     * Written to both AaaUser.FIRST_NAME and SDUser.FIRSTNAME on update; null leaves both stored
     * names unchanged.
     */
    private String fullName;

    /**
     * When the user has no contact row yet, a new mail address is added from this value instead of
     * an existing one being overwritten.
     */
    private String email;

    private String userName;

    private String userPwd;

    private String userDomain;

    private String ciTypeId;

    /**
     * Starts as FALSE rather than null, so a page that never posts this flag still reads as not
     * allowed; canApproveSR does the same.
     */
    private Boolean canApprovePO = Boolean.FALSE;

    private String approveLimit;

    private String approveLimitValue;

    private Integer managerRole;

    private Boolean canApproveSR = Boolean.FALSE;

    /**
     * Each entry becomes a Long site id in updateUserSiteDetails, which skips blank and "null"
     * entries; a null array removes all of the technician's sites.
     */
    private String[] associatedSites;

    private Long projectrole;

    /**
     * Unlike the two approval flags this one has no default, so it is null until set.
     */
    private Boolean importFromAD;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public String getCiTypeId() {
        return ciTypeId;
    }

    public void setCiTypeId(String ciTypeId) {
        this.ciTypeId = ciTypeId;
    }

    public Boolean getCanApprovePO() {
        return canApprovePO;
    }

    public void setCanApprovePO(Boolean canApprovePO) {
        this.canApprovePO = canApprovePO;
    }

    public String getApproveLimit() {
        return approveLimit;
    }

    public void setApproveLimit(String approveLimit) {
        this.approveLimit = approveLimit;
    }

    public String getApproveLimitValue() {
        return approveLimitValue;
    }

    public void setApproveLimitValue(String approveLimitValue) {
        this.approveLimitValue = approveLimitValue;
    }

    public Integer getManagerRole() {
        return managerRole;
    }

    public void setManagerRole(Integer managerRole) {
        this.managerRole = managerRole;
    }

    public Boolean getCanApproveSR() {
        return canApproveSR;
    }

    public void setCanApproveSR(Boolean canApproveSR) {
        this.canApproveSR = canApproveSR;
    }

    public String[] getAssociatedSites() {
        return associatedSites;
    }

    public void setAssociatedSites(String[] associatedSites) {
        this.associatedSites = associatedSites;
    }

    public Long getProjectrole() {
        return projectrole;
    }

    public void setProjectrole(Long projectrole) {
        this.projectrole = projectrole;
    }

    public Boolean getImportFromAD() {
        return importFromAD;
    }

    public void setImportFromAD(Boolean importFromAD) {
        this.importFromAD = importFromAD;
    }
}
