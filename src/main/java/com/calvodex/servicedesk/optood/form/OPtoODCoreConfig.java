/*
 * Carries one read of the migration configuration as immutable values; getCoreConfig returns
 * NOT_STARTED with null fields when no configuration row exists.
 */
package com.calvodex.servicedesk.optood.form;

/**
 * The migration's configuration: its state, the cloud portal (data centre and portal name) and
 * the stored OAuth credential the uploads are made with.
 */
public class OPtoODCoreConfig {

    /**
     * One of OPtoODConstants.MigrationStatus; MigrationUploadTask acts only while it is RUNNING or
     * RE_RUNNING.
     */
    private final int migrationStatus;
    private final String cloudDataCenter;
    private final String cloudPortalName;
    /**
     * Boxed so that an unconfigured migration can carry null.
     */
    private final Long credentialID;

    public OPtoODCoreConfig(int migrationStatus, String cloudDataCenter, String cloudPortalName, Long credentialID) {
        this.migrationStatus = migrationStatus;
        this.cloudDataCenter = cloudDataCenter;
        this.cloudPortalName = cloudPortalName;
        this.credentialID = credentialID;
    }

    public int getMigrationStatus() {
        return migrationStatus;
    }

    public String getCloudDataCenter() {
        return cloudDataCenter;
    }

    public String getCloudPortalName() {
        return cloudPortalName;
    }

    public Long getCredentialID() {
        return credentialID;
    }
}
