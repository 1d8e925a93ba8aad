/*
 * Holds the flags and values set before a notification add. The Boolean setters turn null into
 * false, so an unset choice reads as not skipped or not needed, while the trigger choice keeps
 * null. Only the sender, the reopen flag and the threaded reason can be read back through getters.
 */
package com.calvodex.sdpod.v3api.notification;

import java.util.HashMap;

/**
 * What a program-made notification add passes along with it (transient value
 * notification_transient_object): where the notification came from and what the add may skip.
 */
public class NotificationTransientObject {

    private boolean inBoundedMail;
    private boolean skipSendNotification;
    private boolean skipSetVisibilityMode;
    private boolean moduleHistoryNeeded;
    private boolean skipNotifyBaseValidation;
    /**
     * This field is boxed, unlike the other flags, so a null passed in is kept rather than
     * becoming false.
     */
    private Boolean triggerCanBeInvoked;
    private Long fromUserId;
    private boolean reOpenFlag;
    private String threadedReason;
    /**
     * The map is a raw HashMap, so its key and value types are not checked.
     */
    private HashMap incomingMailProperties;

    /** Whether the notification is a mail that came in. */
    public void setIsInBoundedMail(Boolean inBounded) {
        inBoundedMail = Boolean.TRUE.equals(inBounded);
    }

    /** Whether no mail is sent for the notification. */
    public void setSkipSendNotification(Boolean skip) {
        skipSendNotification = Boolean.TRUE.equals(skip);
    }

    public void setSkipSetVisibilityMode(Boolean skip) {
        skipSetVisibilityMode = Boolean.TRUE.equals(skip);
    }

    /** Whether the request's history records the notification. */
    public void setIsModuleHistoryNeeded(Boolean needed) {
        moduleHistoryNeeded = Boolean.TRUE.equals(needed);
    }

    public void setCanSkipNotifyBaseValidation(Boolean skip) {
        skipNotifyBaseValidation = Boolean.TRUE.equals(skip);
    }

    /** Whether the add may set off the request's triggers. */
    public void setIsTriggerCanBeInvoked(Boolean invoke) {
        triggerCanBeInvoked = invoke;
    }

    /** The user the notification comes from. */
    public void setFromUserId(Long userId) {
        fromUserId = userId;
    }

    public Long getFromUserId() {
        return fromUserId;
    }

    /** Whether the notification reopens a resolved or closed request. */
    public void setReOpenFlag(boolean reOpen) {
        // This setter takes a primitive, so unlike the Boolean setters it cannot receive null.
        reOpenFlag = reOpen;
    }

    public boolean getReOpenFlag() {
        return reOpenFlag;
    }

    /** Why the mail was taken as a reply to the request. */
    public void setThreaded_reason(String reason) {
        threadedReason = reason;
    }

    public String getThreaded_reason() {
        return threadedReason;
    }

    public void setIncomingMailProperties(HashMap properties) {
        // The map is stored as given, not copied, so later changes made to it show here.
        incomingMailProperties = properties;
    }
}
