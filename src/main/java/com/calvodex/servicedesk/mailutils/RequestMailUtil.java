/*
 * Turns incoming mail into service desk request changes. It finds the request a reply belongs to,
 * decides whether a closed request is reopened or a new one is raised, parses delimiter-marked
 * email commands into a WorkOrder bean, prunes and validates that bean against the chosen template
 * and its allowed values, and posts a reply as a request notification through the internal API.
 * getEntityBeanObjectForWorkOrder fills the bean first. removeExtraFieldsInBean then resolves
 * template, users and site, calls handleAllowedValues, and logs mandatory fields left in a shared
 * toFill list. SDPThreadLocal carries the reopen prediction and bounced-mail flags. Several
 * protected hooks that do nothing here are called only when ServiceDeskUtil.isMSPOrSCP() is true.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMailUtil {

    private static Logger logger = Logger.getLogger(RequestMailUtil.class.getName());

    /**
     * Lazy holder: the static block runs once, on the first getInstance() call, because the JVM
     * initialises a nested class only when it is first used. It asks ServiceDeskUtil for a class
     * registered under REQUEST_MAIL_UTIL and falls back to this class when that returns null. If
     * the lookup or the cast throws, the exception is logged and instance stays null, so every
     * later getInstance() returns null.
     */
    private static class ObjectHolder {

        public static RequestMailUtil instance = null;

        static {
            try {
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                // The registered object must extend RequestMailUtil; any other type fails the cast
                // and ends in the catch block below.
                instance = (RequestMailUtil) sdUtil.getUtilClassInstance("REQUEST_MAIL_UTIL", null);
                if (instance == null) {
                    instance = new RequestMailUtil();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Unable to instantiate class for RequestMailUtil:", ex);
            }
        }
    }

    /**
     * Protected, so instances come from ObjectHolder, subclasses or this package; other code goes
     * through getInstance().
     */
    protected RequestMailUtil() {
    }

    public static RequestMailUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Overload that ignores the mail and reads the request by id alone; a subclass can override it
     * to use the mail.
     */
    public DataObject getWODOFromParentID(Long woId, IncomingMail incomingMail) throws Exception {
        return getWODOFromParentID(woId);
    }

    /**
     * Reads one request with its WorkOrderStates row and its WorkOrder_Queue row, selecting every
     * column of the three tables, for the given WORKORDERID. The join to WorkOrderStates and the
     * join to WorkOrder_Queue pass different join-type codes, 2 and 1. Each call runs a fresh
     * query through DataAccessUtil, with no caching.
     */
    public DataObject getWODOFromParentID(Long woId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join j3=new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        sqImpl.addJoin(j3);
        Join j4 = new Join("WorkOrder", "WorkOrder_Queue",
                new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqImpl.addJoin(j4);
        sqImpl.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqImpl.addSelectColumn(new Column("WorkOrder_Queue", "*"));
        DataObject dataO = DataAccessUtil.getInstance().get(sqImpl);
        logger.log(Level.FINE, " getWODO4ThreadedRequest dataO for woId : {0}", new Object[]{dataO});

        return dataO;
    }

    /**
     * Finds the request a reply threads onto through the notification ids stored on the mail for
     * its reply, message and reference headers. Each id that is set joins the list. When none is
     * set, no query runs and an empty WritableDataObject is returned, so callers test isEmpty()
     * rather than null. Several ids may point at different requests, so the result can hold more
     * than one WorkOrder row.
     */
    public DataObject getWODOFromHeader(IncomingMail incomingMail) throws Exception {
        List<Long> idList = new ArrayList<Long>();
        if (incomingMail.notificationIdForReplyId != null) {
            idList.add(incomingMail.notificationIdForReplyId);
        }
        if (incomingMail.notificationIdForMessageId != null) {
            idList.add(incomingMail.notificationIdForMessageId);
        }
        if (incomingMail.notificationIdForReferenceId != null) {
            idList.add(incomingMail.notificationIdForReferenceId);
        }
        DataObject dataO;
        if (!idList.isEmpty()) {
            // Starts from Notify_WorkOrder, the table holding NOTIFICATIONID next to WORKORDERID.
            // It then joins WorkOrder, its states and its queue with the same join codes as
            // getWODOFromParentID.
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
            Join j2 = new Join("Notify_WorkOrder", "WorkOrder",
                    new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sqImpl.addJoin(j2);
            Join j3=new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
            sqImpl.addJoin(j3);
            Join j4 = new Join("WorkOrder", "WorkOrder_Queue",
                    new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sqImpl.addJoin(j4);
            // All collected ids go into one criteria as an array with comparator code 8.
            // Notify_WorkOrder columns are selected as well, so the result shows which
            // notification matched.
            sqImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), idList.toArray(), 8));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrder", "*"));
            sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
            sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
            sqImpl.addSelectColumn(new Column("WorkOrder_Queue", "*"));
            dataO = DataAccessUtil.getInstance().get(sqImpl);
        } else {
            dataO = new WritableDataObject();
        }
        logger.log(Level.FINE, " getWODO4ThreadedRequest dataO using both message and replyid based : {0}", new Object[]{dataO});

        return dataO;
    }

    /**
     * Returns the threading decision after applying the global reopen setting to the parent
     * request; it can only turn true into false, never false into true. Nothing changes when the
     * parent is not found, the setting is empty or unknown, or the parent is not in the status
     * named Closed. With setting New, a closed parent leads to a new request. With TimePeriod,
     * that happens only when the parent was completed at least the configured number of days ago.
     * In both cases a prediction of Retain Closure keeps threading and stores
     * reopenprediction=nonewticket in SDPThreadLocal.
     */
    public boolean checkRequestReopenOption(boolean isThreadedReq, Long parentId, String ziaPrediction) throws Exception {

        String globalReqOption = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
        HashMap<String, List<String>> reqTablesList = new HashMap<>();
        reqTablesList.put("WorkOrder", Arrays.asList(new String[]{"COMPLETEDTIME"}));
        reqTablesList.put("WorkOrderStates", Arrays.asList(new String[]{"STATUSID"}));

        // Loads only COMPLETEDTIME and STATUSID, the two columns the checks below read.
        DataObject parentWODO = WorkOrderUtil.getInstance().getWorkOrderDO(parentId, reqTablesList);

        if (!parentWODO.isEmpty()) {
            if (globalReqOption != null && !"".equals(globalReqOption)) {
                Row woRow = parentWODO.getFirstRow("WorkOrder");
                Row wosRow = parentWODO.getRow("WorkOrderStates");
                Long statusID = (Long) wosRow.get("STATUSID");
                Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
                logger.log(Level.INFO, "ziaprediction::{0}", new Object[]{ziaPrediction});
                // Status is compared by id with the status looked up by the name Closed; any other
                // status leaves the flag as passed in.
                if (globalReqOption.equals("New") && (statusID.equals(closedID))) {
                    if ("Retain Closure".equalsIgnoreCase(ziaPrediction)) {
                        HashMap reopenMap = new HashMap();
                        reopenMap.put("reopenprediction", "nonewticket");
                        SDPThreadLocal.set(reopenMap);
                    } else {
                        isThreadedReq = false;
                    }
                } else if (globalReqOption.equals("TimePeriod") && (statusID.equals(closedID))) {
                    // The configured day count is a string; new Long below throws
                    // NumberFormatException for a non-numeric value, and that exception leaves
                    // this method.
                    String varReOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                    // COMPLETEDTIME is compared with System.currentTimeMillis(), so both are epoch
                    // milliseconds.
                    long coTime = (Long) woRow.get("COMPLETEDTIME");
                    long varsysTime = new Long(System.currentTimeMillis());
                    // Whole days since completion, with integer division truncating at each step.
                    // Example: completed 92 hours ago gives 331200 seconds, 5520 minutes, 92 hours
                    // and then 3 days. With a setting of 3 the mail becomes a new request; with 4
                    // the reply still threads.
                    long diffTime = ((varsysTime / 1000) - (coTime / 1000)) / 60 / 60 / 24;
                    logger.log(Level.INFO, "Completed Time {0}:::::::::Sys Time {1}:::::::::: {2}", new Object[]{coTime, varsysTime, diffTime});
                    logger.log(Level.INFO, "varReOpenDays{0}", new Object[]{varReOpenDays});
                    if (diffTime >= new Long(varReOpenDays)) {
                        if ("Retain Closure".equalsIgnoreCase(ziaPrediction)) {
                            HashMap reopenMap = new HashMap();
                            reopenMap.put("reopenprediction", "nonewticket");
                            SDPThreadLocal.set(reopenMap);
                        } else {
                            isThreadedReq = false;
                        }
                    }
                }

            }
        }
        logger.log(Level.INFO, "isThreadedReq (after GlobalReqReOpenOption check) :::{0} ", new Object[]{isThreadedReq});

        return isThreadedReq;
    }

    /**
     * Adds one WorkOrder_Recipients row per comma-separated address in the to, cc and bcc strings,
     * tagged TO, CC or BCC and tied to the WORKORDERID of dataObj's WorkOrder row. A null list, or
     * the placeholder Not Provided in any case, adds nothing. Addresses are lowercased and
     * duplicates are not merged. Rows only join dataObj; nothing is written to the database here.
     * A failure on one address prints its stack trace and the loop goes on with the next address.
     */
    public void addWorkOrder_RecipientsEntries(String toAddress, String ccAddress, String bccAddress, DataObject dataObj) throws Exception {

        // Precondition: dataObj already holds a WorkOrder row whose WORKORDERID is set; all three
        // loops copy that id.
        Row woRow = dataObj.getRow("WorkOrder");
        if ((toAddress != null) && !toAddress.equalsIgnoreCase("Not Provided")) {
            logger.log(Level.FINE, "Inside 'To' address parsing... : {0}", toAddress);
            String[] list = toAddress.split(",");

            for (String eachAdd : list) {
                try {
                    eachAdd = eachAdd.toLowerCase();
                    logger.log(Level.FINE, "eachAdd lower case: {0}", eachAdd);
                    Row wo_rec = new Row("WorkOrder_Recipients");
                    wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
                    wo_rec.set("RECIPIENT_EMAIL", eachAdd);
                    wo_rec.set("TO_CC_BCC", "TO");
                    logger.log(Level.FINE, "Adding address...");
                    dataObj.addRow(wo_rec);
                } catch (Exception etttn) {
                    etttn.printStackTrace();
                }

            }
        }
        if ((ccAddress != null) && !ccAddress.equalsIgnoreCase("Not Provided")) {
            logger.log(Level.FINE, "Inside 'CC' address parsing : {0} ...", ccAddress);
            String[] list = ccAddress.split(",");
            for (String eachAdd : list) {
                try {
                    eachAdd = eachAdd.toLowerCase();
                    logger.log(Level.FINE, "eachAdd lower case: {0}", eachAdd);
                    Row wo_rec = new Row("WorkOrder_Recipients");
                    wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
                    wo_rec.set("RECIPIENT_EMAIL", eachAdd);
                    wo_rec.set("TO_CC_BCC", "CC");
                    logger.log(Level.FINE, "Adding address...");
                    dataObj.addRow(wo_rec);
                } catch (Exception etttn) {
                    etttn.printStackTrace();
                }
            }
        }
        if ((bccAddress != null) && !bccAddress.equalsIgnoreCase("Not Provided")) {
            logger.log(Level.FINE, "Inside 'BCC' parsing .. : {0}", bccAddress);
            String[] list = bccAddress.split(",");
            for (String eachAdd : list) {
                try {
                    eachAdd = eachAdd.toLowerCase();
                    logger.log(Level.FINE, "eachAdd lower case: {0}", eachAdd);
                    Row wo_rec = new Row("WorkOrder_Recipients");
                    wo_rec.set("WORKORDERID", woRow.get("WORKORDERID"));
                    wo_rec.set("RECIPIENT_EMAIL", eachAdd);
                    wo_rec.set("TO_CC_BCC", "BCC");
                    logger.log(Level.FINE, "Adding address...");
                    dataObj.addRow(wo_rec);
                } catch (Exception etttn) {
                    etttn.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the bounced-mail flags from the SDPThreadLocal map. Returns null when there is no map
     * or it has no isBouncedMail entry. Otherwise both values are copied through String.valueOf,
     * so a missing subject becomes the text null. addConversationViaAPI treats only the exact
     * string true as bounced.
     */
    public HashMap getBouncedMailVariables() {
        HashMap bouncedMailMap = new HashMap();
        HashMap threadLocalMap = (HashMap) SDPThreadLocal.get();
        if (threadLocalMap == null || threadLocalMap.get("isBouncedMail") == null) {
            return null;
        }
        bouncedMailMap.put("isBouncedMail", String.valueOf(threadLocalMap.get("isBouncedMail")));
        bouncedMailMap.put("bouncedMailSubject", String.valueOf(threadLocalMap.get("bouncedMailSubject")));
        return bouncedMailMap;
    }

    /**
     * Parses email commands from the mail body into woBean. A command has the form delimiter,
     * field=value, delimiter, using the delimiter from EmailCommandConfig; with no delimiter
     * configured, nothing is parsed. Known field names, matched ignoring case, map to bean
     * properties or to lookup objects holding only a name. Any other name becomes an additional
     * field keyed by its lowercased name. A later command for the same field overwrites the
     * earlier one.
     */
    public void getEntityBeanObjectForWorkOrder(String contentStr, WorkOrder woBean, Long userID) throws Exception {
        if (woBean == null) {
            woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        }

        contentStr = contentStr.trim();
        String parseId = EmailCommandConfig.getEmailCommandConfig().getEmailCommandDelimiter();
        if (MailUtilities.isNullOrEmptyString(parseId)) {
            logger.log(Level.INFO, "Passed command delimiter is empty. So, couldn't extract email command properties from content");
            return;
        }
        String EQUAL = "=";
        int parseIdLen = parseId.length();
        int index = contentStr.indexOf(parseId);
        int equalIndex = -1;
        EntityBeanObject requester = null;
        EntityBeanObject technician = null;
        JSONObject closureInfo = null;
        EntityBeanObject editor = null;
        EntityBeanObject additionalFields = null;

        // For isMSPOrSCP() the technician and requester beans exist from the start, so
        // handleForOtherFields below always receives non-null objects to fill. Empty ones are
        // still dropped after the loop.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            technician = EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
            requester = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
        }
        // Field names whose newlines are kept; they are compared in lowercase against the parsed
        // field name.
        ArrayList<String> multiLineFieldsName = new ArrayList<String>(Arrays.asList("impactdetails","closecomment","update_reason"));
        ArrayList<String> htmlFieldsName = new ArrayList<String>(Arrays.asList("resolution", "description"));
        // Adds the lowercased display names of multi-line additional fields, filtered from the
        // cached request UDF data. The filter keeps IS_UDF true, FIELD_TYPE Multi Line, and a
        // TABLENAME matching the WorkOrder_*Fields* or Service* pattern.
        Criteria udfMultiLineCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, 0);
        udfMultiLineCriteria = udfMultiLineCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Multi Line", 0));
        Criteria udfRequestFields = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_*Fields*", 2);
        udfRequestFields = udfRequestFields.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Service*", 2));
        udfMultiLineCriteria = udfMultiLineCriteria.and(udfRequestFields);

        DataObject udfDo = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
        DataObject dob = udfDo.getDataObject("ColumnAliases", udfMultiLineCriteria);

        if (dob.containsTable("ColumnAliases") && dob.size("ColumnAliases") > 0) {
            Iterator woItr = dob.getRows("ColumnAliases");
            while (woItr.hasNext()) {
                Row row = (Row) woItr.next();
                String udfFieldDisplayName = (String) row.get("ALIASNAME");
                multiLineFieldsName.add(udfFieldDisplayName.toLowerCase());
            }
        }
        // Commands have the form <delimiter>field=value<delimiter>
        while (index != -1) {
            // Worked example with delimiter @@ and body @@subject=Printer down@@
            // @@priority=High@@. At index 0, equalIndex is 9 and the next delimiter at 22 lies
            // after the equals sign, so field is subject and value is Printer down. The next
            // search starts at 24, past the closing delimiter, and finds the opener of the
            // priority command at 25. A body with no further equals sign ends parsing.
            equalIndex = contentStr.indexOf(EQUAL, (index + parseIdLen));
            if (equalIndex == -1) {
                break;
            }
            // A delimiter before the next equals sign means the current opener starts no command,
            // so parsing moves on to that delimiter. When no delimiter follows at all,
            // nextParseIndex is -1, which is below equalIndex, so index becomes -1 and the loop
            // ends.
            int nextParseIndex = contentStr.indexOf(parseId, (index + parseIdLen));
            if (nextParseIndex < equalIndex) {
                index = nextParseIndex;
                continue;
            }
            int endIndex = -1;
            if (equalIndex >= (index + parseIdLen)) {
                String field = contentStr.substring(index + parseIdLen, equalIndex);
                if (field != null) {
                    field = field.trim();
                }
                if (!field.equals("")) {
                    // Newlines inside a field name are removed, so a name wrapped across lines
                    // still matches.
                    field = field.replaceAll("\\n", "");

                    // The value runs from the equals sign to the next delimiter. With no closing
                    // delimiter, the last command is dropped and parsing stops.
                    endIndex = contentStr.indexOf(parseId, equalIndex);
                    if (endIndex == -1) {
                        break;
                    }
                    String value = contentStr.substring(equalIndex + 1, endIndex);
                    if (value != null) {
                        value = value.trim();
                    }
                    // Empty values set nothing. The literal values NULL and 0 are kept here:
                    // handleAllowedValues reads them as requests to clear a field, and
                    // removeExtraFieldsInBean drops a requester given that way on edit.
                    if (!value.equals("")) {
                        value = StringUtil.getInstance().getUnHTMLTrimmedString(value, 3500);
                        // Newlines are handled by field kind: single-line fields lose them,
                        // resolution and description turn them into <br /> tags, and the
                        // multi-line names gathered above keep them. Example: a subject written as
                        // Printer on one line and down on the next becomes Printerdown.
                        if (!multiLineFieldsName.contains(field.toLowerCase()) && !htmlFieldsName.contains(field.toLowerCase())) {
                            value = value.replaceAll("\\n", "");
                        } else if (htmlFieldsName.contains(field.toLowerCase())) {
                            value = value.replaceAll("\\n", "<br />");
                        }

                        // REQUESTID names the request to update. The id goes through
                        // checkParentRequest and, when that returns non-null, is stored as a
                        // string under workOrderID, which removeExtraFieldsInBean reads for
                        // EditRequest. A non-numeric id throws in new Long, is logged, and leaves
                        // workOrderID unset.
                        if (field.equalsIgnoreCase("REQUESTID")) {
                            try {
                                Long woId = new Long(value);
                                woId = WorkOrderUtil.getInstance().checkParentRequest(woId);
                                if (woId != null) {
                                    woBean.put("workOrderID", woId.toString());
                                }
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while trying to get parent id for the request id", e);
                            }

                        } else if (field.equalsIgnoreCase("OPERATION")) {
                            woBean.put("operation", value);

                        } else if (field.equalsIgnoreCase("subject")) {
                            // Subjects longer than 250 characters keep their first 250; a
                            // 300-character subject loses its last 50.
                            if (value.length() > 250) {
                                woBean.setSubject(value.substring(0, 250));
                            } else {
                                woBean.setSubject(value);
                            }

                        } else if (field.equalsIgnoreCase("duebytime") || field.equalsIgnoreCase("duebydate")) {
                            // Values NULL and 0 leave the due-by time unset. Other values are
                            // converted to a numeric string by APIUtil and then parsed; a
                            // conversion failure is logged and the field is skipped.
                            if ((value != null) && !value.equals("NULL") && !value.equals("") && !value.equals("0")) {
                                try {
                                    value = APIUtil.getInstance().convertDateToLong(value);
                                    woBean.setDueByTime(Long.parseLong(value));
                                } catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Exception while converting date value for field : {0}. ", new Object[]{field});
                                    ex.printStackTrace();
                                }
                            }

                        } else if (field.equalsIgnoreCase("frduebytime") || field.equalsIgnoreCase("Response DueBy Time")) {
                            // Same rules as the due-by time, for the first-response due-by, which
                            // can also be given under the name Response DueBy Time.
                            if ((value != null) && !value.equals("NULL") && !value.equals("") && !value.equals("0")) {
                                try {
                                    value = APIUtil.getInstance().convertDateToLong(value);
                                    woBean.setFRDueByTime(Long.parseLong(value));
                                } catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Exception while converting date value for field : {0}. ", new Object[]{field});
                                    ex.printStackTrace();
                                }
                            }

                        } else if (field.equalsIgnoreCase("callbackurl")) {
                            if (value != null && !value.equals("NULL") && !value.equals("")) {
                                // Callback URLs are cut to their first 50 characters; the value
                                // NULL leaves the field unset.
                                if (value.length() > 50) {
                                    woBean.setCallBackURL(value.substring(0, 50));
                                } else {
                                    woBean.setCallBackURL(value);
                                }
                            }

                        } else if (field.equalsIgnoreCase("description")) {
                            // Description HTML is passed through getCleanHTML before it is stored,
                            // as resolution is further down.
                            value = StringUtil.getInstance().getCleanHTML(value);
                            woBean.setDescription(value);

                        } else if (field.equalsIgnoreCase("category")) {
                            // Lookup fields, from category down to impact, are sent as a bean of
                            // the matching entity holding only a name. handleAllowedValues later
                            // checks that name against the template's allowed values and removes
                            // it when it is not allowed.
                            EntityBeanObject category = EntityBeanObject.getNewBeanObject(Entity.getByName("category"));
                            category.put("name", value);
                            woBean.put("category", category);

                        } else if (field.equalsIgnoreCase("subcategory")) {
                            EntityBeanObject subcategory = EntityBeanObject.getNewBeanObject(Entity.getByName("subcategory"));
                            subcategory.put("name", value);
                            woBean.put("subcategory", subcategory);

                        } else if (field.equalsIgnoreCase("item")) {
                            EntityBeanObject item = EntityBeanObject.getNewBeanObject(Entity.getByName("item"));
                            item.put("name", value);
                            woBean.put("item", item);

                        } else if (field.equalsIgnoreCase("status")) {
                            EntityBeanObject status = EntityBeanObject.getNewBeanObject(Entity.getByName("status"));
                            status.put("name", value);
                            woBean.put("status", status);

                        } else if (field.equalsIgnoreCase("level")) {
                            EntityBeanObject level = EntityBeanObject.getNewBeanObject(Entity.getByName("level"));
                            level.put("name", value);
                            woBean.put("level", level);

                        } else if (field.equalsIgnoreCase("mode")) {
                            EntityBeanObject modeJson = EntityBeanObject.getNewBeanObject(Entity.getByName("mode"));
                            modeJson.put("name", value);
                            woBean.put("mode", modeJson);

                        } else if (field.equalsIgnoreCase("priority")) {
                            EntityBeanObject priority = EntityBeanObject.getNewBeanObject(Entity.getByName("priority"));
                            priority.put("name", value);
                            woBean.put("priority", priority);

                        } else if (field.equalsIgnoreCase("urgency")) {
                            EntityBeanObject urgency = EntityBeanObject.getNewBeanObject(Entity.getByName("urgency"));
                            urgency.put("name", value);
                            woBean.put("urgency", urgency);

                        } else if (field.equalsIgnoreCase("impact")) {
                            EntityBeanObject impact = EntityBeanObject.getNewBeanObject(Entity.getByName("impact"));
                            impact.put("name", value);
                            woBean.put("impact", impact);
                        } else if (field.equalsIgnoreCase("IMPACTDETAILS")){
                            woBean.put("impact_details", value);
                        }else if (field.equalsIgnoreCase("group")) {
                            // The group bean uses the entity support_group but is stored under the
                            // key group, which validateGroupCompatibility and handleAllowedValues
                            // look up.
                            EntityBeanObject group = EntityBeanObject.getNewBeanObject(Entity.getByName("support_group"));
                            group.put("name", value);
                            woBean.put("group", group);
                            logger.log(Level.INFO, "Request Group details given in Mail: {0}", new Object[]{group});

                        } else if (field.equalsIgnoreCase("technician")) {
                            // Technician name and email go into one bean, so TECHNICIAN and
                            // TECHNICIANEMAIL combine in any order; the bean is attached as
                            // technician after the loop. Requester and editor follow the same
                            // pattern.
                            if (technician == null) {
                                technician = EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
                            }
                            technician.put("name", value);
                        } else if (field.equalsIgnoreCase("TECHNICIANEMAIL")){
                            if (technician == null) {
                                technician = EntityBeanObject.getNewBeanObject(Entity.getByName("technician"));
                            }
                            technician.put("email_id", value);
                        }
                        else if (field.equalsIgnoreCase("requester")) {
                            if (requester == null) {
                                requester = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
                            }
                            requester.put("name", value);
                            
                        } else if (field.equalsIgnoreCase("REQUESTEREMAIL")){
                           if (requester == null) {
                                requester = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
                            }
                            requester.put("email_id", value);
                        } else if (field.equalsIgnoreCase("REQUESTTEMPLATE")) {
                            EntityBeanObject requesttemplate = EntityBeanObject.getNewBeanObject(Entity.getByName("request_template"));
                            requesttemplate.put("name", value);
                            woBean.put("template", requesttemplate);

                        } else if (field.equalsIgnoreCase("REQUESTTYPE")) {
                            EntityBeanObject requesttype = EntityBeanObject.getNewBeanObject(Entity.getByName("request_type"));
                            requesttype.put("name", value);
                            woBean.put("request_type", requesttype);

                        } else if (field.equalsIgnoreCase("site")) {
                            EntityBeanObject site = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
                            site.put("name", value);
                            woBean.put("site", site);
                            logger.log(Level.INFO, "Request Site details given in Mail: {0}", new Object[]{site});

                        } else if (field.equalsIgnoreCase("ASSET") && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                            Long assetId = getAssetIdFromAssetName(userID, value);
                            if (assetId != null) {
                                EntityBeanObject asset = EntityBeanUtil.getTempObject(Entity.getByName("asset"),assetId);
                                asset.put("id", assetId);
                                JSONArray assetArray = new JSONArray();
                                assetArray.put(asset);
                                // setAssets replaces any earlier list, so only the last ASSET
                                // command counts.
                                woBean.setAssets(assetArray);
                            }
                        } else if (field.equalsIgnoreCase("resolution")) {
                            String resolution = value;
                            // Escaped angle brackets are unescaped first, so markup written as
                            // &lt;b&gt; reaches getCleanHTML as real tags.
                            resolution = resolution.replaceAll("&lt;", "<");
                            resolution = resolution.replaceAll("&gt;", ">");
                            resolution = StringUtil.getInstance().getCleanHTML(resolution);
                            woBean.setResolutionContent(resolution);
                        } else if (field.equalsIgnoreCase("UPDATE_REASON")) {
                            woBean.put("update_reason", value);
                        } else if (field.equalsIgnoreCase("MEMO")) {
                            woBean.put("memo", value);
                        } else if (field.equalsIgnoreCase("CLOSECOMMENT")) {
                            // CLOSECOMMENT, closeAccepted and closurecode all add to one
                            // closure_info object, created on first use.
                            if (closureInfo == null) {
                                closureInfo = new JSONObject();
                            }
                            closureInfo.put("closure_comments", value);
                        } else if (field.equalsIgnoreCase("closeAccepted")) {
                            if (closureInfo == null) {
                                closureInfo = new JSONObject();
                            }
                            closureInfo.put("requester_ack_resolution", value);
                        } else if (field.equalsIgnoreCase("editor")) {
                            if (editor == null) {
                                editor = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
                            }
                            editor.put("name", value);
                        } else if (field.equalsIgnoreCase("EDITOREMAIL")){
                            if (editor == null) {
                                editor = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
                            }
                            editor.put("email_id", value);
                        } else if (field.equalsIgnoreCase("closurecode")) {
                            // Only closure codes that getClosureCodeId resolves are kept; an
                            // unknown code is dropped without a log entry.
                            if (WorkOrderUtil.getInstance().getClosureCodeId(value) != null) {
                                if (closureInfo == null) {
                                    closureInfo = new JSONObject();
                                }
                                EntityBeanObject closureCode = Entity.getByName("request_closure_code").getNewBeanObject();
                                closureCode.put("name", value);
                                closureInfo.put("closure_code", closureCode);
                            }
                        } else if (field.equalsIgnoreCase("FCR")){
                            woBean.put("is_fcr", value);
                        } else if (field.equalsIgnoreCase("interestedParty")){
                            // The address list is stripped of HTML by MailAPI, split on commas and
                            // sent as email_ids_to_notify.
                            value = MailAPI.getInstance().removeHTMLInMailAddress(value);
                            String[] emailCC = value.split(",");
                            JSONArray emailArray = new JSONArray();
                            for(String email : emailCC){
                                emailArray.put(email);
                            }
                            woBean.put("email_ids_to_notify", emailArray);
                        } else {   
                            // Unknown names go to the isMSPOrSCP() hook first. The base hook
                            // returns false, so they fall back to additional fields; outside
                            // isMSPOrSCP() the hook is never called.
                            if (!ServiceDeskUtil.isMSPOrSCP() || !handleForOtherFields(field, value, woBean, technician, requester)) {
                                // Example: res_12.qstn_select_3 matches. The part after the dot,
                                // qstn_select_3, is passed to getTransformedQstnAPIKey, and the
                                // display value of that key's dynamic field becomes the name. If
                                // either lookup gives null, the lowercased name is kept.
                                String pattern = "^res\\_\\d+\\.qstn\\_(select|text|check|radio)\\_\\d+$";
                                field = field.toLowerCase();
                                // Resource question keys are mapped to the display name of their dynamic field
                                if(field.matches(pattern)){
                                    String questionKey = field.split("\\.")[1];
                                    String newQuestionKey = WorkOrderAPIUtil.getInstance().getTransformedQstnAPIKey(questionKey);
                                    DynamicField dynamicField = newQuestionKey != null ? (DynamicField) APIFrameworkUtil.getDynamicField(newQuestionKey,Entity.getByName("request")) : null;
                                    field = dynamicField != null ? dynamicField.getDisplayValue() : field;
                                }
                                if(additionalFields==null){
                                    additionalFields = Entity.getByName("udf_field").getNewBeanObject();
                                }
                                // Additional fields are keyed by name, not by field key;
                                // handleAllowedValues matches them to template fields by label,
                                // ignoring case.
                                additionalFields.put(field,value);
                            }
                        }
                    }
                } else {
                    endIndex = index;
                }
            }
            index = contentStr.indexOf(parseId, endIndex + parseIdLen);
        }
        // Sub-objects are attached only when they hold at least one key, so an unused pre-created
        // requester or technician bean never reaches woBean.
        if (requester != null && requester.length() > 0) {
            woBean.put("requester", requester);
        }
        if (technician != null && technician.length() > 0) {
            woBean.put("technician", technician);
        }
        if (closureInfo != null && closureInfo.length() > 0) {
            woBean.put("closure_info", closureInfo);
        }
        if (additionalFields != null && additionalFields.length() > 0) {
            woBean.put("udf_fields",additionalFields); 
        }
        if (editor != null && editor.length() > 0) {
            woBean.put("editor", editor);
        }
        logger.log(Level.FINE, "Fields parsed from Email : {0}", new Object[]{woBean});
    }

    /**
     * Hook for field names the parser does not know, called only under isMSPOrSCP(). Returning
     * true means the field was consumed and is not stored as an additional field; the base version
     * consumes nothing.
     */
    public boolean handleForOtherFields(String field, String value, WorkOrder woBean, JSONObject technician, JSONObject requester) throws Exception {
        return false;
    }

    /**
     * Validates parsed values against the allowed values of the given template, walking every key
     * of templateFields. Additional fields are rebuilt from the bean's label-keyed udf_fields into
     * a new object keyed by field key, so values under labels the template lacks are dropped.
     * Other keys are checked by id or name, with role rules for technician, group and resolution.
     * Cleared and rejected values go to includeMandatoryFieldsInList. Any exception is printed and
     * swallowed, leaving the bean as far as processing got.
     */
    public void handleAllowedValues(WorkOrder woBean, JSONObject templateFields, Long templateId, IncomingMail incomingMail, String operation, ArrayList toFill) throws Exception {
        try {
            logger.log(Level.INFO, "Going to validate email command fields based on allowed values");

            ArrayList<Long> tempIdList = new ArrayList<>();
            tempIdList.add(templateId);
            String userType = ServiceDeskUtil.getInstance().getUserType();
            JSONObject allValues = WorkOrderAPIUtil.getInstance().getAllAllowedValues(tempIdList, true, null);
            JSONObject allAllowedValues = allValues.getJSONObject("allowed_values");
            // Caps on how many options a multi-select or check-box field keeps, read from global
            // config. A non-numeric setting throws and ends in the outer catch.
            int maxOptions4MultiSelect = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "Multi_Select_Additional_Field"));
            int maxOptions4CheckBox = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "CheckBox_Additional_Field"));
            JSONObject udfFieldsJSON = null;
            JSONObject updatedUDFJSON = new JSONObject();
            if (woBean.has("udf_fields")) {
                udfFieldsJSON = woBean.optJSONObject("udf_fields");
            }

            for (Iterator it = templateFields.keys(); it.hasNext();) {
                String key = it.next().toString();
                // An additional field is recognised by UDF_ or udf_ anywhere in the key, and is
                // handled here only when the bean has udf_fields. Otherwise the key goes to the
                // else branch, where the bean lacks it and only the mandatory check runs.
                if ((key.indexOf("UDF_") >= 0 || key.indexOf("udf_") >= 0) && udfFieldsJSON != null) {

                    JSONObject fieldJson = templateFields.getJSONObject(key);
                    String fieldType = fieldJson.getString("display_type");
                    Field field = EntityFields.getFieldByName(Entity.getByName("request"), key);
                    // Pick-list and multi-select additional fields that got no allowed values from
                    // the template call are looked up through the API, for just the values the
                    // mail gave. The result is added to allAllowedValues for the checks below.
                    if(field != null && (key.contains("udf_pick_") || key.contains("udf_multiselect_")) && (!allAllowedValues.has(key)))
                    {
                        if(udfFieldsJSON.has(fieldJson.getString("label").toLowerCase())) {
                            this.appendAllowedValuesForReferAdditionalFields(udfFieldsJSON, key, fieldJson.getString("label"),allAllowedValues);
                        }
                    }
                    // The template label is matched against udf_fields ignoring case. No match
                    // means the field was not in the mail, and it is left alone without a
                    // mandatory flag.
                    String udfValue = getUDFValueForKey(udfFieldsJSON, fieldJson.getString("label"));

                    if (udfValue == null) {
                        continue;
                    }
                    // NULL or 0 clears the field: an empty array for multi-select and check-box
                    // fields, JSON null for others. A mandatory field is then flagged.
                    if (udfValue.equals("NULL") || udfValue.equals("0")) {
                        if (fieldType.equalsIgnoreCase("multi_select") || fieldType.equalsIgnoreCase("check_box")) {
                            updatedUDFJSON.put(key, new JSONArray());
                        } else {
                            updatedUDFJSON.put(key, JSONObject.NULL);
                        }
                        includeMandatoryFieldsInList(key, toFill, templateFields);
                        continue;
                    }
                    // Multi-value fields: the value is read as a JSON array or, failing that,
                    // split on commas, and only allowed options are kept, up to the configured
                    // cap. Example: cap 2 and Red,Blue,Green, all allowed, gives [{name: Red},
                    // {name: Blue}]. With no allowed values the field is blanked and flagged. When
                    // no option is allowed, valueBuffer stays null, and org.json's put with null
                    // removes the key.
                    if (fieldType.equalsIgnoreCase("multi_select") || fieldType.equalsIgnoreCase("check_box")) {
                        String lookUpField = field != null && field.getReferenceField() != null ? field.getReferenceField() : "name";
                        int maxOptions = fieldJson.getString("display_type").equalsIgnoreCase("multi_select") ? maxOptions4MultiSelect : maxOptions4CheckBox;
                        if (!allAllowedValues.has(key)) {
                            udfValue = "";
                            includeMandatoryFieldsInList(key, toFill, templateFields);
                        }
                        if (!udfValue.equals("")) {
                            JSONArray allowedValues = allAllowedValues.getJSONArray(key);
                            JSONArray values = null;
                            try {
                                values = new JSONArray(udfValue);
                            } catch (Exception e) {
                                values = new JSONArray(udfValue.split(","));
                            }

                            JSONArray valueBuffer = null;
                            int validOptionCount = 0;
                            for (int i = 0; i < values.length() && validOptionCount < maxOptions; i++) {
                                if (checkAllowedValueInJSONArray(key, allowedValues, values.getString(i), lookUpField)) {
                                    if (valueBuffer == null) {
                                        valueBuffer = new JSONArray();
                                    }
                                    valueBuffer.put(new JSONObject().put(lookUpField, values.getString(i)));
                                    validOptionCount++;
                                }
                            }
                            updatedUDFJSON.put(key, valueBuffer);
                            continue;
                        }
                    }
                    // Single-choice fields must match an allowed value on the lookup field,
                    // ignoring case. Otherwise, or when the template has no allowed values for the
                    // key, the value is dropped and a mandatory field is flagged.
                    if (fieldType.equalsIgnoreCase("pick_list") || fieldType.equalsIgnoreCase("radio")) {
                        if (allAllowedValues.has(key)) {
                            JSONArray allowedValues = allAllowedValues.getJSONArray(key);
                            String lookUpField = field != null && field.getReferenceField() != null ? field.getReferenceField() : "name";
                            if (!checkAllowedValueInJSONArray(key, allowedValues, udfValue, lookUpField)) {
                                udfValue = null;
                                includeMandatoryFieldsInList(key, toFill, templateFields);
                            }
                        } else {
                            udfValue = null;
                            includeMandatoryFieldsInList(key, toFill, templateFields);
                        }
                    }

                    // Conversion is chosen by key. Date fields become a numeric string through
                    // APIUtil, or, for ZIAPARSER mail, are read from the value property of a JSON
                    // object. Long fields must parse as a long. Decimal fields are reformatted
                    // with the field's getDecimal() setting when its Field is known. A failure
                    // blanks the value so it is not stored.
                    if (udfValue != null && !udfValue.equals("")) {
                        if (key.indexOf("UDF_DATE") >= 0 || key.indexOf("udf_date") >= 0) {
                            try {
                                if(!incomingMail.parsingMethod.equals("ZIAPARSER"))
                                {
                                    udfValue = APIUtil.getInstance().convertDateToLong(udfValue);
                                }
                                else {
                                    udfValue=new JSONObject(udfValue).optString("value");
                                }
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Exception while setting {0}. ", new Object[]{key});
                                udfValue = "";
                            }
                        } else if (key.indexOf("UDF_LONG") >= 0 || key.indexOf("udf_long") >= 0) {
                            try {
                                Long.parseLong(udfValue);
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Invalid input passed for long udf via mail");
                                udfValue = "";
                            }
                        } else if (key.indexOf("UDF_DECIMAL") >= 0 || key.indexOf("udf_decimal") >= 0) {
                            if (field != null) {
                                try {
                                    udfValue = CommonUtil.getDoubleAsString(Double.parseDouble(udfValue), Integer.parseInt(field.getDecimal()));
                                } catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Invalid input passed for decimal udf via mail");
                                    udfValue = "";
                                }
                            }
                        }
                    }
                    // Single-choice values are stored as an object keyed by the lookup field;
                    // others are stored as the plain string.
                    if (udfValue != null && !"".equals(udfValue)) {
                        if (fieldType.equalsIgnoreCase("pick_list") || fieldType.equalsIgnoreCase("radio")) {
                            String lookUpField = field != null && field.getReferenceField() != null ? field.getReferenceField() : "name";
                            updatedUDFJSON.put(key, new JSONObject().put(lookUpField, udfValue));
                        } else {
                            updatedUDFJSON.put(key, udfValue);
                        }
                    }
                } else
                {
                    // Standard fields with allowed values. An id is checked against allowed ids,
                    // else a name against allowed names, and NULL or 0 as the name clears the
                    // field to JSON null. A key with neither id nor name, or with a value not
                    // allowed, is removed and flagged if mandatory.
                    if (woBean.has(key) && allAllowedValues.has(key)) {
                        JSONArray allowedValues = allAllowedValues.getJSONArray(key);
                        JSONObject field = woBean.getJSONObject(key);
                        // Technicians without the assigning role can't set technician or group via mail
                        if ((!"technician".equalsIgnoreCase(key) && !"group".equalsIgnoreCase(key)) || !"Technician".equalsIgnoreCase(userType) || ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician")) {
                            if (field.has("id") && field.opt("id") != null) {
                                if (!checkAllowedValueInJSONArray(key, allowedValues, field.getString("id"), "id")) {
                                    woBean.remove(key);
                                    includeMandatoryFieldsInList(key, toFill, templateFields);
                                }
                            } else if (field.has("name") && field.optString("name") != null) {
                                String fieldValue = field.optString("name");
                                if (fieldValue.equals("NULL") || fieldValue.equals("0")) {
                                    woBean.put(key, JSONObject.NULL);
                                    includeMandatoryFieldsInList(key, toFill, templateFields);
                                } else if (!checkAllowedValueInJSONArray(key, allowedValues, fieldValue, "name")) {
                                    woBean.remove(key);
                                    includeMandatoryFieldsInList(key, toFill, templateFields);
                                }
                            } else {
                                woBean.remove(key);
                                includeMandatoryFieldsInList(key, toFill, templateFields);
                            }
                        } else {
                            woBean.remove(key);
                            includeMandatoryFieldsInList(key, toFill, templateFields);
                        }
                    } else if ((templateFields.has(key)) && woBean.has(key)) {
                        if (key.equalsIgnoreCase("impact_details")) {
                            String impactDetails = woBean.getImpactDetails();
                            if (impactDetails != null && (impactDetails.equals("NULL") || impactDetails.equals("0"))) {
                                woBean.setImpactDetails(null);
                                includeMandatoryFieldsInList(key, toFill, templateFields);
                            }
                        } else if (key.equalsIgnoreCase("resolution")) {
                            if ("Technician".equalsIgnoreCase(userType) && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution")) {
                                woBean.remove(key);
                                includeMandatoryFieldsInList(key, toFill, templateFields);
                            } else {
                                String resolution = woBean.getResolution();
                                if (resolution != null && (resolution.equals("NULL") || resolution.equals("0"))) {
                                    woBean.setResolutionContent(null);
                                    includeMandatoryFieldsInList(key, toFill, templateFields);
                                }
                            }
                        }

                    } else {
                        // Every key comes from templateFields, so this branch means the bean lacks
                        // the key; it is flagged if mandatory.
                        includeMandatoryFieldsInList(key, toFill, templateFields);
                    }
                }
            }
            // Replaces the label-keyed additional fields with the validated, key-keyed ones, or
            // removes them when none survived.
            if (updatedUDFJSON.length() > 0) {
                woBean.put("udf_fields", updatedUDFJSON);
            } else {
                woBean.remove("udf_fields");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds key to toFill once, when its template entry has is_mandatory true. Subject and
     * description are never added. A key with no entry is skipped, because optJSONObject then
     * returns null and JSONObject.NULL.equals(null) is true in org.json.
     */
    public void includeMandatoryFieldsInList(String key, ArrayList toFill, JSONObject templateFields) throws Exception {
        JSONObject otherFields = templateFields.optJSONObject(key);
        if ("subject".equalsIgnoreCase(key) || "description".equalsIgnoreCase(key)) {
            return;
        }
        if (!JSONObject.NULL.equals(otherFields)) {
            if (otherFields.has("is_mandatory") && otherFields.opt("is_mandatory") != null && otherFields.optBoolean("is_mandatory")) {
                if (!toFill.contains(key)) {
                    toFill.add(key);
                }
            }
        }
    }

    /**
     * Case-insensitive match of field against the keyToCheck property of each allowed value.
     * Example: keyToCheck name, allowed [{name: High}, {name: Low}] and field high gives true. For
     * status, the passed list is ignored and validateStatusAllowedValues asks the status list API
     * instead. A null field gives false.
     */
    public Boolean checkAllowedValueInJSONArray(String key, JSONArray allowedValues, String field, String keyToCheck) throws Exception { 
        if(field == null){
            return false;
        }
        Boolean containsFlag = Boolean.FALSE;
        if(!"status".equalsIgnoreCase(key)){
            for (int i = 0; i < allowedValues.length(); i++) {
                JSONObject tempJson = allowedValues.getJSONObject(i);
                String allowedValue = tempJson.optString(keyToCheck);
                if ((allowedValue != null) && (field.equalsIgnoreCase(allowedValue))) {
                    containsFlag = Boolean.TRUE;
                    break;
                }
            }
        }
        else if("status".equalsIgnoreCase(key)){
            containsFlag = validateStatusAllowedValues(key, field, keyToCheck);
        }
        return containsFlag;
    }
    /**
     * Returns, as a string, the value of the first key equal to udfMappingKey ignoring case.
     * Returns null when no key matches or either argument is missing. A JSON null value comes back
     * as the string null.
     */
    public String getUDFValueForKey(JSONObject inputUdfJson,String udfMappingKey) throws Exception {      
        if (!JSONObject.NULL.equals(inputUdfJson) && udfMappingKey !=null) {
            Iterator itr = inputUdfJson.keySet().iterator();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                if (udfMappingKey.equalsIgnoreCase(key)) {
                    if (inputUdfJson.opt(key) != null) {
                        return inputUdfJson.opt(key).toString();
                    }
                }
            }           
        }       
        return null;
    }
    
    /**
     * Asks the request-status list API, in allowed_values mode, whether any status has keyToCheck
     * equal to value. The result is true only when the status array in the response is non-empty;
     * any failure is logged and gives false.
     */
    public Boolean validateStatusAllowedValues(String key, Object value, String keyToCheck) throws Exception {
        try
        {
            if ("status".equalsIgnoreCase(key) && value!=null){
                APIRequest apiRequest;
                String urlPath = "/requests/status";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                JSONObject listInfo = new JSONObject();
                JSONObject searchCrit = new JSONObject();
                JSONArray searchCriteriaArr = new JSONArray();
                searchCrit.put("field", keyToCheck);    
                searchCrit.put("condition", "is");    
                searchCrit.put("value", value);    
                searchCrit.put("logical_operator", "and");
                searchCriteriaArr.put(searchCrit);
                listInfo.put("search_criteria", searchCriteriaArr);
                apiRequest = SDPAPIUtil.invokeListAPICall("status", new JSONObject().put("list_info", listInfo), navInfo, null, null, null, Boolean.FALSE, Boolean.FALSE, "allowed_values", null,null, Boolean.FALSE);
                JSONObject allowedValues = ((AllowedValues)apiRequest.result.er).getAllowedValuesAsJSON();

                if (allowedValues != null && allowedValues.has(key) && allowedValues.optJSONArray(key) != null) {
                    JSONArray response = allowedValues.optJSONArray(key);
                    if(response.length() > 0){
                        return Boolean.TRUE;
                    }
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception occurred while checking status allowed values");
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }
    
    /**
     * Same list-API lookup as validateStatusAllowedValues, for assets searched by name. It takes
     * the id of the first asset returned. A missing id, which optLong turns into 0, or no match
     * gives null, and any failure is logged and also gives null.
     */
    public Long getAssetIdFromAssetName(Long userId, String assetName) throws Exception {
        Long assetId = null;
        try
        {
            APIRequest apiRequest;
            String urlPath = "/requests/assets";
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
            JSONObject listInfo = new JSONObject();
            JSONObject searchCrit = new JSONObject();
            JSONArray searchCriteriaArr = new JSONArray();
            searchCrit.put("field", "name");    
            searchCrit.put("condition", "is");    
            searchCrit.put("value", assetName);    
            searchCrit.put("logical_operator", "and");
            searchCriteriaArr.put(searchCrit);
            listInfo.put("search_criteria", searchCriteriaArr);
            apiRequest = SDPAPIUtil.invokeListAPICall("asset_asset", new JSONObject().put("list_info", listInfo), navInfo, null, null, null, Boolean.FALSE, Boolean.FALSE, "allowed_values", null,null, Boolean.FALSE);
            JSONObject allowedValues = ((AllowedValues)apiRequest.result.er).getAllowedValuesAsJSON();

            if (allowedValues != null && allowedValues.has("assets") && allowedValues.optJSONArray("assets") != null) {
                JSONArray response = allowedValues.optJSONArray("assets");
                if(response.length() > 0){
                    JSONObject assetObj = response.optJSONObject(0);
                    assetId = assetObj.optLong("id");
                    if(assetId == 0){
                        assetId = null;
                    }
                }
            }

        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception occurred while checking asset allowed values");
            e.printStackTrace();
        }
        return assetId;
    }
    
    /**
     * Prepares a parsed bean for add or edit. On EditRequest the request's current template is
     * read from workOrderID, which is then removed. A template named in the mail replaces it when
     * it resolves, is available, and on edit involves no service-catalog template; otherwise the
     * default template is used. Keys missing from the template's fields for this operation and
     * user type are removed, except those on the skip list. Users are resolved, allowed values
     * checked, and site and group settled, and mandatory fields still unfilled are written to the
     * system log.
     */
    public void removeExtraFieldsInBean(WorkOrder woBean, String operation, IncomingMail incomingMail) throws Exception {
        logger.log(Level.INFO, "Removing extra fields in bean based on user/template scopt - Allowed values validation");

        Long templateID = null;
        Long templateSite = null;
        // User type of the mail's sender, used to pick template fields and in the site rules
        // below; handleAllowedValues instead reads getUserType() with no argument.
        String userType = ServiceDeskUtil.getInstance().getUserType(incomingMail.userId);
        String operationType = "add";

        String woID = null;
        if ("EditRequest".equalsIgnoreCase(operation)) {
            operationType = "edit";
            // workOrderID is set by the REQUESTID command as a string; a Long is accepted too.
            Object woIdObj = woBean.opt("workOrderID");
            if (woIdObj != null) {
                if (woIdObj instanceof String) {
                    woID = (String) woIdObj;
                } else if (woIdObj instanceof Long) {
                    woID = woIdObj.toString();
                }
                templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woID);
            }
            woBean.remove("workOrderID");
        }

        if (woBean.has("template") && !JSONObject.NULL.equals(woBean.optJSONObject("template"))) {

            // The template object is taken out of the bean, and the chosen id is set back with
            // setTemplateID below. ZIAPARSER mail carries an id, other mail a name.
            JSONObject templateObj = (JSONObject) woBean.remove("template");
            Long newTemplateID;
            if("ZIAPARSER".equalsIgnoreCase(incomingMail.parsingMethod))
            {
                newTemplateID=templateObj.optLong("id");
            }
            else {
               String templateName = templateObj.optString("name");
                newTemplateID = WOTemplateUtil.getInstance().getTemplateId(templateName);
            }
            // optLong gives 0 for a missing id, so 0 counts as no template.
            // checkTemplateAvailability is a hook whose base version asks ServiceCatalogUtil.
            if (newTemplateID != null && newTemplateID != 0 && checkTemplateAvailability(newTemplateID, woBean)) {
                if ("EditRequest".equalsIgnoreCase(operation) && templateID != null) {

                    // The change is refused when either the new or the current template is a
                    // catalog template, so only a change between two non-catalog templates is
                    // applied. Otherwise the request keeps its current template.
                    if (ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateID) || (ServiceCatalogUtil.getInstance().isCatalogTemplate(templateID) && !ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateID))) {
                        logger.log(Level.INFO, "Incident to service conversion / service - service conversion /service - incident (request update) is not supported in mail flow for now");
                    } else {
                        templateID = newTemplateID;
                    }

                } else {
                    templateID = newTemplateID;
                }
            }
        }
        // Requests without a resolved template use the default one; its site, if any, feeds the
        // add-request site rules below.
        if (templateID == null) {
            templateID = (Long) WOTemplateUtil.getInstance().getDefaultTemplateID();
        }
        if (templateID != null) {
            woBean.setTemplateID(templateID);
            templateSite = WorkOrderAPIUtil.getInstance().getTemplateSite(templateID);
        }

        // When there are no template fields for this template, operation and user type, all
        // pruning and validation below is skipped and the bean is left as it is.
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSONForOperation(templateID, ServiceCatalogUtil.getInstance().isCatalogTemplate(templateID), operationType, userType);
        List<String> extraFields;
        if (templateFields != null) {
            extraFields = new ArrayList<String>();
            // Keys kept even though they are not template fields. The isMSPOrSCP() hook may change
            // the set, but callback_url is added after it and always stays.
            HashSet<String> skipFields = new HashSet<String>();
            skipFields.add("requester");
            skipFields.add("udf_fields");
            skipFields.add("email_to");
            skipFields.add("email_cc");
            skipFields.add("closure_info");
            if (ServiceDeskUtil.isMSPOrSCP()) {
                modifySkipFields(skipFields);
            }
            skipFields.add("callback_url");

            Iterator<String> it = woBean.keys();
            while (it.hasNext()) {
                String field = it.next();
                // The skip list is compared in lowercase; template keys are compared with exact
                // case.
                if (!skipFields.contains(field.toLowerCase()) && !templateFields.has(field)) {
                    extraFields.add(field);
                }
            }
            // Keys are collected first and removed in a second pass, since removing from the bean
            // while iterating its keys would disturb the iterator.
            it = extraFields.iterator();
            while (it.hasNext()) {
                String field = it.next();
                woBean.remove(field);
            }

            // Only mail not parsed by ZIAPARSER has its technician, requester and editor resolved
            // here.
            if (!"ZIAPARSER".equals(incomingMail.parsingMethod))
            {
                if (woBean.has("technician")) {
                    validateAndSetTechAndRequesterInBean(woBean, "technician");
                }

                if (woBean.has("requester")) {
                    // On edit, a requester named NULL or 0 is removed from the bean, unlike other
                    // fields, where those values clear the field.
                    if ("EditRequest".equalsIgnoreCase(operation)) {
                        JSONObject requesterJson = woBean.optJSONObject("requester");
                        if (!JSONObject.NULL.equals(requesterJson) && requesterJson.optString("name") != null && ("NULL".equals(requesterJson.optString("name")) || "0".equals(requesterJson.optString("name")))) {
                            woBean.remove("requester");
                        }
                    }

                    if (woBean.has("requester")) {
                        validateAndSetTechAndRequesterInBean(woBean, "requester");
                        validateUsersBasedOnScope(woBean, "requester");
                    }
                }
                if (woBean.has("editor")) {
                    validateAndSetTechAndRequesterInBean(woBean, "editor");
                    validateUsersBasedOnScope(woBean, "editor");
                }             
            }         
            // toFill collects mandatory template keys left empty or rejected; each later check can
            // add to it, and a key is never listed twice.
            ArrayList toFill = new ArrayList();
            handleAllowedValues(woBean, templateFields, templateID, incomingMail, operation, toFill);
            
            
            // The site given in the mail, by id or by name; it stays null otherwise.
            Long siteIdFromInput=null;
            if(woBean.has("site")&&!JSONObject.NULL.equals(woBean.optJSONObject("site")))
            {
                JSONObject siteJson=woBean.optJSONObject("site");
                if(siteJson.has("id") && siteJson.opt("id")!=null )
                {
                    siteIdFromInput=siteJson.optLong("id");
                }
                else if(siteJson.has("name") && siteJson.opt("name")!=null)
                {
                    siteIdFromInput=ServiceDeskUtil.getInstance().getSiteId(siteJson.optString("name"));
                }
            }
            // On add, the site is settled when the mail gave none or the sender is a Requester. A
            // template site wins, and a Requester's different site is removed. Otherwise, unless
            // isMSPLicense() holds and the hook disagrees, the requester's site is used: from the
            // bean's requester by id or name, else from the sender. A mail site that differs is
            // removed. Example: requester site 5 and mail site 7 gives site 5; no requester site
            // and mail site 7 removes the site and flags it if mandatory.
            if ("AddRequest".equalsIgnoreCase(operation)) {
                if ( !woBean.has("site") ||"Requester".equals(userType)) {
                    Long requesterSite = -1L;
                    if(templateSite!=null)
                    {
                        if(woBean.has("site") && "Requester".equals(userType) && !templateSite.equals(siteIdFromInput))
                        {
                            woBean.remove("site");
                        }
                        woBean.setSiteID(templateSite);
                    }
                    else if(!ServiceDeskUtil.isMSPLicense() || compareRequesterSiteWithInputSite(incomingMail.userId, siteIdFromInput))
                    {
                        if (woBean.has("requester") && !JSONObject.NULL.equals(woBean.optJSONObject("requester"))) {
                            JSONObject requesterJson = woBean.optJSONObject("requester");
                            if (requesterJson.has("id") && requesterJson.opt("id") != null) {
                                requesterSite = ServiceDeskUtil.getInstance().getUserSite(requesterJson.optLong("id"));
                            } else if (requesterJson.has("name") && requesterJson.opt("name") != null) {
                                Long requesterId = ServiceDeskUtil.getInstance().getUserID(requesterJson.optString("name"));
                                if (requesterId != null) {
                                    requesterSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
                                }
                            }
                        } else {
                            requesterSite = ServiceDeskUtil.getInstance().getUserSite(incomingMail.userId);
                        }
                        // -1 is read as no site; it is also the starting value, kept when no
                        // requester id is found.
                        requesterSite = requesterSite.equals(-1L) ? null : requesterSite;
                        if(requesterSite==null && siteIdFromInput!=null || requesterSite!=null && !requesterSite.equals(siteIdFromInput))
                        {
                            woBean.remove("site");
                        }
                        if(requesterSite!=null)
                        {
                             woBean.setSiteID(requesterSite);
                        }
                        else {
                            includeMandatoryFieldsInList("site", toFill, templateFields);
                        }
                    }
                }
            }
            else if ("EditRequest".equalsIgnoreCase(operation) && !woBean.has("site")) {
                Long requestSiteId = WorkOrderUtil.getInstance().getWorkorderSiteId(new Long(woID));
                if (requestSiteId != null) {
                    woBean.setSiteID(requestSiteId);
                }
            }
            
            if (ServiceDeskUtil.isMSPOrSCP()) {
                validateAndSetRequesterAccount(woBean, incomingMail.userId);
            }
            validateGroupCompatibility(woBean, operation, woID, toFill, templateFields);
            WorkOrderAPIUtil.getInstance().validateCSI(woBean, toFill, templateFields);
            if (ServiceDeskUtil.isMSPOrSCP()) {
                validateOtherFields(woBean, operation, woID, toFill, templateFields);
            }
            // Builds the log text in reverse order: toFill [urgency, group, site] gives site ,
            // group , urgency. Add and update pass different trailing numeric arguments to
            // populateSystemLog.
            if (toFill.size() > 0) {
                String msg = "";
                for (int i = 0; i < toFill.size(); i++) {
                    if (i == 0) {
                        msg = (String) toFill.get(i);
                    } else {
                        msg = (String) toFill.get(i) + " , " + msg;
                    }
                }
                if ("AddRequest".equalsIgnoreCase(operation)) {
                   ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request", "Mandatory Fields not filled during Add Request is  :" + msg, "", 3, 1);
                } else {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request", "Mandatory Fields not filled during Update Request is  :" + msg, "", 3, 2);
                }
            }


        }

    }

    /**
     * Resolves a technician, requester or editor given by name and/or email to a portal user
     * through valiateAndGetUserId; userType is the bean key. On success it writes back the id as a
     * string and the stored user name. An unresolved requester is created or associated through
     * UserAPIUtil when isUserContainsRole("CreateRequester") holds, and is removed if that gives
     * no id; without the role it stays as parsed. An unresolved technician or editor is removed.
     */
    public void validateAndSetTechAndRequesterInBean(WorkOrder requestMailPropertyBean, String userType) throws Exception {

        if (requestMailPropertyBean.has(userType) && requestMailPropertyBean.opt(userType) != null) {

            JSONObject reqJson = requestMailPropertyBean.getJSONObject(userType);
            String reqEmail = reqJson.optString("email_id", null);
            String reqName = reqJson.optString("name", null);

            HashMap userMap=new HashMap<>();
            userMap.put("name",reqName);
            userMap.put("email",reqEmail);
            // isTech selects technician or user rules in both the user query and the portal check.
            userMap.put("isTech","technician".equalsIgnoreCase(userType));
            if (ServiceDeskUtil.isMSPOrSCP()) {
                modifySearchUserMap(userMap ,requestMailPropertyBean, userType);
            }
            Long userID = valiateAndGetUserId(userMap);
            if (userID != null) {
                reqJson.put("id", userID.toString());
                reqJson.put("name", ServiceDeskUtil.getInstance().getUserName(userID));
                requestMailPropertyBean.put(userType, reqJson);
            } else {
                logger.log(Level.INFO, "Invalid email passed.");
                if ("requester".equals(userType)) {
                    Long newUserId = null;
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")) {
                        JSONObject userInputJSON = new JSONObject();
                        if (reqName != null) {
                            userInputJSON.put("name", reqName);
                        }
                        if (reqEmail != null) {
                            userInputJSON.put("email_id", reqEmail);
                        }
                        if (ServiceDeskUtil.isMSPOrSCP()) {
                            modifyUserInputJSON(userInputJSON ,requestMailPropertyBean);
                        }
                        newUserId = UserAPIUtil.getInstance().addOrAssociateUserIntoInstance(userInputJSON, true);
                        // A null id from addOrAssociateUserIntoInstance drops the requester from
                        // the bean.
                        if (newUserId != null) {
                            requestMailPropertyBean.setRequesterID(newUserId);
                        } else {
                            requestMailPropertyBean.remove(userType);
                        }
                    }
                } else {
                    requestMailPropertyBean.remove(userType);
                }
            }
        }
    }

    /**
     * The group must be one of the queues for the request's site. The site comes from the bean's
     * site, or on edit from the request itself; an add without a site takes a group of any site
     * (-1). A site with no queues drops any group. Ids match as Long keys and names match
     * ignoring case.
     */
    private void validateGroupCompatibility(WorkOrder woBean, String operation, String woID, ArrayList toFill, JSONObject templateFields) throws Exception {
        if (woBean.has("group") && !JSONObject.NULL.equals(woBean.optJSONObject("group"))) {
            JSONObject groupJson = woBean.optJSONObject("group");
            Long siteId = null;
            if (woBean.has("site")) {
                JSONObject siteJson = woBean.optJSONObject("site");
                if (siteJson.has("id") && siteJson.opt("id") != null) {
                    siteId = siteJson.optLong("id");
                    siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, 4);
                } else if (siteJson.has("name") && siteJson.opt("name") != null) {
                    siteId = ServiceDeskUtil.getInstance().getSiteId(siteJson.optString("name"));
                    if (siteId != null) {
                        siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, 4);
                    }
                }
            } else {
                Long requestSiteId = -1L;
                if (!"AddRequest".equalsIgnoreCase(operation)) {
                    requestSiteId = WorkOrderUtil.getInstance().getWorkorderSiteId(new Long(woID));
                }
                siteId = AdminOperationalUtil.getInstance().getReferedSiteID(requestSiteId, 4);
            }

            Hashtable queueHash = QueueUtil.getInstance().getAllQueues(siteId);
            if (queueHash != null && queueHash.size() != 0) {
                if (groupJson.has("id") && groupJson.opt("id") != null) {
                    // optLong with default 0 turns a non-numeric id into 0, which matches only a
                    // queue keyed 0.
                    Long groupId = groupJson.optLong("id", 0L);
                    if (!queueHash.containsKey(groupId)) {
                        woBean.remove("group");
                        includeMandatoryFieldsInList("group", toFill, templateFields);
                    }
                } else if (groupJson.has("name") && groupJson.optString("name") != null) {
                    String groupName = groupJson.optString("name");
                    Boolean isValidGroup = Boolean.FALSE;
                    Iterator<String> itr = queueHash.keySet().iterator();
                    while (itr.hasNext()) {
                        String value = (String) queueHash.get(itr.next());
                        if (value.equalsIgnoreCase(groupName)) {
                            isValidGroup = Boolean.TRUE;
                            break;
                        }
                    }
                    if (!isValidGroup) {
                        woBean.remove("group");
                        includeMandatoryFieldsInList("group", toFill, templateFields);
                    }
                } else {
                    woBean.remove("group");
                    includeMandatoryFieldsInList("group", toFill, templateFields);
                }
            } else {
                woBean.remove("group");
                includeMandatoryFieldsInList("group", toFill, templateFields);
            }
        }
    }

    /**
     * Removes the requester or editor unless the user list API, called in allowed_values mode at
     * /requests/<entity>, returns at least one user with that name. For requesters, a
     * WorkOrderTransientObject with setCanIncludeTechnicianAsRequester(TRUE) is passed in the
     * transient map. A failed call, or a response without the entity array, also removes the
     * entry.
     */
    private void validateUsersBasedOnScope(WorkOrder woBean, String referEntity) throws Exception {

        if (("editor".equals(referEntity) || "requester".equals(referEntity)) && woBean.has(referEntity)) {

            APIRequest apiRequest;
            String urlPath = "/requests/" + referEntity;
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
            JSONObject listInfo = new JSONObject();
            JSONObject referEntityJson = (JSONObject) woBean.optJSONObject(referEntity);
            JSONObject searchCrit = new JSONObject();
            JSONArray searchCriteriaArr = new JSONArray();

            searchCrit.put("field", "name");
            searchCrit.put("condition", "is");
            // Searches by name only; after validateAndSetTechAndRequesterInBean, this is the
            // stored user name.
            searchCrit.put("value", referEntityJson.optString("name"));
            searchCrit.put("logical_operator", "and");

            searchCriteriaArr.put(searchCrit);
            listInfo.put("search_criteria", searchCriteriaArr);
            HashMap transientMap = null;
            if ("requester".equals(referEntity)) {
                transientMap = new HashMap();
                WorkOrderTransientObject woTrans = new WorkOrderTransientObject();
                woTrans.setCanIncludeTechnicianAsRequester(Boolean.TRUE);
                transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
            }
            apiRequest = SDPAPIUtil.invokeListAPICall("user", new JSONObject().put("list_info", listInfo), navInfo, null, null, null, Boolean.FALSE, Boolean.FALSE, "allowed_values", null,transientMap, Boolean.FALSE);
            if(apiRequest!=null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS)
            {
                JSONObject allowedValues = ((AllowedValues)apiRequest.result.er).getAllowedValuesAsJSON();
                if (allowedValues != null && allowedValues.has(referEntity)) {
                    if (allowedValues != null && allowedValues.has(referEntity) && allowedValues.optJSONArray(referEntity) != null) {
                        JSONArray response = allowedValues.optJSONArray(referEntity);
                        if(response.length() == 0){
                        woBean.remove(referEntity);
                        }
                    } else {
                        woBean.remove(referEntity);
                    }
                } else {
                    woBean.remove(referEntity);
                }
            }
            else {
                woBean.remove(referEntity);
            }

        }
    }
    /**
     * Copies the template's default task list and checklist ids into woTransObj. The template is
     * the bean's, by id or by name, else the default one. Operation here is lowercase add or edit,
     * not the AddRequest/EditRequest used elsewhere in this class, and null or blank means add. On
     * edit with an unchanged template nothing is copied. Failures are logged and swallowed.
     */
    public void appendDefaultTaskIdsFromTemplateInTransObject(WorkOrder woBean, WorkOrderTransientObject woTransObj, String operation, Long workOrderID) throws Exception
    {
        try
        {
            logger.log(Level.INFO,"Appending TaskIds from template in Transient Object -- API Flow");
            Long templateID=null;
            if(woTransObj==null)
            {
                woTransObj=new WorkOrderTransientObject();
            }
            if(woBean.has("template")&&!JSONObject.NULL.equals(woBean.optJSONObject("template")))
            {
                JSONObject templateObject=woBean.optJSONObject("template");
                if(templateObject.has("id") && templateObject.opt("id")!=null)
                {
                    templateID=templateObject.optLong("id");
                }
                else if(templateObject.has("name") && templateObject.optString("name")!=null)
                {
                    String templateName=templateObject.optString("name");
                    templateID= WOTemplateUtil.getInstance().getTemplateId(templateName);
                }
            }
            if(templateID==null)
            {
                templateID=(Long)WOTemplateUtil.getInstance().getDefaultTemplateID();
            }
            if(operation==null || operation.trim().equals(""))
            {
                operation="add";
            }
            if("edit".equals(operation) && workOrderID != null)
            {
                Long oldTemplateId=WOTemplateUtil.getInstance().getTemplateForWorkOrder(workOrderID.toString());               
                if(oldTemplateId!=null && templateID!=null && oldTemplateId.equals(templateID))
                {
                    logger.log(Level.INFO,"Old template Id and new templateId is equal here in edit - Email command. Hence not adding task in bean");
                    return;
                }
            }            
            ArrayList templateTaskList=new ArrayList();
            // Task entries come back as strings and are stored as given; the list is set only when
            // the template has at least one task.
            String[] templTasks= TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateID.toString());
            if(templTasks!=null && templTasks.length>0)
            {
                templateTaskList.addAll(Arrays.asList(templTasks));
                woTransObj.setTemplateTaskList(templateTaskList);
                logger.log(Level.INFO,"Default Task Ids : {0} for template : {1}",new Object[] {templateTaskList,templateID});
            }
            else
            {
                logger.log(Level.INFO,"No default tasks available for the template :{0} to add during request",new Object[] {templateID});
            }      
            
            ArrayList templateChecklistList = new ArrayList();
            JSONArray templClList = ChecklistUtil.getInstance().getTemplateChecklists(templateID, Boolean.FALSE);
            if (templClList != null && !templClList.isEmpty()) {
                for (int i = 0; i < templClList.length(); i++) {
                    JSONObject tempCL = templClList.getJSONObject(i);
                    // getLong throws for a checklist without a numeric id; that lands in the catch
                    // below, after tasks were already set.
                    templateChecklistList.add(tempCL.getLong("id"));
                }
                woTransObj.setTemplateChecklistList(templateChecklistList);
                logger.log(Level.INFO, "Default checklists Ids : {0} for template : {1}", new Object[]{templateChecklistList, templateID});
            } else {
                logger.log(Level.INFO, "No default checklists available for the template :{0} to add during request", new Object[]{templateID});
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while setting TaskIds in Transient Object");
            e.printStackTrace();
        }
    }
    
    /**
     * Defaults the operation to AddRequest. For add it sets the skip-mandatory-validation and
     * ignore-new-value-for-invalid-transition flags on wfTrans; other operations leave it
     * untouched.
     */
    public void setFlowBuilderConfigurationsBasedOnOperation(String operation,WorkFlowTransientObject wfTrans){
        if(operation== null || "".equals(operation.trim()))
            operation="AddRequest";
        if(wfTrans == null){
            wfTrans = new WorkFlowTransientObject();
        }
        if("AddRequest".equals(operation)){
            wfTrans.setSkipFlowMandatoryValidation(Boolean.TRUE);
            wfTrans.setIgnoreNewValueForInvalidTransition(Boolean.TRUE);
        }
    }
    
    /**
     * Hooks called by validateAndSetTechAndRequesterInBean and removeExtraFieldsInBean only under
     * isMSPOrSCP(); here they change nothing.
     */
    protected void modifySearchUserMap(HashMap userMap, WorkOrder requestMailPropertyBean, String userType) {}
    protected void modifyUserInputJSON(JSONObject  userInputJSON, WorkOrder   requestMailPropertyBean) throws Exception{}
    public void modifySkipFields(HashSet<String> skipFields){}

    /**
     * Runs last among the bean checks in removeExtraFieldsInBean, only under isMSPOrSCP(); the
     * base version adds nothing to toFill.
     */
    public void validateOtherFields(WorkOrder woBean, String operation, String woIDStr, ArrayList toFill, JSONObject templateFields) throws Exception {
    } 

    /**
     * Called from removeExtraFieldsInBean under isMSPOrSCP() with the sender's id; it does nothing
     * here.
     */
    protected void validateAndSetRequesterAccount(WorkOrder woBean, Long mailUserID) throws Exception {}  
    protected void setAdditionalPropertiesInWOBean(WorkOrder woBean,IncomingMail incomingMail)
    {
    }

    /**
     * Gate for switching templates in removeExtraFieldsInBean; the base version ignores the bean
     * and asks ServiceCatalogUtil.
     */
    protected boolean checkTemplateAvailability(Long templateId, WorkOrder woBean) throws Exception {
        return ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId);
    }
    
    protected boolean handledAccountForNormalMail(WorkOrder woBean, IncomingMail incomingMail) {
        return false;
    }
    /**
     * Under isMSPLicense(), this decides whether removeExtraFieldsInBean applies the
     * requester-site rules; the base version always allows them.
     */
    protected boolean compareRequesterSiteWithInputSite(Long userID,Long siteID) throws Exception
    {
        return true;
    }
    
    protected Long getSiteFromGroup(Long groupID, WorkOrder woBean) throws Exception {
        return HdServiceDeskUtil.getInstance().getSiteForGroup(groupID);
    }
     
    /**
     * Decides two flags for a reply. isPublic is true when the sender is a Requester not writing
     * as a BCC recipient, or when the requester's or on-behalf-of user's notify address appears in
     * the To, From or Cc text. Failing that, the requester's secondary addresses are checked
     * against all addresses. reOpenValue is false only when a Technician or BCC sender writes from
     * an address containing neither of those two addresses; a NullPointerException in that test
     * leaves it true.
     */
    private HashMap<String,Boolean> getDetailsMap(Long requesterId,Long oboId,IncomingMail incomingMail) throws Exception{
        
        HashMap<String,Boolean> convDetails = new HashMap<String,Boolean>();

        Boolean isPublic = Boolean.FALSE;
        
        String ownerEmailId = NotificationFactory.getInstance().getNotifyToAddress(requesterId,"E-Mail");
        String oboEmailId = null;
        // 0 and -1 count as no on-behalf-of user, as does null.
        if(oboId != null && oboId != 0 && oboId != -1){
            oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(oboId,"E-Mail");
        }
        // Addresses are lowercased so that the contains checks below ignore case.
        ownerEmailId = ownerEmailId != null ? ownerEmailId.toLowerCase() : null;
        String toAddress= incomingMail.getToAddress();
        String ccAddress= incomingMail.getCcAddress();
        Long fromAddrOwnerID = ServiceDeskUtil.getInstance().getUserIdForMail(incomingMail.getFromAddress());
        
        String mailAddressList= incomingMail.getFromAddress();
        toAddress = toAddress != null ? toAddress.toLowerCase() : null;
        ccAddress = ccAddress != null ? ccAddress.toLowerCase() : null;
        oboEmailId = oboEmailId != null ? oboEmailId.toLowerCase() : null;
        mailAddressList = toAddress +","+ccAddress;
        StringUtil.getInstance().makeVector(mailAddressList, ",");
        
        // Public when sent by a requester or when the owner / on-behalf-of user is among the recipients
        if((ServiceDeskUtil.getInstance().getUserType(fromAddrOwnerID).equalsIgnoreCase("Requester") && (!incomingMail.isMailFromBCCRecipient)) || (!StringUtil.getInstance().isNullOrEmpty(ownerEmailId) && (toAddress.contains(ownerEmailId) || incomingMail.getFromAddress().toLowerCase().contains(ownerEmailId) || ((ccAddress != null) && ccAddress.contains(ownerEmailId))))|| (((oboId != null) && !StringUtil.getInstance().isNullOrEmpty(oboEmailId)) &&  ( toAddress.contains(oboEmailId)|| incomingMail.getFromAddress().toLowerCase().contains(oboEmailId)|| ((ccAddress != null) && ccAddress.contains(oboEmailId))))){
                isPublic = Boolean.TRUE;

            }
        // Secondary addresses are checked only when the requester has a notify address and no
        // primary check matched. The array joins the To, Cc and From addresses.
        if(ownerEmailId!=null && !isPublic){
            String[] mailArray = (toAddress +","+ccAddress+","+incomingMail.getFromAddress()).split(",");
            isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterId, mailArray);
        }
        convDetails.put("isPublic", isPublic);
        
        
        Boolean reOpenValue = Boolean.TRUE;
        try{
                if((ServiceDeskUtil.getInstance().getUserType(fromAddrOwnerID).equalsIgnoreCase("Technician") || incomingMail.isMailFromBCCRecipient ) && (ownerEmailId == null || "".equals(ownerEmailId.trim()) || (!incomingMail.getFromAddress().toLowerCase().contains(ownerEmailId))) && (oboId == null ||(oboEmailId == null || "".equals(oboEmailId.trim()))|| (!incomingMail.getFromAddress().toLowerCase().contains(oboEmailId)))){
                    reOpenValue = Boolean.FALSE;
                }
            }
            catch(NullPointerException npe){
                npe.printStackTrace();
            }
        
        convDetails.put("reOpenValue", reOpenValue);
        return convDetails;
    }
    
    /**
     * Adds the reply with isTriggerCanBeInvoked false.
     */
    public void addConversationViaAPI(IncomingMail incomingMail) throws Exception {
        addConversationViaAPI(incomingMail, Boolean.FALSE);
    }
    /**
     * Posts the mail as a conversation on the request it threaded to. Precondition:
     * incomingMail.moduleBean is a RequestMail whose parentId names that request. The notification
     * bean gets subject, cleaned body, recipients, type, visibility, message id, attachments and
     * inline images, and a transient object marks it as inbound with sending skipped. The internal
     * add API runs as the sender; a failure with a status code throws FetcherException, and a
     * success records the new conversation id on requestMail.
     */
    public void addConversationViaAPI(IncomingMail incomingMail, Boolean isTriggerCanBeInvoked) throws Exception {
        NotificationBean notifyBean = (NotificationBean)EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
        
        RequestMail requestMail = (RequestMail)incomingMail.moduleBean;

        WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(requestMail.parentId);
        HashMap<String, Boolean> basicDetails =getDetailsMap(woBean.getRequesterID(), woBean.getOBOUserId(),incomingMail);
        // isPublic sets the notification's visibility; reOpenValue is read further down for the
        // reopen flag.
        boolean isPublic=basicDetails.get("isPublic").booleanValue();
        
        notifyBean.setSubject(incomingMail.subject);
        String mailDescription = new String(incomingMail.htmlContent);
        if (mailDescription != null && !"".equals(mailDescription)) {
                mailDescription = StringUtil.getInstance().getCleanHTML(mailDescription);
                notifyBean.setDescription(mailDescription);
            }
        Long userId=incomingMail.userId;
        String toAddress = incomingMail.getToAddress();
        String ccAddress=  incomingMail.getCcAddress();
        String bccAddress= incomingMail.getBccAddress();
        
       // The Not Provided placeholder is skipped, as in addWorkOrder_RecipientsEntries, and the
       // lists are reformatted by emailIdsFormatter.
       if ((toAddress != null) && !"Not Provided".equalsIgnoreCase(toAddress)) {
           notifyBean.setEmailTO(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toAddress));
       }
       
       if ((ccAddress != null) && !"Not Provided".equalsIgnoreCase(ccAddress)) {
           notifyBean.setEmailCC(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(ccAddress));
       }
              
       if ((bccAddress != null) && !"Not Provided".equalsIgnoreCase(bccAddress)) {
           notifyBean.setEmailBCC(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(bccAddress));
       }
       
       // Type order: approver reply first, then ZIA_PARSER threading, then reply for a technician
       // sender when checkForPossiblityOfConvType is false, else conversation.
       if (incomingMail.isApproverReply) {
           notifyBean.setNotificationType("approver_reply");
       }
       else if(requestMail.threadedReason == MailThreadedReason.ZIA_PARSER)
       {
           notifyBean.setNotificationType("zia_parser_reply");
       }
       else if (userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && !RequestNotificationAPIUtil.getInstance().checkForPossiblityOfConvType(userId,  woBean.getRequesterID(), woBean.getTechnicianID())){
           notifyBean.setNotificationType("reply");
        } else {
           notifyBean.setNotificationType("conversation");
        }
       notifyBean.setValue("is_public", isPublic);
       notifyBean.setMode("E-Mail");
       notifyBean.setMessageID(incomingMail.getMessageId());
       String urlPath =  "/requests/"+requestMail.parentId+"/notifications" ;
       HashMap transientMap = new HashMap();
        NotificationTransientObject notifyTrans;
        
        HashMap bouncedMailMap= getBouncedMailVariables();
        Boolean isBouncedMail=Boolean.FALSE;
        
        boolean isBCCReply =incomingMail.isMailFromBCCRecipient;
        notifyBean.setIsBCCReply(isBCCReply);
        String bouncedMailSubject = null;
        // Only the exact string true marks a bounced mail, matching how getBouncedMailVariables
        // stores the flag through String.valueOf.
        if(bouncedMailMap!=null)
        {
            String isBouncedStr = String.valueOf(bouncedMailMap.get("isBouncedMail"));
            if(isBouncedStr !=null && "true".equals(isBouncedStr))
            {
                isBouncedMail = true;
                bouncedMailSubject = String.valueOf(bouncedMailMap.get("bouncedMailSubject"));
            }
        }
        // Sending is skipped for every reply by the transient object below; bounced or automated
        // mail only adds a system log entry.
        if(isBouncedMail){
            logger.log(Level.INFO, "Notifications for this request will not be sent. Because, it is either an automated mail or a bounced mail");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Mail Notification", "Notifications for the conversation with subject -> " + bouncedMailSubject + " will not be sent", "It is either an automated mail or a bounced mail", 2, 2);
        }
        notifyTrans = new NotificationTransientObject();
           notifyTrans.setIsInBoundedMail( Boolean.TRUE);

           notifyTrans.setSkipSendNotification( Boolean.TRUE);

           notifyTrans.setSkipSetVisibilityMode( Boolean.TRUE);

           notifyTrans.setIsModuleHistoryNeeded( Boolean.TRUE);

           notifyTrans.setCanSkipNotifyBaseValidation( Boolean.TRUE);

           notifyTrans.setFromUserId( userId);
           

        // Replies typed zia_parser_reply never reopen the request; the others follow reOpenValue
        // from getDetailsMap.
        if("zia_parser_reply".equalsIgnoreCase(notifyBean.getNotificationType())){
            notifyTrans.setReOpenFlag(false);
        }
        else {
            notifyTrans.setReOpenFlag( basicDetails.get("reOpenValue").booleanValue());
        }

        notifyTrans.setIsTriggerCanBeInvoked(isTriggerCanBeInvoked);
       
        // threadedReason must be set on the RequestMail, since its toString() is passed to the
        // transient object.
        notifyTrans.setThreaded_reason(((RequestMail)incomingMail.moduleBean).threadedReason.toString());
           
           if (incomingMail.attachmentIdList != null && incomingMail.attachmentIdList.size()>0) {
            JSONArray attachList = new JSONArray();
            // Attachments already stored are moved to the notification module before being linked
            // to the bean by id.
            AttachmentAPIUtil.getInstance().updateAttachmentModule(incomingMail.attachmentIdList, "notification",userId);
            for(Long attachID : incomingMail.attachmentIdList)
            {
                JSONObject attach = new JSONObject();
                attach.put("id", attachID);
                attachList.put(attach);
            }
            notifyBean.setAttachments(attachList);
        }

        // With inline images, the description is rebuilt from the raw HTML after
        // updateInlineMediaModule rewrites it for this notification URL, replacing the description
        // set above.
        if (incomingMail.hasInline) {
            String notifDescription = incomingMail.htmlContent;
            notifDescription = InlineImageUtil.getInstance().updateInlineMediaModule (notifDescription,urlPath, userId);
            notifDescription = StringUtil.getInstance().getCleanHTML(notifDescription);
            notifyBean.setDescription(notifDescription);
        }
           HashMap mailProperties =new HashMap();
           mailProperties.put("incomingMail", incomingMail);
           // The mail itself travels in the transient object under the key incomingMail.
           notifyTrans.setIncomingMailProperties(mailProperties);
           transientMap.put("notification_transient_object", notifyTrans);

           InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean)
                .setAPIURL(urlPath)
                .setUserId(userId)
                .setTransientObj(transientMap)
                .buildAndInvoke();

              JSONObject resultJson= internalAPICallResult.getResultJSON();
             // On failure, the reason goes to the error log. Status code 4510 or
             // FLOW_BUILDER_NEGATE is first passed to handleAPINegateResponse and then thrown with
             // both extra FetcherException flags false; other codes throw a plain
             // FetcherException.
             if (!internalAPICallResult.isAPICallSuccessfull()) {
                    JSONObject errMsg= WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(internalAPICallResult.getApiRequest());
                    String error="Add request conversation through internal API failed. Reason :"+errMsg;
                    HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", error, errMsg.optString("message") );
                    logger.log(Level.SEVERE,error);
                    if(errMsg.has("status_code")){
                        int errorCode=Integer.parseInt(errMsg.optString("status_code"));
                        if(errorCode==4510 || errorCode==APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode())
                        {
                            RequestMailHandler.getInstance().handleAPINegateResponse("MAIL_FETCHING", errMsg,"Add Notification Via Mail", "ADD");
                            throw new FetcherException (error, null,false,false);
                        }
                        else
                        {
                            throw new FetcherException (error, null);
                        }
                    }
                }
              // The new notification id is parsed to a Long and recorded against parentId on
              // requestMail.
              String conversationId=resultJson.optJSONObject("notification").optString("id");
              requestMail.addInAddedRequestList(requestMail.parentId, Long.parseLong(conversationId), incomingMail);
           }

    /**
     * Account-reason hooks: the base class stores nothing here, and getRequestAccountReason
     * returns null.
     */
    public void setRequestAccountReason(JSONObject requestAccountReason) {
    }

    public JSONObject getRequestAccountReason() {
        return null;
    }
    
    /**
     * Builds allowed values for an additional field that refers to another entity, using only the
     * values the mail gave. The value under the lowercased label is split on commas into one is
     * criterion on the field's lookup property, and any criteria the dynamic field defines are
     * added. The GET runs at /requests/<key> as the API-context user, and each match is stored as
     * {id, lookup} under key in allAllowedValues. If the call throws, an empty list is stored, so
     * every value is later rejected.
     */
    private void appendAllowedValuesForReferAdditionalFields(JSONObject udfObj, String key, String fieldLabel, JSONObject allAllowedValues)
    {
        String value = udfObj.optString(fieldLabel.toLowerCase());
        if(value=="" || value==null){
            return;
        }
        String[] udfValues;
        JSONObject listInfo;
        JSONArray searchCriteriaArr, criteriaValues, valueArr;
        listInfo = new JSONObject();
        valueArr = new JSONArray();
        APIRequest internalApiRequest;
        URIParseResult url;
        // Example: Red,Blue gives criteria values [Red, Blue]; a value without a comma gives one
        // entry.
        if(value.contains(","))
        {
            udfValues = value.split(",");
        }
        else {
            udfValues = new String[1];
            udfValues[0] = value;
        }
        int arrLength = udfValues.length;
        criteriaValues = new JSONArray();
        
        for(int index = 0; index < arrLength; index++)
        {
            criteriaValues.put(udfValues[index]);
        }
        
        String lookUpField = "name";
        Field field = EntityFields.getFieldByName(Entity.getByName("request"), key);
        if(field == null)
        {
            return;
        }
        // The lookup property defaults to name; it is the field's reference field only when the
        // field also has a referred entity.
        if ((field.getRefEntity() != null) && (field.getReferenceField() != null)) {
            lookUpField = field.getReferenceField();
        }
        searchCriteriaArr = new JSONArray().put(new JSONObject().put( "field",lookUpField).put( "condition",  "is").put( "logical_operator",  "and").put( "values",  criteriaValues));
        
            if (field.isDynamicField() && ((DynamicField) field).getCriteria() != null) { 

                DynamicField dynamicField = (DynamicField) field;
                JSONArray fieldCriteriaArr =  dynamicField.getCriteria() instanceof JSONObject ? new JSONArray().put((JSONObject) dynamicField.getCriteria()) : (JSONArray) dynamicField.getCriteria();


                int arrayLength = fieldCriteriaArr.length();
                for (int index = 0; index < arrayLength; index++) {
                    // Field criteria without an operator are joined with and.
                    if (!fieldCriteriaArr.getJSONObject(index).has("logical_operator")) {
                        fieldCriteriaArr.getJSONObject(index).put("logical_operator", "and");
                    }
                    searchCriteriaArr.put(fieldCriteriaArr.getJSONObject(index));
                }
        }
        listInfo.put("list_info",  new JSONObject().put("search_criteria",  searchCriteriaArr));
        try{
            url = EntityLocator.getURIParseResult("/requests/"+key);
           
            internalApiRequest = SDPAPIUtil.invokeAPICall(url.entity.getName(), null, EntityOperation.GET, listInfo, url.navigationInfo, null, true, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, null);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception while getting allowed values for the field {0}", new String[]{key});
            e.printStackTrace();
            allAllowedValues.put(key, valueArr);
            return;
        }

        JSONObject apiResponse = internalApiRequest.er.getResultJSON(EntityOperation.GET);
        // getJSONArray throws if the response lacks the key; that exception leaves this method and
        // is caught in handleAllowedValues.
        JSONArray valuesPresent = apiResponse.getJSONArray(key);
        arrLength = valuesPresent.length();
        for (int index = 0; index < arrLength; index++) {
            JSONObject valueJSON = new JSONObject();
            valueJSON.put("id", valuesPresent.getJSONObject(index).optString("id"));
            valueJSON.put(lookUpField, valuesPresent.getJSONObject(index).optString(lookUpField));
            valueArr.put(valueJSON);
        }
        allAllowedValues.put(key, valueArr);
    }
    /**
     * Finds a portal user id for the name and email in userMap. With both given, it queries active
     * users matching both and takes the AaaUser row. Failing that, it looks up by email, or by
     * name only when there is no email. The id is returned only if MDHUsers confirms a portal
     * technician (when isTech) or a portal user; otherwise null. Query errors are logged and the
     * id found so far is kept.
     */
    Long valiateAndGetUserId(HashMap userMap) {
        String reqEmail = (String)userMap.get("email");
         String reqName = (String) userMap.get("name");
         boolean isTechnician = (Boolean) userMap.get("isTech");
        Long userID = null;
        try {
            if (reqEmail != null && reqName != null) {
                SelectQuery sql = getUserSQL(userMap);
                DataObject userDO = DataAccessUtil.getInstance().get(sql);
                if (userDO != null && userDO.containsTable("AaaUser")) {
                    userID = (Long) userDO.getRow("AaaUser").get("USER_ID");
                }
            }
            if (userID == null && reqEmail != null){
                 userID = ServiceDeskUtil.getInstance().getUserIdForMail(reqEmail);
            }
           else if (userID == null && reqName != null) {
                userID = ServiceDeskUtil.getInstance().getUserIdForName(reqName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while trying to fetch user id for the Username and E-Mail");
            ex.printStackTrace();
        }
        if(userID!=null && (isTechnician ? MDHUsers.getInstance().isPortalTechnician(userID) : MDHUsers.getInstance().isPortalUser(userID)))
        {
            return userID;
        }
        return null;
    }

    /**
     * Builds the user query for valiateAndGetUserId: an ACTIVE SDUser matching FIRST_NAME and/or
     * EMAILID as given, joined to contact info and sorted by FIRST_NAME. For technicians, it joins
     * through PortalUsers to PortalTechnicians and requires PortalUsers.STATUS ACTIVE; other users
     * get MDHSettings' user criteria. Returns null when name and email are both empty. An
     * exception is printed, and whatever was built so far is returned.
     */
    SelectQuery getUserSQL(HashMap userMAP) throws Exception
    {
        String name = (String)userMAP.get("name");
        String email = (String)userMAP.get("email");
        boolean isTech = (Boolean)userMAP.get("isTech");
        SelectQuery sq = null;
        try {
            Criteria c1 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);

            Criteria criteria1 = null, criteria2 = null, criteria = null;
            if(name != null && !name.equals(""))
                criteria1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, 0, false);
            if(email != null && !email.equals(""))
                criteria2 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 0, false);
            if(criteria1 != null && criteria2 != null )
                criteria = criteria1.and(criteria2);
            else if(criteria1 != null)
                criteria = criteria1;
            else if(criteria2 != null)
                criteria = criteria2;

            if(criteria == null) {
                return null;
            }
            if(criteria != null)
                c1 = c1.and(criteria);

            String[] joinCol1 = {"USER_ID"};
            String[] joinCol2 = {"USERID"};
            String[] joinCol3 ={"USER_ID"};
            String[] joinCol4 = {"CONTACTINFO_ID"};
            String[] joinCol5 = {"CONTACTINFO_ID"};

            sq = new SelectQueryImpl(Table.getTable("AaaUser"));

            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

            Join j = new Join("AaaUser", "SDUser", joinCol1, joinCol2, 2);
            sq.addJoin(j);
            
            if (isTech) {
                Join j4 = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1);
                sq.addJoin(j4);
                Join j5 = new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2);
                sq.addJoin(j5);
                c1 = c1.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
            } else {
                c1 = c1.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
            }

            Join j1 = new Join("AaaUser", "AaaUserContactInfo", joinCol1, joinCol3, 2);
            sq.addJoin(j1);

            Join j2 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol4, joinCol5, 2);
            sq.addJoin(j2);

            sq.setCriteria(c1);
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return sq;
    }


}
