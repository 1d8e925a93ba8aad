/*
 * Carries the fields of the default-configuration pages as a plain bean. Values go in through the
 * setters and come out through the getters, and each property's name follows from its accessor
 * names. Every value is stored exactly as given, with no check, conversion or derived state. Any
 * meaning of "on", of a list or of an id therefore belongs to the code that reads the form. The
 * String fields start as null and the boolean fields as false until they are set.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The default-configuration pages (request notification rules and purchase defaults): each
 * property holds one field of the page; a ticked checkbox is "on" (or true for the boolean ones).
 */
public class DefaultConfigForm extends ActionForm {

    /**
     * This matters only if the form is serialized. A different value here makes earlier serialized
     * copies fail to read back with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Holds the submit field's text as sent. This class never reads it itself, so any choice made
     * on it happens in the code that uses the form.
     */
    private String submit;
    /**
     * Plain text with no check against any list of allowed values.
     */
    private String defModule;
    /**
     * The numbered properties are independent String slots. Nothing in this class relates one
     * number to another, or any of them to groupProperty.
     */
    private String property1;
    private String property2;
    private String property3;
    private String property4;
    private String property5;
    private String property6;
    private String property7;
    private String property8;
    private String property9;
    private String property12;
    private String property15;
    private String property16;
    private String property19;
    private String property20;
    private String property22;
    /**
     * Stored on its own, with no link to the numbered properties.
     */
    private String groupProperty;
    /**
     * These three defaults are kept as raw text. Nothing here parses them into numbers or checks
     * that they name an existing value.
     */
    private String defaultImpact;
    private String defaultUrgency;
    private String defaultRequestType;
    /**
     * Free text, kept without trimming or any length limit.
     */
    private String terms;
    private String signingAuthority;
    /**
     * Each selected field and the list beside it are stored independently. Nothing here requires a
     * list to be present when its selection is set, or the reverse.
     */
    private String selected;
    private String notifyList;
    private String selectedError;
    private String errorNotifyList;
    private String selectedLeave;
    private String leaveList;
    /**
     * The checkbox flags from here to notifyReqOnRequestMove are Strings. A reader that compares
     * with "on".equals(...) treats the null start value as unticked.
     */
    private String emailSystemError;
    private String emailTechNewReq;
    private String smsTechNewReq;
    private String emailReqOnUpdate;
    private String emailReqOnLoginInfo;
    private String emailReqOnThread;
    private String emailTechOnThread;
    private String emailTechOnUnpickedQReq;
    private String emailTechOnQAdd;
    private String emailTechOnQEdit;
    private String leaveApplyGroupNotify;
    private String leaveCancelGroupNotify;
    private String leaveApplyAdminNotify;
    private String leaveCancelAdminNotify;
    /**
     * Like the earlier selected and list pairs, each of these five pairs is two unrelated slots as
     * far as this class goes.
     */
    private String selectedCloseNotify;
    private String requestCloseNotifyList;
    private String selectedUnResolvedNotify;
    private String unResolvedRoleNotifyList;
    private String selectedReqCancelNotify;
    private String reqCancelNotifyList;
    private String selectedRevertCancelNotify;
    private String reqRevertCancelNotifyList;
    private String selectedReqCancelledNotify;
    private String reqCancelledNotifyList;
    /**
     * A single String even though the name speaks of several users. Any splitting into separate
     * entries is left to the reader of the form.
     */
    private String usersToNotifyOnApprAction;
    private String emailTechOnNewUser;
    private String approveRequesterNotif;
    private String emailRequesterOnResolved;
    private String emailTechOnReqReopen;
    private String taskAssign;
    private String taskClose;
    private String emailTechOnReqClose;
    /**
     * The name is all lowercase, so its bean property is "emaildeptaskclose". A page field spelled
     * with capitals would not bind to it.
     */
    private String emaildeptaskclose;
    private String updateDCTask;
    private String emailCCUserRecReceived;
    private String emailCCUserRecResolved;
    private String emailCCUserRecClosed;
    private String waitingRequester;
    private String waitingEditor;
    private String emailReqOnAssignTech;
    private String updatedRequester;
    private String updatedTechnician;
    private String cancelledEditor;
    private String modifiedEditor;
    private String modifiedRequester;
    private String notifyReqOnTechMail;
    private String emailCCReqReply;
    private String emailShareTech;
    private String emailShareUser;
    private String notifyOnApprAction;
    private String notifyReqOnRequestApproveOrReject;
    private String notifyOnOrgRoleUnResolved;
    private String reqServiceSLAUpdate;
    private String techServiceSLAUpdate;
    private String notifyReqOnRequestMove;
    /**
     * Primitive booleans default to false and cannot hold null, so a value never set reads the
     * same as an explicit false. No comparison with "on" is needed for these.
     */
    private boolean emailTechOnRequesterEdit;
    private boolean notifyReqOnRequestingCancel;
    private boolean notifyReqOnRevokeCancel;
    private boolean notifyReqOnRequestCanceled;
    private boolean notifyTechOnRequestingCancel;
    private boolean notifyTechOnRevokeCancel;
    private boolean notifyTechOnRequestCanceled;
    private boolean emailTechsOnReqCancel;
    private boolean emailTechsOnRevertReqCancel;
    private boolean emailTechsOnCancelled;
    private boolean notifyReqOnApprovalClarificationAdd;
    private boolean notifyApprOnApprovalClarificationReply;
    private boolean notifyReqOnApprovalClarificationReply;
    /**
     * The last of the boolean flags, with the same false default as the ones above.
     */
    private boolean notifyNewReqOnPendingClarification;

    /**
     * Returns null until setSubmit has been called.
     */
    public String getSubmit() {
        return submit;
    }

    public void setSubmit(String submit) {
        // Stores the reference as given, with null and empty text kept as well. A String cannot
        // change after it is stored.
        this.submit = submit;
    }

    public String getDefModule() {
        return defModule;
    }

    public void setDefModule(String defModule) {
        this.defModule = defModule;
    }

    /**
     * Returns the stored text unchanged. An unset slot gives null, so callers comparing it should
     * put the constant first.
     */
    public String getProperty1() {
        return property1;
    }

    public void setProperty1(String property1) {
        // No trimming or value check, so " on" would be stored with its leading space.
        this.property1 = property1;
    }

    public String getProperty2() {
        return property2;
    }

    public void setProperty2(String property2) {
        this.property2 = property2;
    }

    public String getProperty3() {
        return property3;
    }

    public void setProperty3(String property3) {
        this.property3 = property3;
    }

    public String getProperty4() {
        return property4;
    }

    public void setProperty4(String property4) {
        this.property4 = property4;
    }

    public String getProperty5() {
        return property5;
    }

    public void setProperty5(String property5) {
        this.property5 = property5;
    }

    public String getProperty6() {
        return property6;
    }

    public void setProperty6(String property6) {
        this.property6 = property6;
    }

    public String getProperty7() {
        return property7;
    }

    public void setProperty7(String property7) {
        this.property7 = property7;
    }

    public String getProperty8() {
        return property8;
    }

    public void setProperty8(String property8) {
        this.property8 = property8;
    }

    public String getProperty9() {
        return property9;
    }

    public void setProperty9(String property9) {
        this.property9 = property9;
    }

    public String getProperty12() {
        return property12;
    }

    public void setProperty12(String property12) {
        this.property12 = property12;
    }

    public String getProperty15() {
        return property15;
    }

    public void setProperty15(String property15) {
        this.property15 = property15;
    }

    public String getProperty16() {
        return property16;
    }

    public void setProperty16(String property16) {
        this.property16 = property16;
    }

    public String getProperty19() {
        return property19;
    }

    public void setProperty19(String property19) {
        this.property19 = property19;
    }

    public String getProperty20() {
        return property20;
    }

    public void setProperty20(String property20) {
        this.property20 = property20;
    }

    public String getProperty22() {
        return property22;
    }

    public void setProperty22(String property22) {
        this.property22 = property22;
    }

    public String getGroupProperty() {
        // Returns null when the page never sent this field.
        return groupProperty;
    }

    public void setGroupProperty(String groupProperty) {
        this.groupProperty = groupProperty;
    }

    public String getDefaultImpact() {
        // Returned as text. A caller needing a number must parse it and handle the
        // NumberFormatException that bad text causes.
        return defaultImpact;
    }

    public void setDefaultImpact(String defaultImpact) {
        this.defaultImpact = defaultImpact;
    }

    public String getDefaultUrgency() {
        return defaultUrgency;
    }

    public void setDefaultUrgency(String defaultUrgency) {
        this.defaultUrgency = defaultUrgency;
    }

    public String getDefaultRequestType() {
        return defaultRequestType;
    }

    public void setDefaultRequestType(String defaultRequestType) {
        // Stored unchecked, like the other two defaults above it.
        this.defaultRequestType = defaultRequestType;
    }

    public String getTerms() {
        // Returns the text with any line breaks it arrived with.
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getSigningAuthority() {
        return signingAuthority;
    }

    public void setSigningAuthority(String signingAuthority) {
        this.signingAuthority = signingAuthority;
    }

    public String getSelected() {
        // Read independently of getNotifyList. Either one can be null while the other is set.
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getNotifyList() {
        // Returns the whole list as one String, exactly as it was received.
        return notifyList;
    }

    public void setNotifyList(String notifyList) {
        this.notifyList = notifyList;
    }

    public String getSelectedError() {
        return selectedError;
    }

    public void setSelectedError(String selectedError) {
        this.selectedError = selectedError;
    }

    public String getErrorNotifyList() {
        return errorNotifyList;
    }

    public void setErrorNotifyList(String errorNotifyList) {
        this.errorNotifyList = errorNotifyList;
    }

    public String getSelectedLeave() {
        return selectedLeave;
    }

    public void setSelectedLeave(String selectedLeave) {
        this.selectedLeave = selectedLeave;
    }

    public String getLeaveList() {
        return leaveList;
    }

    public void setLeaveList(String leaveList) {
        this.leaveList = leaveList;
    }

    public String getEmailSystemError() {
        return emailSystemError;
    }

    public void setEmailSystemError(String emailSystemError) {
        this.emailSystemError = emailSystemError;
    }

    public String getEmailTechNewReq() {
        return emailTechNewReq;
    }

    public void setEmailTechNewReq(String emailTechNewReq) {
        this.emailTechNewReq = emailTechNewReq;
    }

    /**
     * Its bean property name is smsTechNewReq, taken from the accessor pair.
     */
    public String getSmsTechNewReq() {
        return smsTechNewReq;
    }

    public void setSmsTechNewReq(String smsTechNewReq) {
        this.smsTechNewReq = smsTechNewReq;
    }

    public String getEmailReqOnUpdate() {
        return emailReqOnUpdate;
    }

    public void setEmailReqOnUpdate(String emailReqOnUpdate) {
        this.emailReqOnUpdate = emailReqOnUpdate;
    }

    public String getEmailReqOnLoginInfo() {
        return emailReqOnLoginInfo;
    }

    public void setEmailReqOnLoginInfo(String emailReqOnLoginInfo) {
        this.emailReqOnLoginInfo = emailReqOnLoginInfo;
    }

    public String getEmailReqOnThread() {
        return emailReqOnThread;
    }

    public void setEmailReqOnThread(String emailReqOnThread) {
        this.emailReqOnThread = emailReqOnThread;
    }

    public String getEmailTechOnThread() {
        return emailTechOnThread;
    }

    public void setEmailTechOnThread(String emailTechOnThread) {
        this.emailTechOnThread = emailTechOnThread;
    }

    public String getEmailTechOnUnpickedQReq() {
        return emailTechOnUnpickedQReq;
    }

    public void setEmailTechOnUnpickedQReq(String emailTechOnUnpickedQReq) {
        this.emailTechOnUnpickedQReq = emailTechOnUnpickedQReq;
    }

    public String getEmailTechOnQAdd() {
        return emailTechOnQAdd;
    }

    public void setEmailTechOnQAdd(String emailTechOnQAdd) {
        this.emailTechOnQAdd = emailTechOnQAdd;
    }

    public String getEmailTechOnQEdit() {
        return emailTechOnQEdit;
    }

    public void setEmailTechOnQEdit(String emailTechOnQEdit) {
        this.emailTechOnQEdit = emailTechOnQEdit;
    }

    public String getLeaveApplyGroupNotify() {
        return leaveApplyGroupNotify;
    }

    public void setLeaveApplyGroupNotify(String leaveApplyGroupNotify) {
        this.leaveApplyGroupNotify = leaveApplyGroupNotify;
    }

    public String getLeaveCancelGroupNotify() {
        return leaveCancelGroupNotify;
    }

    public void setLeaveCancelGroupNotify(String leaveCancelGroupNotify) {
        this.leaveCancelGroupNotify = leaveCancelGroupNotify;
    }

    public String getLeaveApplyAdminNotify() {
        return leaveApplyAdminNotify;
    }

    public void setLeaveApplyAdminNotify(String leaveApplyAdminNotify) {
        this.leaveApplyAdminNotify = leaveApplyAdminNotify;
    }

    public String getLeaveCancelAdminNotify() {
        return leaveCancelAdminNotify;
    }

    public void setLeaveCancelAdminNotify(String leaveCancelAdminNotify) {
        this.leaveCancelAdminNotify = leaveCancelAdminNotify;
    }

    public String getSelectedCloseNotify() {
        return selectedCloseNotify;
    }

    public void setSelectedCloseNotify(String selectedCloseNotify) {
        this.selectedCloseNotify = selectedCloseNotify;
    }

    public String getRequestCloseNotifyList() {
        // The same single-String shape as notifyList, with any separators left in place.
        return requestCloseNotifyList;
    }

    public void setRequestCloseNotifyList(String requestCloseNotifyList) {
        this.requestCloseNotifyList = requestCloseNotifyList;
    }

    public String getSelectedUnResolvedNotify() {
        return selectedUnResolvedNotify;
    }

    public void setSelectedUnResolvedNotify(String selectedUnResolvedNotify) {
        this.selectedUnResolvedNotify = selectedUnResolvedNotify;
    }

    public String getUnResolvedRoleNotifyList() {
        return unResolvedRoleNotifyList;
    }

    public void setUnResolvedRoleNotifyList(String unResolvedRoleNotifyList) {
        this.unResolvedRoleNotifyList = unResolvedRoleNotifyList;
    }

    public String getSelectedReqCancelNotify() {
        return selectedReqCancelNotify;
    }

    public void setSelectedReqCancelNotify(String selectedReqCancelNotify) {
        this.selectedReqCancelNotify = selectedReqCancelNotify;
    }

    public String getReqCancelNotifyList() {
        return reqCancelNotifyList;
    }

    public void setReqCancelNotifyList(String reqCancelNotifyList) {
        this.reqCancelNotifyList = reqCancelNotifyList;
    }

    public String getSelectedRevertCancelNotify() {
        return selectedRevertCancelNotify;
    }

    public void setSelectedRevertCancelNotify(String selectedRevertCancelNotify) {
        this.selectedRevertCancelNotify = selectedRevertCancelNotify;
    }

    public String getReqRevertCancelNotifyList() {
        return reqRevertCancelNotifyList;
    }

    public void setReqRevertCancelNotifyList(String reqRevertCancelNotifyList) {
        this.reqRevertCancelNotifyList = reqRevertCancelNotifyList;
    }

    public String getSelectedReqCancelledNotify() {
        return selectedReqCancelledNotify;
    }

    public void setSelectedReqCancelledNotify(String selectedReqCancelledNotify) {
        this.selectedReqCancelledNotify = selectedReqCancelledNotify;
    }

    public String getReqCancelledNotifyList() {
        return reqCancelledNotifyList;
    }

    public void setReqCancelledNotifyList(String reqCancelledNotifyList) {
        this.reqCancelledNotifyList = reqCancelledNotifyList;
    }

    public String getUsersToNotifyOnApprAction() {
        // Returns the stored String untouched. Nothing splits it here.
        return usersToNotifyOnApprAction;
    }

    public void setUsersToNotifyOnApprAction(String usersToNotifyOnApprAction) {
        this.usersToNotifyOnApprAction = usersToNotifyOnApprAction;
    }

    public String getEmailTechOnNewUser() {
        return emailTechOnNewUser;
    }

    public void setEmailTechOnNewUser(String emailTechOnNewUser) {
        this.emailTechOnNewUser = emailTechOnNewUser;
    }

    public String getApproveRequesterNotif() {
        return approveRequesterNotif;
    }

    public void setApproveRequesterNotif(String approveRequesterNotif) {
        this.approveRequesterNotif = approveRequesterNotif;
    }

    public String getEmailRequesterOnResolved() {
        return emailRequesterOnResolved;
    }

    public void setEmailRequesterOnResolved(String emailRequesterOnResolved) {
        this.emailRequesterOnResolved = emailRequesterOnResolved;
    }

    public String getEmailTechOnReqReopen() {
        return emailTechOnReqReopen;
    }

    public void setEmailTechOnReqReopen(String emailTechOnReqReopen) {
        this.emailTechOnReqReopen = emailTechOnReqReopen;
    }

    public String getTaskAssign() {
        return taskAssign;
    }

    public void setTaskAssign(String taskAssign) {
        this.taskAssign = taskAssign;
    }

    public String getTaskClose() {
        return taskClose;
    }

    public void setTaskClose(String taskClose) {
        this.taskClose = taskClose;
    }

    public String getEmailTechOnReqClose() {
        return emailTechOnReqClose;
    }

    public void setEmailTechOnReqClose(String emailTechOnReqClose) {
        this.emailTechOnReqClose = emailTechOnReqClose;
    }

    /**
     * The accessor pair is spelled with only the first letter capital, which is why the property
     * name stays all lowercase.
     */
    public String getEmaildeptaskclose() {
        return emaildeptaskclose;
    }

    public void setEmaildeptaskclose(String emaildeptaskclose) {
        this.emaildeptaskclose = emaildeptaskclose;
    }

    /**
     * The bean property name is updateDCTask, with the capital letters after the first word kept
     * as written.
     */
    public String getUpdateDCTask() {
        return updateDCTask;
    }

    public void setUpdateDCTask(String updateDCTask) {
        this.updateDCTask = updateDCTask;
    }

    public String getEmailCCUserRecReceived() {
        return emailCCUserRecReceived;
    }

    public void setEmailCCUserRecReceived(String emailCCUserRecReceived) {
        this.emailCCUserRecReceived = emailCCUserRecReceived;
    }

    public String getEmailCCUserRecResolved() {
        return emailCCUserRecResolved;
    }

    public void setEmailCCUserRecResolved(String emailCCUserRecResolved) {
        this.emailCCUserRecResolved = emailCCUserRecResolved;
    }

    public String getEmailCCUserRecClosed() {
        return emailCCUserRecClosed;
    }

    public void setEmailCCUserRecClosed(String emailCCUserRecClosed) {
        this.emailCCUserRecClosed = emailCCUserRecClosed;
    }

    public String getWaitingRequester() {
        return waitingRequester;
    }

    public void setWaitingRequester(String waitingRequester) {
        this.waitingRequester = waitingRequester;
    }

    public String getWaitingEditor() {
        return waitingEditor;
    }

    public void setWaitingEditor(String waitingEditor) {
        this.waitingEditor = waitingEditor;
    }

    public String getEmailReqOnAssignTech() {
        return emailReqOnAssignTech;
    }

    public void setEmailReqOnAssignTech(String emailReqOnAssignTech) {
        this.emailReqOnAssignTech = emailReqOnAssignTech;
    }

    public String getUpdatedRequester() {
        return updatedRequester;
    }

    public void setUpdatedRequester(String updatedRequester) {
        this.updatedRequester = updatedRequester;
    }

    public String getUpdatedTechnician() {
        return updatedTechnician;
    }

    public void setUpdatedTechnician(String updatedTechnician) {
        this.updatedTechnician = updatedTechnician;
    }

    public String getCancelledEditor() {
        return cancelledEditor;
    }

    public void setCancelledEditor(String cancelledEditor) {
        this.cancelledEditor = cancelledEditor;
    }

    public String getModifiedEditor() {
        return modifiedEditor;
    }

    public void setModifiedEditor(String modifiedEditor) {
        this.modifiedEditor = modifiedEditor;
    }

    public String getModifiedRequester() {
        return modifiedRequester;
    }

    public void setModifiedRequester(String modifiedRequester) {
        this.modifiedRequester = modifiedRequester;
    }

    public String getNotifyReqOnTechMail() {
        return notifyReqOnTechMail;
    }

    public void setNotifyReqOnTechMail(String notifyReqOnTechMail) {
        this.notifyReqOnTechMail = notifyReqOnTechMail;
    }

    public String getEmailCCReqReply() {
        return emailCCReqReply;
    }

    public void setEmailCCReqReply(String emailCCReqReply) {
        this.emailCCReqReply = emailCCReqReply;
    }

    public String getEmailShareTech() {
        return emailShareTech;
    }

    public void setEmailShareTech(String emailShareTech) {
        this.emailShareTech = emailShareTech;
    }

    public String getEmailShareUser() {
        return emailShareUser;
    }

    public void setEmailShareUser(String emailShareUser) {
        this.emailShareUser = emailShareUser;
    }

    public String getNotifyOnApprAction() {
        return notifyOnApprAction;
    }

    public void setNotifyOnApprAction(String notifyOnApprAction) {
        this.notifyOnApprAction = notifyOnApprAction;
    }

    public String getNotifyReqOnRequestApproveOrReject() {
        return notifyReqOnRequestApproveOrReject;
    }

    public void setNotifyReqOnRequestApproveOrReject(String notifyReqOnRequestApproveOrReject) {
        this.notifyReqOnRequestApproveOrReject = notifyReqOnRequestApproveOrReject;
    }

    public String getNotifyOnOrgRoleUnResolved() {
        return notifyOnOrgRoleUnResolved;
    }

    public void setNotifyOnOrgRoleUnResolved(String notifyOnOrgRoleUnResolved) {
        this.notifyOnOrgRoleUnResolved = notifyOnOrgRoleUnResolved;
    }

    public String getReqServiceSLAUpdate() {
        return reqServiceSLAUpdate;
    }

    public void setReqServiceSLAUpdate(String reqServiceSLAUpdate) {
        this.reqServiceSLAUpdate = reqServiceSLAUpdate;
    }

    public String getTechServiceSLAUpdate() {
        return techServiceSLAUpdate;
    }

    public void setTechServiceSLAUpdate(String techServiceSLAUpdate) {
        this.techServiceSLAUpdate = techServiceSLAUpdate;
    }

    public String getNotifyReqOnRequestMove() {
        // The last of the String flags. It returns null until set.
        return notifyReqOnRequestMove;
    }

    public void setNotifyReqOnRequestMove(String notifyReqOnRequestMove) {
        this.notifyReqOnRequestMove = notifyReqOnRequestMove;
    }

    /**
     * Boolean getters here use the get prefix, which JavaBeans accepts for boolean properties, so
     * the property name is emailTechOnRequesterEdit.
     */
    public boolean getEmailTechOnRequesterEdit() {
        return emailTechOnRequesterEdit;
    }

    public void setEmailTechOnRequesterEdit(boolean emailTechOnRequesterEdit) {
        // Takes a primitive, so a null cannot reach this field.
        this.emailTechOnRequesterEdit = emailTechOnRequesterEdit;
    }

    public boolean getNotifyReqOnRequestingCancel() {
        return notifyReqOnRequestingCancel;
    }

    public void setNotifyReqOnRequestingCancel(boolean notifyReqOnRequestingCancel) {
        this.notifyReqOnRequestingCancel = notifyReqOnRequestingCancel;
    }

    public boolean getNotifyReqOnRevokeCancel() {
        return notifyReqOnRevokeCancel;
    }

    public void setNotifyReqOnRevokeCancel(boolean notifyReqOnRevokeCancel) {
        this.notifyReqOnRevokeCancel = notifyReqOnRevokeCancel;
    }

    public boolean getNotifyReqOnRequestCanceled() {
        return notifyReqOnRequestCanceled;
    }

    public void setNotifyReqOnRequestCanceled(boolean notifyReqOnRequestCanceled) {
        this.notifyReqOnRequestCanceled = notifyReqOnRequestCanceled;
    }

    public boolean getNotifyTechOnRequestingCancel() {
        return notifyTechOnRequestingCancel;
    }

    public void setNotifyTechOnRequestingCancel(boolean notifyTechOnRequestingCancel) {
        this.notifyTechOnRequestingCancel = notifyTechOnRequestingCancel;
    }

    public boolean getNotifyTechOnRevokeCancel() {
        return notifyTechOnRevokeCancel;
    }

    public void setNotifyTechOnRevokeCancel(boolean notifyTechOnRevokeCancel) {
        this.notifyTechOnRevokeCancel = notifyTechOnRevokeCancel;
    }

    public boolean getNotifyTechOnRequestCanceled() {
        return notifyTechOnRequestCanceled;
    }

    public void setNotifyTechOnRequestCanceled(boolean notifyTechOnRequestCanceled) {
        this.notifyTechOnRequestCanceled = notifyTechOnRequestCanceled;
    }

    public boolean getEmailTechsOnReqCancel() {
        return emailTechsOnReqCancel;
    }

    public void setEmailTechsOnReqCancel(boolean emailTechsOnReqCancel) {
        this.emailTechsOnReqCancel = emailTechsOnReqCancel;
    }

    public boolean getEmailTechsOnRevertReqCancel() {
        return emailTechsOnRevertReqCancel;
    }

    public void setEmailTechsOnRevertReqCancel(boolean emailTechsOnRevertReqCancel) {
        this.emailTechsOnRevertReqCancel = emailTechsOnRevertReqCancel;
    }

    public boolean getEmailTechsOnCancelled() {
        return emailTechsOnCancelled;
    }

    public void setEmailTechsOnCancelled(boolean emailTechsOnCancelled) {
        this.emailTechsOnCancelled = emailTechsOnCancelled;
    }

    public boolean getNotifyReqOnApprovalClarificationAdd() {
        return notifyReqOnApprovalClarificationAdd;
    }

    public void setNotifyReqOnApprovalClarificationAdd(boolean notifyReqOnApprovalClarificationAdd) {
        this.notifyReqOnApprovalClarificationAdd = notifyReqOnApprovalClarificationAdd;
    }

    public boolean getNotifyApprOnApprovalClarificationReply() {
        return notifyApprOnApprovalClarificationReply;
    }

    public void setNotifyApprOnApprovalClarificationReply(boolean notifyApprOnApprovalClarificationReply) {
        this.notifyApprOnApprovalClarificationReply = notifyApprOnApprovalClarificationReply;
    }

    public boolean getNotifyReqOnApprovalClarificationReply() {
        return notifyReqOnApprovalClarificationReply;
    }

    public void setNotifyReqOnApprovalClarificationReply(boolean notifyReqOnApprovalClarificationReply) {
        this.notifyReqOnApprovalClarificationReply = notifyReqOnApprovalClarificationReply;
    }

    public boolean getNotifyNewReqOnPendingClarification() {
        // Returns false unless the setter was called with true.
        return notifyNewReqOnPendingClarification;
    }

    public void setNotifyNewReqOnPendingClarification(boolean notifyNewReqOnPendingClarification) {
        // Stores the flag as given, with no link to the other clarification flags.
        this.notifyNewReqOnPendingClarification = notifyNewReqOnPendingClarification;
    }
}
