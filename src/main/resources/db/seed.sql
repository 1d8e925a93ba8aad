-- Seed rows of a new database: the default helpdesk and site, three users with logins, the
-- roles, statuses and priorities. Ids below 1001 are reserved for seed rows.
-- Logins (AaaLogin.NAME / PASSWORD): administrator / administrator, technician / technician,
-- requester / requester. AaaUser -> AaaLogin -> AaaAccount; roles are SDAuthorizedRole rows
-- (ACCOUNT_ID, ROLE_ID) naming AaaRole rows. Technicians have a PortalTechnicians row.

INSERT INTO HelpdeskDetails (HELPDESKID, NAME, DESCRIPTION, ISDEFAULT, STATUS, CREATEDTIME) VALUES
    (1, 'IT Help Desk', 'The default helpdesk', TRUE, 'ACTIVE', 0);

INSERT INTO SDOrganization (ORG_ID, NAME, DESCRIPTION) VALUES (1, 'Default Site', 'The default site');
INSERT INTO SiteDefinition (SITEID, HELPDESKID, ISDELETED) VALUES (1, 1, FALSE);

INSERT INTO AaaUser (USER_ID, FIRST_NAME, LAST_NAME, CREATEDTIME) VALUES
    (4, 'administrator', NULL, 0),
    (2, 'Technician', NULL, 0),
    (3, 'Requester', NULL, 0);
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME, PASSWORD) VALUES
    (1, 4, 'administrator', '-', 'administrator'),
    (2, 2, 'technician', '-', 'technician'),
    (3, 3, 'requester', '-', 'requester');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, CREATEDTIME) VALUES (1, 1, 0), (2, 2, 0), (3, 3, 0);
INSERT INTO SDUser (USERID, FIRSTNAME, LASTNAME, STATUS, ISVIPUSER) VALUES
    (4, 'administrator', NULL, 'ACTIVE', FALSE),
    (2, 'Technician', NULL, 'ACTIVE', FALSE),
    (3, 'Requester', NULL, 'ACTIVE', FALSE);
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES
    (1, 'administrator@helpdesk.local'), (2, 'technician@helpdesk.local'), (3, 'requester@helpdesk.local');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (4, 1), (2, 2), (3, 3);
INSERT INTO PortalUsers (ID, USERID, HELPDESKID, STATUS, COSTPERHOUR) VALUES
    (1, 4, 1, 'ACTIVE', 0), (2, 2, 1, 'ACTIVE', 0), (3, 3, 1, 'ACTIVE', 0);
INSERT INTO PortalTechnicians (ID, USERID) VALUES (1, 4), (2, 2);

INSERT INTO AaaRole (ROLE_ID, NAME) VALUES
    (1, 'SDAdmin'),
    (2, 'SDSiteAdmin'),
    (3, 'SDOrgAdmin'),
    (4, 'SDAccountManager'),
    (5, 'HelpdeskConfig'),
    (6, 'ReportConfigAdmin'),
    (7, 'ServiceRequestConfig'),
    (8, 'IncidentRequestConfig'),
    (9, 'WorkLogConfig'),
    (10, 'CreateRequester'),
    (11, 'DCAdmin'),
    (12, 'ViewRequestsNotInAnySite'),
    (13, 'ViewAssociatedSiteData'),
    (14, 'ModifyChanges'),
    (15, 'ViewRequests'),
    (16, 'ModifyRequests'),
    (17, 'CreateRequests'),
    (18, 'AssigningTechnician'),
    (19, 'ClosingRequest'),
    (20, 'ResolvingRequest'),
    (21, 'ReOpeningRequest'),
    (22, 'ModifyResolution'),
    (23, 'ModifyingDueTime'),
    (24, 'DisablingStopTimer'),
    (25, 'CancelRequest'),
    (26, 'EditClosedRequest'),
    (27, 'ViewQueueReq'),
    (28, 'ViewScopedReq'),
    (29, 'ViewSolutions'),
    (30, 'ModifySolutions'),
    (31, 'ViewProblems'),
    (32, 'ViewChanges'),
    (33, 'ViewAnnouncements'),
    (34, 'ViewPR'),
    (35, 'ViewPurchaseOrder'),
    (36, 'ViewInventoryWS'),
    (37, 'ViewRequestMaintenances');
-- The administrator has every role but that of a site admin (SDSiteAdmin) and those that limit
-- the requests one sees to his sites, groups or own (ViewAssociatedSiteData, ViewQueueReq,
-- ViewScopedReq), the technician the request and read roles, the requester ViewRequests (his own).
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE ROLE_ID NOT IN (2, 13, 27, 28);
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 2, ROLE_ID FROM AaaRole WHERE ROLE_ID > 14;
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (3, 15);

-- Pending statuses keep a request open; a pending status that stops the clock puts it on hold.
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, INTERNALNAME, STATUSDESCRIPTION, ISPENDING, STATUSSTOPCLOCK, STATUSCOLOR) VALUES
    (1, 'Open', 'Open', 'The request is open', TRUE, FALSE, '#0066ff'),
    (2, 'On Hold', 'Onhold', 'The request is on hold; its clock is stopped', TRUE, TRUE, '#ff9900'),
    (3, 'Resolved', 'Resolved', 'The request is resolved', FALSE, FALSE, '#00cc66'),
    (4, 'Closed', 'Closed', 'The request is closed', FALSE, FALSE, '#666666'),
    (5, 'Assigned', 'Assigned', 'The request is assigned to a technician', TRUE, FALSE, '#3399ff'),
    (6, 'In Progress', 'In Progress', 'The request is being worked on', TRUE, FALSE, '#9966ff');

INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME, PRIORITYDESCRIPTION, PRIORITYCOLOR) VALUES
    (1, 'Low', 'Low priority', '#00cc66'),
    (2, 'Medium', 'Medium priority', '#ffcc00'),
    (3, 'High', 'High priority', '#ff6600'),
    (4, 'Urgent', 'Urgent priority', '#ff0000');

-- Categories, their subcategories and items.
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME, CATEGORYDESCRIPTION, HELPDESKID) VALUES
    (1, 'Hardware', 'Computers, printers and other devices', 1),
    (2, 'Software', 'Installed applications', 1),
    (3, 'Network', 'Connections and access', 1);
INSERT INTO SubCategoryDefinition (SUBCATEGORYID, CATEGORYID, NAME, DESCRIPTION) VALUES
    (1, 1, 'Printer', NULL),
    (2, 1, 'Laptop', NULL),
    (3, 2, 'Email', NULL),
    (4, 3, 'VPN', NULL);
INSERT INTO ItemDefinition (ITEMID, SUBCATEGORYID, NAME, DESCRIPTION) VALUES
    (1, 1, 'Paper jam', NULL),
    (2, 1, 'Toner', NULL),
    (3, 2, 'Battery', NULL),
    (4, 3, 'Mailbox full', NULL),
    (5, 4, 'Cannot connect', NULL);

-- Worklog templates (ENTITY_ID 10: the base_worklog module of the API entity table).
INSERT INTO TemplateDefinition (TEMPLATE_ID, NAME, DESCRIPTION, ENTITY_ID, IS_DEFAULT) VALUES
    (1, 'Default worklog', 'Time spent on a request', 10, TRUE);

-- The system user: the user tasks and scheduled changes act as (no login). It is user 1, the user
-- the code takes as the system (the creator of the default views, the author of approval reminders).
INSERT INTO AaaUser (USER_ID, FIRST_NAME, LAST_NAME, DESCRIPTION, CREATEDTIME) VALUES
    (1, 'System', NULL, 'The user of the scheduled tasks', 0);
INSERT INTO SDUser (USERID, FIRSTNAME, LASTNAME, STATUS, ISVIPUSER) VALUES (1, 'System', NULL, 'ACTIVE', FALSE);

INSERT INTO OLAStatusDefinition (OLASTATUSID, NAME) VALUES (1, 'Not Violated'), (2, 'Violated');
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES
    (1, 'Pending Approval'), (2, 'Approved'), (3, 'Denied'), (4, 'Pending Clarification');

-- Notification templates ($Name variables: see NotificationStringParser).
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, MODULE, SUBJECT, CONTENT, ISENABLED) VALUES
    (1, 'RequesterUpdate', 'Request', 'Request $RequestId is now $Status',
     'Dear $Requester,' || CHAR(10) || CHAR(10) || 'Your request $RequestId "$Title" is now in the status $Status.' || CHAR(10), TRUE),
    (2, 'ApplyLeaveNotification_E-mail', 'General', '$Technician is on leave',
     '$Technician is on leave from $LeaveFrom to $LeaveTo.' || CHAR(10) || '$LeaveComments' || CHAR(10), TRUE),
    (3, 'CancelLeaveNotification_E-mail', 'General', '$Technician has cancelled a leave',
     '$Technician has cancelled the leave from $LeaveFrom to $LeaveTo.' || CHAR(10), TRUE);

-- Mobile push notification types; the escalation types and unapproved_requester are shown in the
-- service-provider editions only.
INSERT INTO NotificationAttributes (NOTIF_ATTR_ID, NOTIFY_TYPE, TITLE) VALUES
    (1, 'req-new', 'A new request is raised'),
    (2, 'req-assigned', 'A request is assigned to me'),
    (3, 'req-notes', 'A note is added to my request'),
    (4, 'req-escalation-fr', 'A request missed its first response time'),
    (5, 'req-escalation-1', 'A request is escalated (level 1)'),
    (6, 'req-escalation-2', 'A request is escalated (level 2)'),
    (7, 'req-escalation-3', 'A request is escalated (level 3)'),
    (8, 'req-escalation-4', 'A request is escalated (level 4)'),
    (9, 'unapproved_requester', 'A requester waits for approval'),
    (10, 'task-assigned', 'A task is assigned to me'),
    (11, 'approval-pending', 'An approval waits for me');
INSERT INTO MobileNotificationConfig (MOBILE_NOT_ID, NOTIF_ATTR_ID, ISENABLED, NOTIFYALWAYS)
    SELECT NOTIF_ATTR_ID, NOTIF_ATTR_ID, TRUE, FALSE FROM NotificationAttributes;

-- Request templates (the default incident template first), the SLAs and the request's
-- additional fields (CATEGORY_ID 1: the request module).
INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, COMMENTS, CREATEDBY, CREATEDTIME, SHOWTOREQUESTER, IS_CATALOG_TEMPLATE, STATUS, SORTINDEX, HELPDESKID) VALUES
    (1, 'Default Request', 'The template of a new request', 4, 0, TRUE, FALSE, 'ACTIVE', 0, 1),
    (2, 'Report a printer problem', NULL, 4, 0, TRUE, FALSE, 'ACTIVE', 1, 1),
    (3, 'Server outage', 'For technicians', 4, 0, FALSE, FALSE, 'ACTIVE', 2, 1);
INSERT INTO SLADefinition (SLAID, SLANAME, DESCRIPTION, DUEBYDAYS, DUEBYHOURS, DUEBYMINUTES) VALUES
    (1, 'High SLA', 'Resolve within 4 hours', 0, 4, 0),
    (2, 'Medium SLA', 'Resolve within 1 day', 1, 0, 0),
    (3, 'Normal SLA', 'Resolve within 3 days', 3, 0, 0);
INSERT INTO ColumnAliases (COLUMNALIASESID, CATEGORY_ID, TABLENAME, COLUMNNAME, ALIASNAME, API_NAME, IS_COMMON, FIELD_TYPE, DEFAULT_VALUE, IS_UDF) VALUES
    (1, 1, 'WorkOrder_Fields', 'UDF_CHAR1', 'Asset Tag', 'udf_singleline_1', FALSE, 'Single Line', NULL, TRUE),
    (2, 1, 'WorkOrder_Fields', 'UDF_DATE1', 'Needed By', 'udf_datetime_2', FALSE, 'Date/Time', NULL, TRUE);

-- Escalation mail templates of the SLA escalation task.
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, MODULE, SUBJECT, CONTENT, ISENABLED) VALUES
    (101, 'SLAEscalation', 'Request', 'Request $RequestId is overdue',
     'The request $RequestId "$Title" of $Requester was due by $DueByTime and is still $Status.' || CHAR(10), TRUE),
    (102, 'FRSLAEscalation', 'Request', 'Request $RequestId has no first response',
     'The request $RequestId "$Title" of $Requester has not been responded to in time.' || CHAR(10), TRUE),
    (103, 'UnpickedRequestEscalation', 'Request', 'Request $RequestId is not picked up',
     'No technician of its group has picked up the request $RequestId "$Title" of $Requester.' || CHAR(10), TRUE);

-- Definitions of the request fields and the rule criteria.
INSERT INTO UrgencyDefinition (URGENCYID, NAME, DESCRIPTION) VALUES
    (1, 'Low', NULL), (2, 'Normal', NULL), (3, 'High', NULL), (4, 'Urgent', NULL);
INSERT INTO ImpactDefinition (IMPACTID, NAME, DESCRIPTION) VALUES
    (1, 'Affects User', NULL), (2, 'Affects Group', NULL), (3, 'Affects Department', NULL), (4, 'Affects Business', NULL);
INSERT INTO RequestTypeDefinition (REQUESTTYPEID, NAME, DESCRIPTION) VALUES
    (1, 'Incident', 'Something is broken'), (2, 'Service Request', 'Something is asked for');
INSERT INTO LevelDefinition (LEVELID, LEVELNAME) VALUES (1, 'Tier 1'), (2, 'Tier 2'), (3, 'Tier 3');
INSERT INTO ModeDefinition (MODEID, MODENAME) VALUES (1, 'E-Mail'), (2, 'Phone Call'), (3, 'Web Form');
INSERT INTO ServiceDefinition (SERVICEID, NAME, DESCRIPTION) VALUES (1, 'Email', 'Mail service'), (2, 'Internet', 'Internet access');
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (1, 'Finance', 1), (2, 'Sales', 1);
INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, QUEUEDESCRIPTION, SITEID) VALUES
    (1, 'Service Desk', 'First line support', 1), (2, 'Network', 'Network support', 1);
INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (1, 2), (2, 4), (2, 2);
INSERT INTO DaysOfOperation (WEEKDAY, ISWORKING) VALUES
    ('Monday', TRUE), ('Tuesday', TRUE), ('Wednesday', TRUE), ('Thursday', TRUE), ('Friday', TRUE), ('Saturday', TRUE), ('Sunday', TRUE);
INSERT INTO OperationalHours (OPERATIONALHOURSID, NAME, VERSIONID) VALUES (1, 'Round the clock', 1);
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
    (101, 'DATE_TIME_FORMAT', 'TIME_FORMAT', 'dd-MMM-yyyy HH:mm'),
    (102, 'DATE_TIME_FORMAT', 'DATE_FORMAT', 'dd-MMM-yyyy'),
    (103, 'Notification', 'HTML_NOTIFICATION', 'false');

-- Requests of the requester: 1 open, 2 on hold (since its ONHOLDTIME), both in the Service Desk group.
INSERT INTO WorkOrder (WORKORDERID, REQUESTERID, CREATEDBYID, CREATEDTIME, DUEBYTIME, FR_DUETIME, TITLE, DESCRIPTION, MODEID, SITEID, ISPARENT, HELPDESKID, APPLIED_OPERATIONAL_HOURS, ONHOLDTIME) VALUES
    (1, 3, 3, 1700000000000, 4102444800000, 4102444800000, 'Printer is jammed', 'The printer on the second floor is jammed.', 3, 1, TRUE, 1, 1, 0),
    (2, 3, 3, 1700000000000, 4102444800000, NULL, 'New laptop battery', 'The battery lasts ten minutes.', 1, 1, TRUE, 1, 1, 1700000000000);
INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, PRIORITYID, CATEGORYID, SUBCATEGORYID, ITEMID, URGENCYID, IMPACTID, REQUESTTYPEID, OWNERID) VALUES
    (1, 1, 2, 1, 1, 1, 2, 1, 1, 2),
    (2, 2, 1, 1, 2, 3, 1, 1, 2, 2);
INSERT INTO WorkOrder_Queue (WORKORDERID, QUEUEID, CREATEDTIME) VALUES (1, 1, 1700000000000), (2, 1, 1700000000000);

-- Admin settings: closure codes, the request defaults (recipients under ESCALATETOID 1), the
-- purchase defaults, the close-request comment option, the suspendable schedule
-- RequestAgingTemplate (RequestAgingTask) and the purchase notification task (ADMIN_STATUS 3
-- enabled, 4 suspended). A site
-- admin may manage the holidays (setting 2) of his sites.
INSERT INTO RequestClosureCode (CLOSURECODEID, CLOSURECODENAME, DESCRIPTION) VALUES
    (1, 'Success', 'The request was fulfilled'), (2, 'Failed', 'The request could not be fulfilled'),
    (3, 'Cancelled', 'The requester withdrew the request'), (4, 'Unable to Reproduce', NULL);
INSERT INTO EscalateToMediator (ESCALATETOID) VALUES (1);
INSERT INTO DefaultConfigValue (DEFAULTCONFIGID, REQSTATUS, REQPRIORITY, REQMODE, EMAILREQONCLOSE, EMAILTECHONASSIGN, EMAILREQONCREATE, CURRENCY, ESCALATETOID) VALUES
    (1, 1, 2, 3, TRUE, TRUE, TRUE, 'USD', 1);
INSERT INTO PurchaseConfigValue (PURCHASECONFIGID, TERMS, SIGNAUTHORITY) VALUES (1, NULL, NULL);
INSERT INTO Form_Customizer (FORM_CUSTOMIZERID, FORM_NAME, FIELD_NAME, MANDATORY, EDIT, VIEWABLE) VALUES
    (1, 'CloseRequest_Opt', 'CloseComment', FALSE, FALSE, FALSE);
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (1, 'RequestAgingTemplate');
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (1, 'PurchaseNotificationTemplate', NULL);
INSERT INTO Task_Input (INSTANCE_ID, SCHEDULE_ID, TASK_ID, ADMIN_STATUS) VALUES (1, 1, NULL, 3), (2, NULL, 1, 4);
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
    (301, 'SiteAdminSettings', 'PermittedSettings', '2');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, MODULE, SUBJECT, CONTENT, ISENABLED) VALUES
    (301, 'RequestResolved_E-Mail', 'Request', 'Request $RequestId is resolved',
     'Dear $Requester,' || CHAR(10) || CHAR(10) || 'Your request $RequestId "$Title" is resolved.' || CHAR(10), TRUE),
    (302, 'RequestCloseTechNotify_E-Mail', 'Request', 'Request $RequestId is closed',
     'The request $RequestId "$Title" of $Requester is closed.' || CHAR(10), FALSE);

-- Project roles; the administrator's default project role is Project Admin.
INSERT INTO ProjectRoles (PROJECTROLEID, NAME) VALUES (1, 'Project Admin'), (2, 'Project Manager'), (3, 'Project Member');
INSERT INTO SDUserProjectRoles (USERID, PROJECTROLEID) VALUES (4, 1);
-- Site address of the default site; the default dashboards with their views, the widget modules
-- and the built-in widgets.
INSERT INTO AaaPostalAddress (POSTALADDR_ID, DOOR_NO, STREET, LANDMARK, CITY, STATE, POSTALCODE, COUNTRY) VALUES
    (1, '12', 'Main Street', 'Near the station', 'Springfield', NULL, '12345', NULL);
INSERT INTO SDOrgPostalAddr (ORG_ID, POSTALADDR_ID) VALUES (1, 1);
INSERT INTO DashboardDetails (DASHBOARDID, DASHBOARDNAME, ISDEFAULT) VALUES (1, 'Dashboard1', TRUE), (2, 'ProjectHome', TRUE);
INSERT INTO DashboardViewDetails (DVDID, DASHBOARDID) VALUES (1, 1), (2, 2);
INSERT INTO DashboardModule (MODULEID, NAME) VALUES
    (1, 'Request'), (2, 'Problem'), (3, 'Change'), (4, 'Project'), (5, 'CustomReport'), (6, 'CustomWidget');
INSERT INTO DashboardWidget (WIDGETID, NAME, MODULEID) VALUES
    (1, 'Requests by status', 1), (2, 'Requests by technician', 1), (3, 'Problems by status', 2),
    (4, 'Changes by stage', 3), (5, 'Projects by status', 4);

-- User groups (the requester is in the first); announcements: 1 public, 2 for technicians only,
-- 3 and 6 for a group each, 4 public but ended, 5 public from 2100 on.
INSERT INTO UserGroups (ID, GROUPNAME, DESCRIPTION) VALUES (1, 'Finance users', NULL), (2, 'Sales users', NULL);
INSERT INTO UserGroupMembers (USERGROUPID, USERID) VALUES (1, 3);
INSERT INTO Announcement (ANNOUNCEID, TITLE, ISPUBLIC, DATE_FROM, DATE_TO, CREATEDDATE, MESSAGE, USERID, HAS_USER_GROUP) VALUES
    (1, 'Office closed on Friday', TRUE, 1700000000000, 0, 1700000000000, '<p>The office is closed on <b>Friday</b>.</p>', 4, FALSE),
    (2, 'Server maintenance tonight', FALSE, 1700000000000, 0, 1700000000000, 'Servers restart at 22:00.', 4, FALSE),
    (3, 'New expense tool', TRUE, 1700000000000, 0, 1700000000000, 'Finance moves to the new expense tool.', 4, TRUE),
    (4, 'Printer move', TRUE, 1600000000000, 1650000000000, 1600000000000, 'The printer moved.', 4, FALSE),
    (5, 'Next century', TRUE, 4102444800000, 0, 1700000000000, 'Far ahead.', 4, FALSE),
    (6, 'Sales kick-off', TRUE, 1700000000000, 0, 1700000000000, 'For sales.', 4, TRUE);
INSERT INTO AnnouncementUGMapping (MAPPINGID, ANNOUNCEID, USERGROUPID) VALUES (1, 3, 1), (2, 6, 2);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (38, 'SDPointOfContact');
-- Release stages, statuses, roles and rights, and the closing details a release needs.
INSERT INTO ReleaseStageDefinition (STAGEID, NAME, INTERNALNAME, STAGEINDEX) VALUES
    (1, 'Submission', 'submission', 1), (2, 'Planning', 'planning', 2), (3, 'Implementation', 'implementation', 3),
    (4, 'Testing', 'testing', 4), (5, 'UAT', 'UAT', 5), (6, 'Deployment', 'deployment', 6),
    (7, 'Training', 'training', 7), (8, 'Review', 'review', 8), (9, 'Close', 'close', 9);
INSERT INTO ReleaseStageBasedStatus (STATUSID, STAGEID, STATUSNAME, INTERNALNAME, STATUSTYPE, ISPROMINENTACTION) VALUES
    (1, 1, 'Requested', 'requested', 'Pending', FALSE), (2, 1, 'Approved', 'approved', 'Success', TRUE),
    (3, 1, 'Rejected', 'rejected', 'Cancelled', TRUE), (4, 2, 'In Progress', 'in_progress', 'Pending', FALSE),
    (5, 2, 'Completed', 'completed', 'Success', TRUE), (6, 9, 'Completed', 'completed', 'Success', TRUE),
    (7, 9, 'Failed', 'failed', 'Failed', TRUE), (8, 9, 'Cancelled', 'cancelled', 'Cancelled', TRUE);
INSERT INTO ReleaseRoles (ROLEID, DISPLAYNAME, INTERNALNAME, ISPROMINENT, USERTYPE) VALUES
    (1, 'Release Manager', 'release_manager', TRUE, 'technician'), (2, 'Release Requester', 'release_requester', TRUE, 'requester'),
    (3, 'Release Engineer', 'release_engineer', TRUE, 'technician'), (4, 'Development Head', 'development_head', FALSE, 'technician'),
    (5, 'QA Manager', 'qa_manager', FALSE, 'technician'), (6, 'UAT Owner', 'uat_owner', FALSE, 'technician'),
    (7, 'Release Reviewer', 'release_reviewer', FALSE, 'technician');
INSERT INTO ReleaseRolePermissionsVsStages (ROLEID, STAGEID, VIEWPERMISSION, EDITPERMISSION, APPROVALPERMISSION, DELETEPERMISSION) VALUES
    (1, 1, TRUE, TRUE, TRUE, TRUE), (1, 9, TRUE, TRUE, TRUE, TRUE), (2, 1, TRUE, TRUE, FALSE, FALSE), (3, 3, TRUE, TRUE, FALSE, FALSE);
INSERT INTO ReleaseClosureRules (STAGEID, COLUMNNAME, DISPLAYNAME, ISMANDATORY) VALUES
    (9, 'CLOSE_DETAILS', 'Closure details', TRUE), (9, 'CLOSURECODEID', 'Closure code', FALSE);

-- AI prediction types.
INSERT INTO ZIA_PREDICTIONS (ID, INTERNALNAME) VALUES
    (1, 'approvalprediction'), (2, 'reopenprediction'), (3, 'categoryprediction'), (4, 'templateprediction');

-- The mail parser of requests (off), the subject of email commands and the parser's portal cap.
INSERT INTO ZiaParserConfig (ID, MODULEID, SUBJECT, ENABLED, HELPDESKID) VALUES (1, 1, 'Parse Request', FALSE, 1);
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
    (901, 'EMAIL_PARSER', 'EMAIL_PARSER_SUBJECT_ID', 'Email Command'),
    (902, 'EMAIL_PARSER', 'MAX_ZIA_PARSER_PORTALS', '1');

-- A pick-list additional field of requests that business rules can test (Request_Additional_fields_1).
INSERT INTO ColumnAliases (COLUMNALIASESID, CATEGORY_ID, TABLENAME, COLUMNNAME, ALIASNAME, API_NAME, IS_COMMON, FIELD_TYPE, DEFAULT_VALUE, IS_UDF) VALUES
    (101, 1, 'Request_Additional_fields_1', 'UDF_CHAR2', 'Floor', 'udf_char2', FALSE, 'Pick List', NULL, TRUE);
INSERT INTO UDF_PickListValues (PICKLISTID, TABLENAME, COLUMNNAME, "VALUE", VALUE_INDEX) VALUES
    (1, 'Request_Additional_fields_1', 'UDF_CHAR2', '-', 0), (2, 'Request_Additional_fields_1', 'UDF_CHAR2', 'Ground floor', 1),
    (3, 'Request_Additional_fields_1', 'UDF_CHAR2', 'First floor', 2);
-- The administrator and the technician work at the default site.
INSERT INTO TechnicianSite (TECHNICIANID, SITEID) VALUES (4, 1), (2, 1);
-- Change stages with their statuses, change types, reasons, risks and an SLA.
INSERT INTO Change_StageDefinition (STAGEID, NAME, DISPLAYNAME, STAGEINDEX) VALUES
    (1, 'Submission', 'Submission', 1), (2, 'Planning', 'Planning', 2), (3, 'Approval', 'CAB Evaluation', 3),
    (4, 'Implementation', 'Implementation', 4), (5, 'Review', 'Review', 5), (6, 'Close', 'Close', 6);
INSERT INTO Change_StatusDefinition (STATUSID, STAGEID, NAME, DISPLAYNAME) VALUES
    (1, 1, 'Requested', 'Requested'), (2, 2, 'In Progress', 'Planning In Progress'), (3, 3, 'Approved', 'Approved'),
    (4, 3, 'Rejected', 'Rejected'), (5, 4, 'In Progress', 'Implementation In Progress'), (6, 5, 'In Progress', 'Review In Progress'),
    (7, 6, 'Completed', 'Completed'), (8, 6, 'Canceled', 'Canceled');
INSERT INTO ChangeTypeDefinition (CHANGETYPEID, NAME, DESCRIPTION, ISPREAPPROVED) VALUES
    (1, 'Minor', NULL, FALSE), (2, 'Standard', 'Pre-approved', TRUE), (3, 'Major', NULL, FALSE), (4, 'Emergency', NULL, FALSE);
INSERT INTO ReasonForChange (REASONFORCHANGEID, NAME) VALUES (1, 'Upgrade'), (2, 'Maintenance'), (3, 'Fix');
INSERT INTO RiskDefinition (RISKID, NAME) VALUES (1, 'Low'), (2, 'Medium'), (3, 'High');
INSERT INTO ChangeSLADefinition (SLAID, NAME, DESCRIPTION) VALUES (1, 'Change SLA', 'Complete within 5 days');

-- Notification templates of announcements, approval reminders, overdue tasks, solution reviews and
-- the mention types kept when a notification-rule form leaves them out (those of changed, approved
-- and reviewed solutions are with the solutions); their $Name variables are those of
-- NotificationUtil's replace lists and of the reminder mail (a task's worklog: $field, the task's
-- field of that name).
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, MODULE, SUBJECT, CONTENT, ISENABLED) VALUES
    (201, 'Announcement_Notify', 'Announcement', 'Announcement: $AnnouncementTitle',
     '$AnnouncementDescription' || CHAR(10) || 'Shown from $StartDate to $EndDate ($Priority, $AnnouncementType), by $CreatedBy.' || CHAR(10) || 'Services: $ServicesInvolved' || CHAR(10), TRUE),
    (202, 'ApprovalReminder', 'Approval', 'Approvals wait for you',
     'Dear $FullName,' || CHAR(10) || 'Approvals wait for your decision: $MyPendingApprovalLink' || CHAR(10), TRUE),
    (203, 'ApprovalClarificationReminder', 'Approval', 'Clarifications wait for you',
     'Dear $FullName,' || CHAR(10) || 'An approver waits for your clarification: $MyPendingApprovalLink' || CHAR(10), TRUE),
    (204, 'NotifyOwner_TasksOverdue', 'Task', 'Task $TaskTitle is overdue', 'The task $TaskId "$TaskTitle" was due by $DueByDate.' || CHAR(10), TRUE),
    (205, 'NotifyAssocEntity_TasksOverdue', 'Task', 'A task of yours is overdue', 'The task $TaskId "$TaskTitle" was due by $DueByDate.' || CHAR(10), FALSE),
    (206, 'TaskComment_Notification', 'Task', 'Task $TaskTitle has a new comment', '$TaskComments' || CHAR(10), TRUE),
    (207, 'Notify_Task_Worklog', 'Task', 'A worklog was added to task $title', 'A worklog was added to the task $id "$title".' || CHAR(10), TRUE),
    (214, 'NotifySolutionOwner_ReviewDate', 'Solution', 'A solution is due for review', 'A solution of yours is due for review.' || CHAR(10), FALSE),
    (215, 'NotifySolutionOwner_ExpiryDate', 'Solution', 'A solution expires', 'A solution of yours expires soon.' || CHAR(10), FALSE),
    (216, 'Solution_Notes_Mention', 'Solution', 'You were mentioned in a solution', 'You were mentioned in a note of a solution.' || CHAR(10), TRUE),
    (221, 'Problem_Notes_Mention', 'Problem', 'You were mentioned in problem $ProblemID', 'You were mentioned in a note of problem $ProblemID "$Title".' || CHAR(10), TRUE),
    (231, 'Change_SLA', 'Change', 'Change $ChangeID violated its SLA', 'The change $ChangeID "$Title" violated its SLA $SLAName.' || CHAR(10), TRUE);
-- Technician auto assign settings (off).
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
    (911, 'TECHAUTOASSIGN', 'ENABLE_TECH_AUTO_ASSIGN', 'false'),
    (912, 'TECHAUTOASSIGN', 'AUTO_ASSIGN_MODEL', 'Round Robin'),
    (913, 'TECHAUTOASSIGN', 'APPLY_TAA_WHILE_ADD', 'TRUE'),
    (914, 'TECHAUTOASSIGN', 'APPLY_TAA_WHILE_EDIT', 'FALSE'),
    (915, 'TECHAUTOASSIGN', 'APPLY_TAA_WHILE_ADD_TO', 'UNASSIGNED'),
    (916, 'TECHAUTOASSIGN', 'ASSIGN_TO_ONLINE_TECHS_ONLY', 'FALSE'),
    (917, 'TECHAUTOASSIGN', 'EXCLUDE_FEW_TECHS', 'false'),
    (918, 'TECHAUTOASSIGN', 'TAA_EXCLUDE_TECH_QUERYID', '-1'),
    (919, 'TECHAUTOASSIGN', 'TECHNICIAN_CRITERIA', 'EXCLUDE'),
    (920, 'TECHAUTOASSIGN', 'ALLOW_EXCEPTIONS', 'false'),
    (921, 'TECHAUTOASSIGN', 'RULES_CRITERIA', 'EXCLUDE'),
    (922, 'TECHAUTOASSIGN', 'CONSIDER_AVAILABILITY', 'true'),
    (923, 'TECHAUTOASSIGN', 'CONSIDER_STOPTIMER', 'true');

-- The default views of the request list (technicians' and requesters').
INSERT INTO CustomFilterDetails (FILTERID, FILTERMODULE, FILTERNAME, INTERNALNAME, CREATEDBY, SCOPEID) VALUES
    (1, 'request', 'All Requests', 'All_Requests', 1, 1),
    (2, 'request', 'Open Requests', 'Open_System', 1, 1),
    (3, 'request', 'All Pending Requests', 'All_Pending', 1, 1),
    (4, 'request', 'My Pending Requests', 'My_Pending', 1, 1),
    (5, 'request', 'All Completed Requests', 'All_Completed', 1, 1),
    (6, 'request', 'My Requests', 'All_Requests_Requester', 1, 1),
    (7, 'request', 'My Pending Requests', 'All_Pending_Requester', 1, 1);

-- Lists of requests by users without the privilege are limited to recent requests.
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
    (931, 'request_list_view_time_criteria', 'is_enabled', 'true'),
    (932, 'request_list_view_time_criteria', 'privileged_user_ids', '4');

-- Widgets: a public one of the administrator on the default dashboard (Dashboard1, view 1) and a
-- private one of the technician; the built-in widgets with data (requests by status and by
-- technician, OLA violations), on the default dashboard too.
INSERT INTO Widget (WIDGETID, NAME, MODULE, GRAPHTYPEID, ISPUBLIC, SHAREINFO, OWNERID, CREATEDTIME) VALUES
    (101, 'Open requests by priority', 'request', 1, TRUE, '{"share_type": "Public", "shared_to": []}', 4, 0),
    (102, 'My requests by status', 'request', 1, FALSE, '{"share_type": "Private", "shared_to": []}', 2, 0);
INSERT INTO DashboardViewToReportMapping (MAPPINGID, DVDID, WIDGETID, MODULEID) VALUES (1, 1, 101, 1), (2, 1, 6, 1), (3, 1, 1, 1), (4, 1, 2, 1);
INSERT INTO DashboardWidget (WIDGETID, NAME, MODULEID) VALUES (6, 'OLAViolatedRequests', 1);
-- Task templates: the printer template (2) brings two tasks, the second waiting for the first;
-- two tasks of request 1.
INSERT INTO TaskTemplateDetails (TEMPLATEID, TITLE, DESCRIPTION, ENTITY, GROUPID, TASKINDEX) VALUES
    (1, 'Check the paper tray', '<p>Remove jammed paper.</p>', 'request', 1, 1),
    (2, 'Test print', NULL, 'request', 1, 2),
    (3, 'Order toner', NULL, 'general', NULL, 1);
INSERT INTO RequestTaskTemplate (MAPPINGID, REQTEMPLATEID, TEMPLATEID, TASKINDEX) VALUES (1, 2, 1, 1), (2, 2, 2, 2);
INSERT INTO Temp_TaskDependencies (ID, TEMPLATEID, MAPPINGID, CHILD_MAPPINGID) VALUES (1, 2, 1, 2);
-- The request fields a template task may show (23: the attachments).
INSERT INTO ReqDefaultProps (FIELD_ID, FIELD_NAME) VALUES
    (1, 'requester'), (2, 'subject'), (3, 'description'), (4, 'status'), (5, 'priority'), (6, 'category'),
    (7, 'site'), (8, 'group'), (9, 'technician'), (23, 'attachments');
INSERT INTO TaskDetails (TASKID, TITLE, MODULE, TASKINDEX, STATUSID, OWNERID, GROUPID, CREATEDBY, CREATEDDATE) VALUES
    (1, 'Clear the jam', 'request', 1, 1, 2, 1, 2, 1700000000000),
    (2, 'Call the vendor', 'request', 2, 1, NULL, 1, 2, 1700000000000);
INSERT INTO WorkOrderToTaskDetails (TASKID, WORKORDERID) VALUES (1, 1), (2, 1);

-- A worklog marked as the first response sets the request's responded time.
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
    (941, 'Request', 'Respondedtime_Through_WorkLog', 'true');
-- Approval reminders: a reminder a day after an approval (or clarification) was asked for, at
-- most three.
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
    (951, 'APPROVAL_REMINDER', 'DaysToTakeAction', '1'),
    (952, 'APPROVAL_REMINDER', 'NotificationLimitEnabled', 'true'),
    (953, 'APPROVAL_REMINDER', 'NotificationLimit', '3'),
    (954, 'APPROVAL_CLARIFICATION_REMINDER', 'DaysToTakeAction', '1'),
    (955, 'APPROVAL_CLARIFICATION_REMINDER', 'NotificationLimitEnabled', 'true'),
    (956, 'APPROVAL_CLARIFICATION_REMINDER', 'NotificationLimit', '3');


-- Change roles, type colours, the roles notified on a change's completion, the field a change
-- needs before it closes, and the close notifications (to the administrator).
UPDATE ChangeTypeDefinition SET COLOR = CASEWHEN(CHANGETYPEID = 1, '#66cc66', CASEWHEN(CHANGETYPEID = 2, '#3399ff', CASEWHEN(CHANGETYPEID = 3, '#ff9900', '#ff3333')));
INSERT INTO Change_Roles (ROLEID, NAME, INTERNALNAME) VALUES
    (1, 'Change Requester', 'ChangeRequester'), (2, 'Change Owner', 'ChangeOwner'), (3, 'Change Manager', 'ChangeManager'),
    (4, 'CAB', 'CAB'), (5, 'Change Implementer', 'ChangeImplementer');
INSERT INTO changewf_rolesconfigurations (WFID, STATUSID, ROLEID) VALUES (1, 7, 1), (1, 7, 3), (1, 7, 4);
INSERT INTO Change_ClosureRules (COLUMNNAME, DISPLAYNAME, ISMANDATORY) VALUES ('CLOSURECODEID', 'Closure code', TRUE);
INSERT INTO EscalateToN (ESCALATETOID, USERID) VALUES (241, 4);
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, MODULE, SUBJECT, CONTENT, ISENABLED, ESCALATETOID) VALUES
    (241, 'ChangeClosed', 'Change', 'Change $ChangeID is closed', 'The change $ChangeID "$Title" is closed: $StatusComments ($StatusSetBy).' || CHAR(10) || '$ChangeLink' || CHAR(10), TRUE, 241),
    (242, 'Notify_Project_onChange_Closed_Cancelled_Rejected', 'Project', 'A change of project $ProjectTitle is closed', 'The change $ChangeID "$Title" of your project $ProjectTitle is $StatusName.' || CHAR(10), TRUE, NULL);
INSERT INTO StageDefinition (STAGEID, NAME) SELECT STAGEID, DISPLAYNAME FROM Change_StageDefinition;

-- A change in implementation, with a problem behind it and a task.
INSERT INTO ChangeDetails (CHANGEID, TITLE, DESCRIPTION, INITIATORID, TECHNICIANID, CHANGEMANAGERID, SITEID, GROUPID, WFID, STAGEID, WFSTAGEID,
        WFSTATUSID, CHANGETYPEID, PRIORITYID, URGENCYID, APPR_STATUSID, CREATEDTIME, HELPDESKID) VALUES
    (1, 'Upgrade the mail server', 'Move the mail server to the new release.', 3, 2, 4, 1, 2, 1, 4, 4, 5, 3, 3, 2, 2, 1700000000000, 1);
INSERT INTO ChangeToDescription (CHANGEID, FULL_DESCRIPTION) VALUES (1, 'Move the mail server to the new release.');
INSERT INTO ChangeRoleUserMapping (MAPPINGID, CHANGEID, ROLEID, USERID) VALUES (1, 1, 4, 4);
INSERT INTO ChangeToService (CHANGEID, SERVICEID) VALUES (1, 1);
INSERT INTO ProblemToChangeMapping (PROBLEMID, CHANGEID) VALUES (1, 1);
INSERT INTO TaskDetails (TASKID, TITLE, MODULE, STATUSID, OWNERID, CREATEDDATE) VALUES (901, 'Back up the mailboxes', 'change', 4, 2, 1700000000000);
INSERT INTO ChangeToTaskDetails (TASKID, CHANGEID) VALUES (901, 1);

-- The roles that add and delete the tasks of requests, held by the administrator and the technician.
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (401, 'AddingRequestTasks'), (402, 'DeletingRequestTasks');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 401), (1, 402), (2, 401), (2, 402);
-- The roles that edit and delete notes of requests: his own (both users), those of others (the
-- administrator).
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (403, 'EditDeleteOwnNotes'), (404, 'DeletingOthersNotes');
INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 403), (1, 404), (2, 403);

-- Every request has a template: the seed requests use the default one.
UPDATE WorkOrder SET TEMPLATEID = 1 WHERE TEMPLATEID IS NULL;


-- Knowledge base: the solution roles (administrator all, technician add and update), approval
-- statuses, topics (Network under Hardware), two solutions.
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES
    (120, 'AddSolution'), (121, 'UpdateSolution'), (122, 'DeleteSolution'), (123, 'SolutionsApprove');

INSERT INTO SDAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 120), (1, 121), (1, 122), (1, 123), (2, 120), (2, 121);

INSERT INTO Sol_StatusDefinition (STATUSID, STATUSNAME, DESCRIPTION) VALUES
    (1, 'UnApproved', NULL), (2, 'Approval Pending', NULL), (3, 'Approved', NULL), (4, 'Rejected', NULL);

INSERT INTO KB_Topics (TOPICID, TOPICNAME, HELPDESKID, ISDELETED, SOLUTION_COUNT) VALUES
    (1, 'Hardware', 1, FALSE, 1), (2, 'Network', 1, FALSE, 1), (3, 'Software', 1, FALSE, 0);

INSERT INTO TopicHierarchy (TOPICID, PARENTID) VALUES (2, 1);

INSERT INTO Solution (SOLUTIONID, TITLE, DESCRIPTION, TOPICID, STATUSID, KEYWORDS, ISPUBLIC, HELPDESKID) VALUES
    (1, 'Clearing a printer jam', 'Open the front cover and pull the jammed paper out.', 1, 3, 'printer,jam', TRUE, 1),
    (2, 'Resetting the office router', 'Hold the reset button for ten seconds.', 2, 1, 'router,network', FALSE, 1);

INSERT INTO SolutionInfo (SOLUTIONID, CREATEDBYID, CREATEDTIME, LASTUPDATEDBYID, LASTUPDATEDTIME) VALUES
    (1, 2, 1700000000000, 2, 1700000000000), (2, 2, 1700000000000, 2, 1700000000000);

INSERT INTO SolutionOwners (SOLUTIONID, OWNERID) VALUES (1, 2), (2, 2);

INSERT INTO SolutionHistory (HISTORYID, SOLUTIONID, OPERATIONOWNERID, STATUSID, DESCRIPTION, OPERATIONTIME, OPERATION) VALUES
    (1, 1, 2, 1, NULL, 1700000000000, 'Created'), (2, 1, 4, 3, 'Looks right', 1700000100000, 'Approved');

INSERT INTO SolutionToRequest (MAPPINGID, SOLUTIONID, REQUESTID) VALUES (1, 1, 1);

-- Request 2 depends on request 1.
INSERT INTO RequestDependency (WORKORDERID, DEPENDSONID) VALUES (2, 1);

-- Solution notifications: a changed solution to the administrator (recipients list 120), a newly
-- approved one, approval or rejection to its author.
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, MODULE, SUBJECT, CONTENT, ISENABLED, ESCALATETOID) VALUES
    (120, 'NotifyAdd_UpdateSolution', 'Solution', 'Solution $SolutionID: $Title',
     'The solution "$Title" under $Topic was saved; it is $ApprovalStatus.' || CHAR(10) || '$SolutionLink' || CHAR(10), TRUE, 120),
    (121, 'Notify_NewApprovedSolution', 'Solution', 'New solution: $Title',
     'The solution "$Title" has been approved.' || CHAR(10) || '$SolutionLink' || CHAR(10), FALSE, 120),
    (122, 'AcknowledgeUserSolution', 'Solution', 'Your solution "$Title" is $ApprovalStatus',
     'Your solution "$Title" is $ApprovalStatus.' || CHAR(10) || '$RecentComment' || CHAR(10), TRUE, NULL);
INSERT INTO EscalateToN (ID, ESCALATETOID, USERID) VALUES (120, 120, 4);

-- Solution owners are reminded this many days before a solution's review and expiry dates.
INSERT INTO SolutionGlobalConfig (CATEGORY, PARAMVALUE) VALUES ('ReviewDate', '7'), ('ExpiryDate', '7');

-- Suggestions to requesters: in the acknowledgment mail of a request (its category, subcategory
-- and item and its title are searched), placed where the token template has $AutoSuggestContent.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
    ('ShowSuggestionsToRequesters', 'IsEnabled', 'true'),
    ('ShowSuggestionsToRequesters', 'CSI_Include', 'true'),
    ('ShowSuggestionsToRequesters', 'Description_Include', 'false'),
    ('ShowSuggestionsToRequesters', 'AutoSuggestToken', 'These may answer your request:' || CHAR(10) || '$AutoSuggestContent');

-- Mail intake: e-mail commands (a subject holding the e-mail command subject, EMAIL_PARSER /
-- EMAIL_PARSER_SUBJECT_ID; commands @@field=value@@ in the body), mail from unknown senders taken,
-- the limits of multi-value additional fields; the mail addresses of the support groups; the
-- fields of each template's form.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
    ('EmailCommand', 'ENABLED', 'true'),
    ('EmailCommand', 'DELIMITER', '@@'),
    ('MailFetching', 'ProcessNewUserMail', 'true'),
    ('Multi_Select_Additional_Field', 'MAX_OPTIONS_SELECTED', '10'),
    ('CheckBox_Additional_Field', 'MAX_OPTIONS_SELECTED', '10');
UPDATE QueueDefinition SET EMAILID = 'servicedesk@helpdesk.local' WHERE QUEUEID = 1;
UPDATE QueueDefinition SET EMAILID = 'network@helpdesk.local' WHERE QUEUEID = 2;
INSERT INTO Form_Customizer (FORM_NAME, FIELD_NAME, MANDATORY, EDIT, VIEWABLE, INDEX_TECH)
    SELECT t.TEMPLATENAME, f.FIELD_NAME, f.MANDATORY, TRUE, f.VIEWABLE, f.INDEX_TECH FROM RequestTemplate_List t, (VALUES
    ('template', FALSE, TRUE, 1),
    ('requester', TRUE, TRUE, 2),
    ('subject', TRUE, TRUE, 3),
    ('description', FALSE, TRUE, 4),
    ('status', TRUE, FALSE, 5),
    ('mode', FALSE, FALSE, 6),
    ('level', FALSE, FALSE, 7),
    ('request_type', FALSE, TRUE, 8),
    ('priority', FALSE, TRUE, 9),
    ('urgency', FALSE, TRUE, 10),
    ('impact', FALSE, TRUE, 11),
    ('impact_details', FALSE, TRUE, 12),
    ('category', FALSE, TRUE, 13),
    ('subcategory', FALSE, TRUE, 14),
    ('item', FALSE, TRUE, 15),
    ('site', FALSE, TRUE, 16),
    ('group', FALSE, FALSE, 17),
    ('technician', FALSE, FALSE, 18),
    ('editor', FALSE, FALSE, 19),
    ('due_by_time', FALSE, FALSE, 20),
    ('first_response_due_by_time', FALSE, FALSE, 21),
    ('resolution', FALSE, FALSE, 22),
    ('is_fcr', FALSE, FALSE, 23),
    ('udf_singleline_1', FALSE, TRUE, 24),
    ('udf_datetime_2', FALSE, TRUE, 25)
    ) AS f (FIELD_NAME, MANDATORY, VIEWABLE, INDEX_TECH);
