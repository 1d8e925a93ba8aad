package com.calvodex.servicedesk.v3api.utils;

import java.io.File;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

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
        Criteria crit = new Criteria(Column.getColumn("TempAttachment", "ATTACHMENTID"), uploadId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("TempAttachment", "MODULE"), module, 0)); //NO I18N
        if (!anyUser) {
            crit = crit.and(new Criteria(Column.getColumn("TempAttachment", "USERID"), userId, 0)); //NO I18N
        }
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
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TempAttachment", "FILEPATH"), file.getPath(), 0)); //NO I18N
    }
}
