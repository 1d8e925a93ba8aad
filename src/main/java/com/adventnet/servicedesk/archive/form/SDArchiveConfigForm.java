/*
 * Stores each setting of the page as a raw string, with a getter and setter for every field.
 * Nothing is parsed, checked or defaulted here, so the code that reads the form converts the
 * numbers and dates itself and must treat a null check box as off.
 */
package com.adventnet.servicedesk.archive.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The data archiving and request deletion settings page: the schedule and exception check boxes
 * (null when unchecked), the status, date and duration criteria of each, and the archive schedule's
 * start date, hour, minute and interval in days.
 */
public class SDArchiveConfigForm extends ActionForm {

    /**
     * Fixed serialisation id; changing it makes forms serialised under the old id unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Archive schedule check box; null when unchecked, otherwise the submitted value.
     */
    private String enableArchiveSchedule;
    /**
     * Whether archive exception rules apply; null when unchecked.
     */
    private String allowExceptionForArchive;
    /**
     * Deletion schedule check box; null when unchecked.
     */
    private String enableDeletionSchedule;
    /**
     * Whether deletion exception rules apply; null when unchecked.
     */
    private String allowExceptionForDeletion;
    /**
     * Status, date and duration criteria for archiving; the fields ending in Del hold the same
     * three settings for deletion.
     */
    private String statusCriteria;
    private String dateCriteria;
    private String durationCriteria;
    /**
     * The deletion counterparts of the three archive criteria fields above.
     */
    private String statusCriteriaDel;
    private String dateCriteriaDel;
    private String durationCriteriaDel;
    /**
     * Archive schedule interval in days, kept as text.
     */
    private String interval;
    /**
     * Archive schedule start date as text; hrs and mins give its time of day.
     */
    private String startDate;
    private String hrs;
    private String mins;

    public String getEnableArchiveSchedule() {
        return enableArchiveSchedule;
    }

    public void setEnableArchiveSchedule(String enableArchiveSchedule) {
        this.enableArchiveSchedule = enableArchiveSchedule;
    }

    public String getAllowExceptionForArchive() {
        return allowExceptionForArchive;
    }

    public void setAllowExceptionForArchive(String allowExceptionForArchive) {
        this.allowExceptionForArchive = allowExceptionForArchive;
    }

    public String getEnableDeletionSchedule() {
        return enableDeletionSchedule;
    }

    public void setEnableDeletionSchedule(String enableDeletionSchedule) {
        this.enableDeletionSchedule = enableDeletionSchedule;
    }

    public String getAllowExceptionForDeletion() {
        return allowExceptionForDeletion;
    }

    public void setAllowExceptionForDeletion(String allowExceptionForDeletion) {
        this.allowExceptionForDeletion = allowExceptionForDeletion;
    }

    public String getStatusCriteria() {
        return statusCriteria;
    }

    public void setStatusCriteria(String statusCriteria) {
        this.statusCriteria = statusCriteria;
    }

    public String getDateCriteria() {
        return dateCriteria;
    }

    public void setDateCriteria(String dateCriteria) {
        this.dateCriteria = dateCriteria;
    }

    public String getDurationCriteria() {
        return durationCriteria;
    }

    public void setDurationCriteria(String durationCriteria) {
        this.durationCriteria = durationCriteria;
    }

    public String getStatusCriteriaDel() {
        return statusCriteriaDel;
    }

    public void setStatusCriteriaDel(String statusCriteriaDel) {
        this.statusCriteriaDel = statusCriteriaDel;
    }

    public String getDateCriteriaDel() {
        return dateCriteriaDel;
    }

    public void setDateCriteriaDel(String dateCriteriaDel) {
        this.dateCriteriaDel = dateCriteriaDel;
    }

    public String getDurationCriteriaDel() {
        return durationCriteriaDel;
    }

    public void setDurationCriteriaDel(String durationCriteriaDel) {
        this.durationCriteriaDel = durationCriteriaDel;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getHrs() {
        return hrs;
    }

    public void setHrs(String hrs) {
        this.hrs = hrs;
    }

    public String getMins() {
        return mins;
    }

    public void setMins(String mins) {
        this.mins = mins;
    }
}
