/*
 * Writes request notes straight to the WorkOrderNotes table: addNotes builds one row in a fresh
 * data object, stamps it with the current time and returns the id assigned when the data object is
 * added.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The notes of requests (WorkOrderNotes rows).
 */
public class RequestNotesAPIUtil {

    private static final RequestNotesAPIUtil INSTANCE = new RequestNotesAPIUtil();

    public static RequestNotesAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a note to the request; returns its id. The last three arguments (tell the technician
     * "on", count as first response, add to linked requests) are not acted on: no notification,
     * response tracking or request links are kept for notes here.
     *
     * @param isPublic "true" when the requester may see the note
     */
    public Long addNotes(Long workOrderId, String notesText, Long userId, String isPublic, String notifyTechnician, Boolean markFirstResponse,
            Boolean addToLinkedRequests) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("WorkOrderNotes"); //NO I18N
        row.set("WORKORDERID", workOrderId); //NO I18N
        row.set("USERID", userId); //NO I18N
        row.set("NOTESTEXT", notesText); //NO I18N
        // The note date comes from the server clock at insert, never from the caller.
        row.set("NOTESDATE", System.currentTimeMillis()); //NO I18N
        // Only the exact string "true" makes a note public; null, "TRUE" or any other text stores
        // false.
        row.set("ISPUBLIC", "true".equals(isPublic)); //NO I18N
        dobj.addRow(row);
        // NOTESID is read from the data object that add returns, because the id exists only once
        // the row is inserted.
        return (Long) DataAccessUtil.getInstance().add(dobj).getFirstValue("WorkOrderNotes", "NOTESID"); //NO I18N
    }
}
