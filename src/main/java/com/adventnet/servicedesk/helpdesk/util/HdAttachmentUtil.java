/*
 * Links stored attachment records (SDeskAttachment) to the record that owns them, with the module
 * chosen by exact match on its name, and reads saved description-history files from disk.
 * addModuleJoins narrows a query to one owner's attachments, addModuleRow adds the link row that
 * ties a new attachment to its owner, and readHistoryFiles returns the text of one HTML history
 * file. The two module methods accept different name sets: only addModuleJoins knows "Chat", and
 * only addModuleRow knows "Task" and "Release". An unknown name leaves the query or DataObject
 * unchanged.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.AttachmentUtilInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HdAttachmentUtil implements AttachmentUtilInterface {

    /**
     * Shared instance created on the first getInstance call and reused for every later one; being
     * public, it can also be read or replaced directly.
     */
    public static HdAttachmentUtil util = null;

    public static final Logger LOGGER = Logger.getLogger(HdAttachmentUtil.class.getName()); 

    public HdAttachmentUtil() throws Exception {
        LOGGER.log(Level.INFO," HdAttachmentUtil ");
    }

    /**
     * Builds the instance only while util is null, so every later call returns the same object.
     */
    public static HdAttachmentUtil getInstance() throws Exception {
        if (util == null) {
            util = new HdAttachmentUtil();
        }
        return util;
    }

    /**
     * Expects sql to be rooted at SDeskAttachment, because each branch except Chat joins from that
     * table to a link table and keeps only rows whose owner column equals modID. setCriteria
     * replaces any criteria already on sql rather than combining with them. A null moduleName
     * throws on the first equals call.
     */
    @Override
    public SelectQuery addModuleJoins(SelectQuery sql, String moduleName, Long modID){

        Join join = null;
        if (moduleName.equals("Solutions")) {
            join = new Join("SDeskAttachment", "SolutionsAttachment",  new String[]{"ATTACHMENTID"},
                    new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);


            sql.setCriteria(new Criteria(Column.getColumn("SolutionsAttachment", "SOLUTIONID"), modID, QueryConstants.EQUAL));
        } else if(ServiceDeskUtil.isSCPLicense() && moduleName.equals("Product")) {
            join = new Join("SDeskAttachment", "ComponentAttachment",  new String[]{"ATTACHMENTID"},
                    new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sql.setCriteria(new Criteria(Column.getColumn("ComponentAttachment", "COMPONENTID"), modID, QueryConstants.EQUAL));
        } else if (moduleName.equals("Change")) {
            join = new Join("SDeskAttachment", "ChangeFileAttachment",  new String[]{"ATTACHMENTID"},
                           new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            Criteria crit = new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), modID, QueryConstants.EQUAL);
            sql.setCriteria(crit);
        } else if(moduleName.equals("ChangeAssess")) {
            join = new Join("SDeskAttachment", "AssessmentFileAttachment",  new String[]{"ATTACHMENTID"},
                           new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sql.setCriteria(new Criteria(Column.getColumn("AssessmentFileAttachment", "ASSESSMENTID"), modID, QueryConstants.EQUAL));
        } else if(moduleName.equals("ReleaseNotifications")) {
            join = new Join("SDeskAttachment", "ReleaseNotify_Attachments",  new String[]{"ATTACHMENTID"},
                           new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            sql.setCriteria(new Criteria(Column.getColumn("ReleaseNotify_Attachments", "NOTIFICATIONID"), modID, QueryConstants.EQUAL));
        } else if(moduleName.equals("Chat")) {
            // Both joins are LEFT joins, so the chat row is still returned when it has no
            // attachments. Only Chat_Info and ChatAttachments columns are selected.
            sql = null;//We need to reset the query, as we are using a different table for joining.
            Table chatInfoTable = new Table("Chat_Info");
            sql = new SelectQueryImpl(chatInfoTable);
            Join chatAttachmentsJoin = new Join("Chat_Info", "ChatAttachments",  new String[]{"CHAT_INFOID"},
                    new String[]{"CHAT_INFOID"}, Join.LEFT_JOIN);
            sql.addJoin(chatAttachmentsJoin);
            Join attachmentJoin = new Join("ChatAttachments", "SDeskAttachment",  new String[]{"ATTACHMENTID"},
                    new String[]{"ATTACHMENTID"}, Join.LEFT_JOIN);
            sql.addJoin(attachmentJoin);
            sql.addSelectColumn(new Column("Chat_Info", "*"));
            sql.addSelectColumn(new Column("ChatAttachments", "*"));
            sql.setCriteria(new Criteria(new Column("Chat_Info", "CHATID"), modID, QueryConstants.EQUAL));
        }
        
        // join stays null for Chat, whose joins were already added, and for unknown module names,
        // so the query is returned as it is.
        if (join != null) {
            sql.addJoin(join);
        }
        return sql;
    }

    /**
     * Same as the full overload with isDescAsAtachment set to false.
     */
    @Override
    public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attachmentRow,
            Long userID,Long time, String desc) throws Exception {
        return addModuleRow(attDO, moduleName, modId, attachmentRow, userID, time, desc, false);
    }
    
    /**
     * Adds one link row that copies ATTACHMENTID from attachmentRow, so that row must already hold
     * its id. The link is only added to attDO here, and the same attDO is returned. Only the
     * Product and ChangeAssess rows record who attached and when, and only ChangeAssess stores
     * desc, as TITLE.
     */
    @Override
    public DataObject addModuleRow(DataObject attDO, String moduleName, Long modId, Row attachmentRow,
            Long userID,Long time, String desc, boolean isDescAsAtachment) throws Exception {
        
        if (moduleName.equals("Solutions")) {
            Row attRow = new Row("SolutionsAttachment");
            attRow.set("SOLUTIONID",modId);
            attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if(ServiceDeskUtil.isSCPLicense() && moduleName.equals("Product")) {
            Row attRow = new Row("ComponentAttachment");
            attRow.set("COMPONENTID",modId);
            attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
            attRow.set("ATTACHED_BY",userID);
            attRow.set("ATTACHED_ON",time);
            attDO.addRow(attRow);
        } else if (moduleName.equals("Change")) {
            Row attRow = new Row("ChangeFileAttachment");
            attRow.set("CHANGEID", modId);
            attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("Task")) {
            Row attRow = new Row("TaskAttachment");
            attRow.set("TASKID", modId);
            attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if (moduleName.equals("Release")) {
            Row attRow = new Row("ReleaseAttachments");
            attRow.set("RELEASEID", modId);
            attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if(moduleName.equals("ReleaseNotifications")) {
            Row attRow = new Row("ReleaseNotify_Attachments");
            attRow.set("NOTIFICATIONID", modId);
            attRow.set("ATTACHMENTID", attachmentRow.get("ATTACHMENTID"));
            attDO.addRow(attRow);
        } else if(moduleName.equals("ChangeAssess")) {
            Row attRow = new Row("AssessmentFileAttachment");
            attRow.set("ASSESSMENTID", modId);
            attRow.set("ATTACHMENTID",attachmentRow.get("ATTACHMENTID"));
            attRow.set("ATTACHEDBY", userID);
            attRow.set("ATTACHEDON", time);
            attRow.set("TITLE",desc);
            attDO.addRow(attRow);
        }
        return attDO;
    }

    /*--------------------------------------
     * To Read the Request/Resolution Description previous content
     * Handle with Utmost care
     *--------------------------------------*/
    public String readHistoryFiles(Long diffId, String position, Long woID, String columnName) {
        // Builds a path from diffId, position and woID and returns the whole file as a string. For
        // example, diffId 12, position "old" and woID 5 give the file 12_old.html under
        // ../fileAttachments/<portal path>History/Request/<folder for 5>/5/. The portal path is
        // placed directly before "History" with no separator added.
        StringBuilder content = new StringBuilder();
        try {
            // position becomes part of the file name, so directory traversal characters are
            // removed before the name is built.
            position = SecurityUtil.getInstance().removeDirectoryTraversalChars(position);
            String filename = diffId+"_"+position+".html";
            ServiceDeskUtil.getInstance().getAttachmentPath();
            String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
            String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
            String filePath = ".."+File.separator+"fileAttachments"+File.separator+portalBasedPath+"History"+File.separator+"Request"+File.separator+fileRange+File.separator+woID+File.separator+filename;
            // Only "RESOLUTION" selects the Resolution folder; any other value, including null,
            // reads from the Request folder.
            if(columnName != null && columnName.equals("RESOLUTION")) {
                filePath = ".."+File.separator+"fileAttachments"+File.separator+portalBasedPath+"History"+File.separator+"Resolution"+File.separator+fileRange+File.separator+woID+File.separator+filename;
            }
            // The path built above is relative and is converted to an absolute path before the
            // file is opened.
            filePath = AttachmentUtil.getInstance().getAbsolutePath(filePath);
            FileReader fr = new FileReader(filePath);
            int bufferSize = 2048;
            char[] buffer = new char[bufferSize];
            int n = -1;
            // Reads in chunks of 2048 characters and appends only the n characters actually read,
            // because the last read usually fills only part of the buffer.
            while ((n = fr.read(buffer, 0, bufferSize)) != -1) {
                content.append(new String(buffer, 0, n));
            }
            fr.close();
        } catch(Exception e){
         LOGGER.log(Level.SEVERE, "Exception while reading the description history file:: ",e);	
        }
        return content.toString();
    }
}
