/*
 * Manages attachment files and their rows. Temporary uploads live in TempAttachment and are looked
 * up by id, module and user, then removed together with their file. Stored attachments are written
 * under the attachment folder's portal-based module folder, recorded in SDeskAttachment through
 * addRow, and can later be moved to another module, copied, linked to records or found by mail
 * Content-ID. The file on disk and its row are always created together, file first.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.File;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.UUID;
import org.json.JSONArray;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Files uploaded for a module and not yet stored with a record: TempAttachment rows (uploader,
 * module, file path).
 */
public class AttachmentAPIUtil {

    private static final AttachmentAPIUtil INSTANCE = new AttachmentAPIUtil();

    public static AttachmentAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The file of the upload, which the user made for the module (by anyone when anyUser); fails
     * when there is no such upload or its file is gone.
     */
    public File getUploadedTmpFile(long uploadId, Long userId, String module, boolean anyUser) throws Exception {
        // The upload must match both id and module, so an id uploaded for another module is not
        // found.
        Criteria crit = new Criteria(Column.getColumn("TempAttachment", "ATTACHMENTID"), uploadId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("TempAttachment", "MODULE"), module, 0)); //NO I18N
        if (!anyUser) {
            crit = crit.and(new Criteria(Column.getColumn("TempAttachment", "USERID"), userId, 0)); //NO I18N
        }
        // A missing row and a row whose path no longer names a regular file both end in the same
        // exception.
        Row row = DataAccessUtil.getInstance().get("TempAttachment", crit).getRow("TempAttachment"); //NO I18N
        File file = row == null ? null : new File((String) row.get("FILEPATH")); //NO I18N
        if (file == null || !file.isFile()) {
            throw new Exception("No uploaded file " + uploadId + " for " + module); //NO I18N
        }
        return file;
    }

    /** Deletes the uploaded file (when still there) and its upload row. */
    public static void deleteTmpFile(File file) throws DataAccessException {
        if (file.exists()) {
            file.delete();
        }
        // The row is found by the exact path text, so the file must be given with the same path
        // that was stored in FILEPATH.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TempAttachment", "FILEPATH"), file.getPath(), 0)); //NO I18N
    }

    /**
     * Stores a file of a fetched mail; returns its attachment id.
     *
     * @param contentId the Content-ID of an inline image, or null
     */
    public Long addAttachment(String name, InputStream in, String contentId) throws Exception {
        return addAttachment(name, in, contentId, "mail"); //NO I18N
    }

    /**
     * Stores a file of the module (in its folder of the attachment folder); returns its attachment
     * id.
     */
    public Long addAttachment(String name, InputStream in, String contentId, String module) throws Exception {
        // Files go to the attachment root plus the portal-based path plus the module name; mkdirs
        // creates any missing folders.
        File dir = new File(ServiceDeskUtil.getInstance().getAttachmentPath(), ServiceDeskUtil.getInstance().getPortalBasedPath() + module);
        dir.mkdirs();
        // Only the last path component of the given name is kept, and a random UUID prefix keeps
        // two uploads with the same name from landing on the same file. Files.copy without options
        // fails if the target already exists.
        File file = new File(dir, UUID.randomUUID() + "-" + new File(name).getName()); //NO I18N
        // The returned size is the number of bytes copied. The stream is not closed here, so the
        // caller still owns it.
        long size = Files.copy(in, file.toPath());
        return addRow(name, file.getPath(), size, module, contentId);
    }

    private static Long addRow(String name, String path, long size, String module, String contentId) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("SDeskAttachment"); //NO I18N
        row.set("ATTACHMENTNAME", name); //NO I18N
        row.set("ATTACHMENTPATH", path); //NO I18N
        row.set("FILESIZE", size); //NO I18N
        row.set("CREATEDTIME", System.currentTimeMillis()); //NO I18N
        row.set("MODULE", module); //NO I18N
        row.set("CONTENTID", contentId); //NO I18N
        dobj.addRow(row);
        // The id is read back from the data object returned by add, which carries the generated
        // ATTACHMENTID.
        return (Long) DataAccessUtil.getInstance().add(dobj).getFirstValue("SDeskAttachment", "ATTACHMENTID"); //NO I18N
    }

    /**
     * Makes the attachments belong to the module.
     *
     * @param userId the user moving them (not recorded)
     */
    public void updateAttachmentModule(ArrayList<Long> attachmentIds, String module, Long userId) throws Exception {
        // An empty or null list returns before any update query is built.
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return;
        }
        UpdateQuery query = new UpdateQueryImpl("SDeskAttachment"); //NO I18N
        query.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds.toArray(), 8)); //NO I18N
        query.setUpdateColumn("MODULE", module); //NO I18N
        DataAccessUtil.getInstance().update(query);
    }

    /** A copy of the attachment (file and row) for the module; returns the copy's id. */
    public Long copyAttachment(Long attachmentId, String module) throws Exception {
        Row row = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, 0)).getRow("SDeskAttachment"); //NO I18N
        File source = new File((String) row.get("ATTACHMENTPATH")); //NO I18N
        // The copy sits in the source's folder under a fresh UUID-prefixed name, and its row keeps
        // the original display name and Content-ID.
        File copy = new File(source.getParentFile(), UUID.randomUUID() + "-" + new File((String) row.get("ATTACHMENTNAME")).getName()); //NO I18N
        Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return addRow((String) row.get("ATTACHMENTNAME"), copy.getPath(), copy.length(), module, (String) row.get("CONTENTID")); //NO I18N
    }

    /**
     * Links the attachments [{"id"}] to the record: a row (recordColumn, ATTACHMENTID) of the
     * link table each.
     */
    public void linkAttachments(String linkTable, String recordColumn, Long recordId, JSONArray attachments) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        // A null array adds no rows, and the empty data object is then skipped, so nothing is
        // written.
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            Row link = new Row(linkTable);
            link.set(recordColumn, recordId);
            link.set("ATTACHMENTID", attachments.getJSONObject(i).getLong("id")); //NO I18N
            dobj.addRow(link);
        }
        if (!dobj.isEmpty()) {
            DataAccessUtil.getInstance().add(dobj);
        }
    }

    /** The newest attachment with this Content-ID, or null. */
    public Long getAttachmentIdForContentId(String contentId) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "CONTENTID"), contentId, 0)); //NO I18N
        Long id = null;
        // The empty check keeps getRows from being asked for a table the result lacks. Among
        // several rows with this Content-ID, the highest ATTACHMENTID counts as the newest.
        for (java.util.Iterator it = dobj.isEmpty() ? new ArrayList().iterator() : dobj.getRows("SDeskAttachment"); it.hasNext();) { //NO I18N
            Long rowId = (Long) ((Row) it.next()).get("ATTACHMENTID"); //NO I18N
            id = id == null || rowId > id ? rowId : id;
        }
        return id;
    }
}
