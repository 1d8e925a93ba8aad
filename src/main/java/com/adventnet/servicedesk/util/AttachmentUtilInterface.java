/*
 * Lets each module plug its own attachment lookup and linking into shared attachment handling. One
 * method narrows an attachment query to one record's attachments, and the other adds the row
 * linking an attachment to that record.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * A module's part in the attachment handling: how its attachments are found and linked to its
 * records.
 */
public interface AttachmentUtilInterface {

    /** The attachment query (on SDeskAttachment) limited to the module record's attachments. */
    SelectQuery addModuleJoins(SelectQuery sql, String moduleName, Long modID);

    /** Adds the row linking the attachment row to the module record to attDO and returns it. */
    DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attachmentRow, Long userID, Long time, String desc) throws Exception;

    /**
     * Takes the same arguments as the seven-argument form plus isDescAsAtachment; what the flag
     * changes is up to each implementation.
     */
    DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attachmentRow, Long userID, Long time, String desc, boolean isDescAsAtachment) throws Exception;
}
