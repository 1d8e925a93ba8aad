/*
 * Makes one pass over the drop folder each time the task engine calls executeTask. Every .eml file
 * is parsed into an IncomingMail, wrapped in a MailScheduleBean and given to MailProcessor, then
 * moved into a sub-folder by outcome. The thread's user credential is put back after every mail,
 * so each mail starts from the credential the run began with. Files are handled one at a time in
 * sorted order, so a stop leaves the later files in place for the next run.
 */
package com.calvodex.servicedesk.mail.core;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.server.ServiceDeskServer;

/**
 * The mail fetch schedule: reads the .eml files of the mail-drop folder (setting mail.drop.dir)
 * in name order and hands each to MailProcessor. A processed mail is moved to the sub-folder
 * "processed", a refused or failed one to "failed". A FetcherException that stops the fetching
 * ends the run; the mails left wait for the next run.
 */
public class MailFetchTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(MailFetchTask.class.getName());

    @Override
    public void executeTask(TaskContext context) {
        File dropDir = new File(ServiceDeskServer.getSetting("mail.drop.dir")); //NO I18N
        // listFiles returns null when the folder does not exist or cannot be read, and the run
        // then does nothing.
        File[] files = dropDir.listFiles((dir, name) -> name.endsWith(".eml")); //NO I18N
        if (files == null) {
            return;
        }
        // Files sort by their path names, which share one folder, so this is name order, e.g.
        // "0001.eml" before "0002.eml".
        Arrays.sort(files);
        Credential system = AuthUtil.getUserCredential();
        for (File file : files) {
            boolean stop = false;
            // The folder starts as "failed" and changes only after processEMail returns, so a
            // parse error or any exception leaves the mail in "failed".
            String folder = "failed"; //NO I18N
            try (InputStream in = Files.newInputStream(file.toPath())) {
                IncomingMail mail = new IncomingMail(new MimeMessage(Session.getInstance(new Properties()), in), ServiceDeskServer.getSetting("mail.from")); //NO I18N
                MailProcessor.getInstance().processEMail(new MailScheduleBean(mail));
                folder = "processed"; //NO I18N
                LOGGER.log(Level.INFO, "Mail {0} processed: {1}", new Object[] {file.getName(), mail.moduleBean}); //NO I18N
            } catch (FetcherException ex) {
                LOGGER.log(Level.WARNING, "Mail " + file.getName() + " not processed: " + ex.getMessage(), ex.getCause()); //NO I18N
                if (ex.doPopulateSystemLog()) {
                    ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "Mail Fetching", ex.getMessage(), ex.getLogDetails(), ex.getLogType(), ex.getOperation()); //NO I18N
                }
                // Only a FetcherException can stop the run; any other exception fails just this
                // one mail.
                stop = ex.isStopMailFetching();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Mail " + file.getName() + " cannot be read", ex); //NO I18N
            } finally {
                // Runs whatever the outcome. When no credential was set at the start, a new one
                // for the system user is set instead; if looking up the system user throws, the
                // IllegalStateException ends executeTask.
                AuthUtil.setUserCredential(system != null ? system : new Credential(null, systemUser(), null, Collections.emptyList()));
            }
            // The mail that caused a stop is still moved into "failed" before the run ends, so it
            // is not read again on the next run.
            move(file, folder);
            if (stop) {
                LOGGER.log(Level.SEVERE, "Mail fetching stopped for this run"); //NO I18N
                return;
            }
        }
    }

    private static Long systemUser() {
        try {
            return ServiceDeskUtil.getInstance().getSystemUser();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void move(File file, String folder) {
        File target = new File(file.getParentFile(), folder);
        try {
            target.mkdirs();
            // A file of the same name already in the target folder is overwritten. When the move
            // fails, the file stays in the drop folder and is read again on the next run.
            Files.move(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot move the mail " + file, ex); //NO I18N
        }
    }

    @Override
    public void stopTask() {
    }
}
