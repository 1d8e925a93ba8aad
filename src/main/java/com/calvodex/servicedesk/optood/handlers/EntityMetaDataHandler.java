/*
 * Reads and writes the migration state kept in two tables: getCoreConfig turns the
 * OPToODCoreConfig row into an OPtoODCoreConfig, setMigrationStatus rewrites that table's status
 * column, and addFailureDetails appends one failure row per call. MigrationUploadTask reads the
 * configuration before each run and sets the final status through this class.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

/**
 * The migration's stored state: its configuration (the OPToODCoreConfig row) and the failures
 * of its uploads (OPToODFailureDetails).
 */
public class EntityMetaDataHandler {

    private static final EntityMetaDataHandler INSTANCE = new EntityMetaDataHandler();

    public static EntityMetaDataHandler getInstance() {
        return INSTANCE;
    }

    /** The migration's configuration; a help desk without one has not started a migration. */
    public static OPtoODCoreConfig getCoreConfig() throws DataAccessException {
        // The read uses no criteria and getRow picks one row of the table, so the configuration is
        // treated as a single row; no row at all means no migration has started.
        Row row = DataAccessUtil.getInstance().get("OPToODCoreConfig", (Criteria) null).getRow("OPToODCoreConfig"); //NO I18N
        if (row == null) {
            return new OPtoODCoreConfig(OPtoODConstants.MigrationStatus.NOT_STARTED, null, null, null);
        }
        return new OPtoODCoreConfig(row.getInt("MIGRATION_STATUS"), (String) row.get("CLOUD_DATA_CENTER"), //NO I18N
                (String) row.get("CLOUD_PORTAL_NAME"), row.getLong("CREDENTIAL_ID")); //NO I18N
    }

    /** Sets the migration's state. */
    public void setMigrationStatus(int status) throws DataAccessException {
        UpdateQuery uq = new UpdateQueryImpl("OPToODCoreConfig"); //NO I18N
        // No criteria is set on the query, so the new status is written to every OPToODCoreConfig
        // row.
        uq.setUpdateColumn("MIGRATION_STATUS", status); //NO I18N
        ResourcesUtil.getInstance().update(uq);
    }

    /** Records that the zip file failed to upload, and why. */
    public void addFailureDetails(String fileName, String message) throws DataAccessException {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("OPToODFailureDetails"); //NO I18N
        row.set("FILE_NAME", fileName); //NO I18N
        row.set("MESSAGE", message); //NO I18N
        // Stored as epoch milliseconds; each call adds a new row, so repeated failures of the same
        // file are kept as separate entries.
        row.set("FAILED_TIME", System.currentTimeMillis()); //NO I18N
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);
    }
}
