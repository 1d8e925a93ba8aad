/*
 * Runs on each scheduled execution and does nothing unless the stored migration status is RUNNING
 * or RE_RUNNING. It uploads every zip that ZipDataUtil lists as yet to be uploaded and marks each
 * one UPLOADED with its import id and send time. It then asks ZipDataUtil whether any zip is still
 * pending or unsent and whether every entity is migrated, and only then writes a final status.
 */
package com.calvodex.servicedesk.optood.task;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.UploadUtil;
import com.calvodex.servicedesk.optood.util.ZipDataUtil;

/**
 * The scheduled step of a running migration to the cloud portal: the zips yet to be uploaded are
 * uploaded (each then waits for its import, with the import's id as ACK_ID); once no zip waits
 * and every entity is migrated, the migration is completed (with failures when an import
 * failed).
 */
public class MigrationUploadTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(MigrationUploadTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        try {
            int status = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
            if (status != OPtoODConstants.MigrationStatus.RUNNING && status != OPtoODConstants.MigrationStatus.RE_RUNNING) {
                return;
            }
            ZipDataUtil zipUtil = ZipDataUtil.getInstance();
            for (HashMap<String, Object> zip : zipUtil.getListOfZipsToBeUploaded()) {
                try {
                    Long importId = UploadUtil.getInstance().uploadZipFile((String) zip.get("ZIP_NAME")); //NO I18N
                    HashMap<String, Object> sent = new HashMap<>();
                    sent.put("STATUS", OPtoODConstants.ZIPStatus.UPLOADED); //NO I18N
                    sent.put("ACK_ID", importId); //NO I18N
                    sent.put("SENT_TIME", System.currentTimeMillis()); //NO I18N
                    zipUtil.updateZipEntry((Long) zip.get("ZIP_ID"), sent); //NO I18N
                } catch (Exception ex) {
                    // A failure on one zip is logged and the loop goes on with the rest; a zip
                    // whose upload threw is not marked UPLOADED here, so a later run can list it
                    // again.
                    LOGGER.log(Level.WARNING, "Zip {0} was not uploaded: {1}", new Object[] {zip.get("ZIP_NAME"), ex.getMessage()}); //NO I18N
                }
            }
            // The lists are fetched again after the loop, so this run's uploads are counted.
            // Completion needs all three checks; until then the status stays as it is for the next
            // run.
            if (zipUtil.getListOfPendingZips().isEmpty() && zipUtil.getListOfZipsToBeUploaded().isEmpty() && zipUtil.isMigrationCompleted()) {
                EntityMetaDataHandler.getInstance().setMigrationStatus(zipUtil.isMigrationCompletedWithFailures()
                        ? OPtoODConstants.MigrationStatus.COMPLETED_WITH_FAILURES : OPtoODConstants.MigrationStatus.COMPLETED);
            }
        } catch (Exception ex) {
            // Any failure while reading or writing state is logged and not rethrown to the task
            // engine.
            LOGGER.log(Level.SEVERE, "Migration step failed", ex); //NO I18N
        }
    }

    @Override
    public void stopTask() {
    }
}
