/*
 * Serves the help desk's common lookups through one shared instance. These cover who the current
 * user is (from the thread's sign-in credential or from the current API call), plus user names,
 * roles, sites, technicians and requesters read from the persistence tables. They also cover
 * GlobalConfig settings and date and time formatting per account. Most methods query DataAccess on
 * every call, while the user rows and the GlobalConfig table sit in caches that CacheUtil drops
 * when their tables are written. The singleton also keeps the system user's id once looked up, so
 * every caller of getInstance shares it, and a few public static flags and a map carry settings
 * shared across the server.
 */
package com.adventnet.servicedesk.utils;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.server.ServiceDeskServer;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Help-desk utilities; here the current user: the credential held for the thread (set at sign-in
 * for a web or API request).
 */
public class ServiceDeskUtil {

    /**
     * Used only to report a system-log row that could not be written; other database failures in
     * this class reach the caller, some wrapped as IllegalStateException.
     */
    private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());

    /** The tables of a user's rows (getUserFromLRUCache). */
    private static final String[] USER_TABLES = {"AaaUser", "SDUser", "AaaUserContactInfo", "AaaContactInfo", "PortalTechnicians"}; //NO I18N

    /**
     * The one shared instance, created on the first getInstance call; because systemUserId lives
     * on it, every caller sees the same cached id.
     */
    private static ServiceDeskUtil sdUtil = null;

    /**
     * Filled by the first getSystemUser call and kept for the life of the instance, so a System
     * user added or changed later is not seen.
     */
    private Long systemUserId;

    /**
     * Not public, so callers go through getInstance; being protected, a subclass can still be
     * created.
     */
    protected ServiceDeskUtil() {
    }

    /**
     * Synchronized so two threads calling first at the same time still get a single instance;
     * every later call also takes the class lock.
     */
    public static synchronized ServiceDeskUtil getInstance() {
        if (sdUtil == null) {
            sdUtil = new ServiceDeskUtil();
        }
        return sdUtil;
    }

    /**
     * Whether the licence is for the managed-service-provider edition; no licence is installed,
     * so the plain edition runs and this is false.
     */
    public static boolean isMSPLicense() {
        return false;
    }

    /**
     * Whether the licence is for the service-provider edition; false for the plain edition.
     */
    public static boolean isSCPLicense() {
        return false;
    }

    public static boolean isMSPOrSCP() {
        // Both checks return the constant false, so this is always false and every branch it
        // guards takes the plain-edition path.
        return isMSPLicense() || isSCPLicense();
    }

    /** The licence's edition; no licence is installed, so the plain edition: Standard. */
    public String getLicenseType() {
        // A fixed value, not read from any setting, so it is the same on every call.
        return "Standard"; //NO I18N
    }

    /**
     * Whether requests may be shared with requesters too (a setting of the service-provider
     * edition).
     */
    public static boolean SHARE_REQUEST_TO_REQUESTER = true;

    /** Whether technicians keep timesheets of their worklogs (on editions that have them). */
    public static boolean IS_TIMESHEET_ENABLED = true;

    /** The requester home page settings cached per helpdesk (id as text). */
    public static final Map<String, Object> zcRequesterHompage = new ConcurrentHashMap<>();

    /**
     * Whether the CC users of a request are mailed on a reply (a setting of the service-provider
     * editions).
     */
    public static boolean IS_NOTIFY_CC_USERS_ENABLED = false;

    /**
     * The folder of the attachment files, relative to the server's working folder.
     */
    public String getAttachmentPath() {
        // Relative, so the folder actually used depends on the process's working folder; on Unix
        // the result is ../fileAttachments.
        return ".." + File.separator + "fileAttachments"; //NO I18N
    }

    /**
     * The current helpdesk's sub-folder of the file folders: none in a plain setup, the helpdesk
     * id (with a separator after it) when several helpdesks are set up.
     */
    public String getPortalBasedPath() {
        // The helpdesk comes from MDHThreadLocal, so the answer depends on the calling thread:
        // helpdesk id 42 on Unix gives 42/, ready for a file name to be appended. Outside a
        // multi-helpdesk setup the result is empty, so paths built with it stay unchanged.
        return MDHSettings.getInstance().isMDHSetup() ? MDHThreadLocal.getHelpdesk() + File.separator : ""; //NO I18N
    }

    /**
     * A new instance of the class that the setting util.class.KEY names in place of a utility
     * class (the argument is null at every call), or null when none is set.
     */
    public static Object getUtilClassInstance(String key, Object arg) {
        // Reads the setting util.class.<key>, so key Foo reads util.class.Foo; arg is never used,
        // and the class is loaded and a new object made on every call.
        String className = ServiceDeskServer.getSetting("util.class." + key); //NO I18N
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            // Needs an accessible no-argument constructor. A missing class, a missing or
            // inaccessible constructor, or a constructor that throws all surface as an
            // IllegalStateException wrapping the cause.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Whether requesters who sign themselves up wait for approval: the GlobalConfig setting
     * RequesterFeatures / UnapprovedRequester.
     */
    public static boolean isUnapprovedRequesterEnabled() {
        try {
            // GlobalConfigUtil takes the parameter before the category. The comparison is exact,
            // so a stored TRUE and a missing row both read as off, unlike
            // getGlobalConfigParamValueAsBooleanLiteral, which ignores case; a database failure is
            // rethrown unchecked.
            return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("UnapprovedRequester", "RequesterFeatures")); //NO I18N
        } catch (DataAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Whether the current user may see requesters waiting for approval: those who may create
     * requesters.
     */
    public boolean showUnapprovedRequesterInfo() {
        // Reads the roles held in the thread's credential, so with no one signed in the answer is
        // false.
        return isUserContainsRole("CreateRequester"); //NO I18N
    }

    /**
     * Delegates to SDAuthorizationUtil's own shared instance; nothing in this class holds a
     * reference to it.
     */
    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return SDAuthorizationUtil.getInstance();
    }

    /**
     * The current user's id, or null when no one is signed in on this thread.
     */
    public Long getUserId() {
        // The credential is looked up for the calling thread, so a thread with none yields null
        // and every caller of getUserId has to cope with a null id.
        Credential cred = AuthUtil.getUserCredential();
        return cred == null ? null : cred.getUserId();
    }

    /**
     * The id of the system user, the user that tasks and scheduled changes act as: the user named
     * System, which has no login.
     */
    public Long getSystemUser() throws DataAccessException {
        if (systemUserId == null) {
            // Matches on the first name System; when several users share it, getFirstValue takes
            // the id of the first row returned.
            DataObject users = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", 0)); //NO I18N
            systemUserId = (Long) users.getFirstValue("AaaUser", "USER_ID"); //NO I18N
        }
        return systemUserId;
    }

    /**
     * Writes a row of the system log.
     *
     * @param logType 1 a failure, 2 information
     * @param operation 1 add, 2 update, 3 delete
     */
    public void populateSystemLog(String module, String source, String message, String details, int logType, int operation) {
        try {
            // Each call builds a fresh DataObject holding the single SystemLog row and adds it in
            // one write.
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("SystemLog"); //NO I18N
            row.set("MODULE", module); //NO I18N
            row.set("SOURCE", source); //NO I18N
            row.set("MESSAGE", message); //NO I18N
            row.set("DETAILS", details); //NO I18N
            row.set("LOGTYPE", logType); //NO I18N
            row.set("OPERATION", operation); //NO I18N
            // Null when the thread has no signed-in user, so entries written from background work
            // carry no user.
            row.set("USERID", getUserId()); //NO I18N
            // Stored as milliseconds since the epoch, the same unit the date and time formatters
            // below take.
            row.set("LOGTIME", System.currentTimeMillis()); //NO I18N
            dobj.addRow(row);
            DataAccess.add(dobj);
        } catch (DataAccessException ex) {
            // Failures are logged with the message and swallowed, so writing the log never stops
            // the operation being logged.
            LOGGER.log(Level.SEVERE, "Cannot write the system log: " + message, ex); //NO I18N
        }
    }

    /** Writes a failure of the module into the system log. */
    public void populateErrorLog(String module, String message, String details) {
        // Passes the module as both module and source, with log type 1, the failure type.
        populateSystemLog(module, module, message, details, 1, 0);
    }

    /** The time zone of the site: sites keep none of their own, so the server's. */
    public TimeZone getTimeZone(Long siteId) {
        // siteId is ignored; every site gets the JVM's default zone, the same zone
        // SimpleDateFormat uses in the formatters below.
        return TimeZone.getDefault();
    }

    /** The user's display name (first, middle and last names), or null for an unknown user. */
    public String getUserName(Long userId) throws DataAccessException {
        // getRow gives null when no SDUser row matches, which is how an unknown id turns into a
        // null result.
        Row row = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)).getRow("SDUser"); //NO I18N
        if (row == null) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        for (String col : new String[]{"FIRSTNAME", "MIDDLENAME", "LASTNAME"}) { //NO I18N
            String part = (String) row.get(col);
            // Null or blank parts are skipped and the rest trimmed and joined by single spaces:
            // FIRSTNAME ' Ann ', MIDDLENAME null and LASTNAME 'Lee' give 'Ann Lee'. A row whose
            // parts are all blank gives an empty string, not null.
            if (part != null && !part.trim().isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(part.trim());
            }
        }
        return name.toString();
    }

    /** The current user's display name. */
    public String getUserName() throws DataAccessException {
        return getUserName(getUserId());
    }

    /** The user's e-mail address, or null when he has none. */
    public String getUserEMailID(Long userId) throws Exception {
        // Resolved through NotificationFactory as the user's notify-to address for the E-Mail type
        // rather than read from the contact tables here.
        return NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail"); //NO I18N
    }

    /** The user's mail signature (UserSignature), or "" when he has none. */
    public static String getUserSignature(String userId) throws DataAccessException {
        // The id arrives as text and goes through Long.valueOf, so a non-numeric or null id throws
        // NumberFormatException before any query runs.
        Object sign = DBUtilities.getInstance().getResultObject("UserSignature", new Criteria(Column.getColumn("UserSignature", "USERID"), Long.valueOf(userId), 0), "SIGNATURE"); //NO I18N
        return sign == null ? "" : (String) sign;
    }

    /** Text for an HTML area: line breaks become br tags; null gives "". */
    public String getModifiedDescForHTMLArea(String desc) {
        // CR LF pairs are replaced first so each becomes one br rather than two: both 'a' CR LF
        // 'b' and 'a' LF 'b' give 'a<br>b'. Any HTML already in the text is left as it is.
        return desc == null ? "" : desc.replace("\r\n", "<br>").replace("\n", "<br>"); //NO I18N
    }

    /** The technicians, id to name. */
    public Hashtable getAllTechnician() throws DataAccessException {
        Hashtable techs = new Hashtable();
        // Delegates to the site-less lookup, which maps a technician without an SDUser row to a
        // null name; Hashtable rejects null values, so those technicians are skipped.
        getAllTechnician(null).forEach((id, name) -> {
            if (name != null) {
                techs.put(id, name);
            }
        });
        return techs;
    }

    /** Whether the user is a technician (has a PortalTechnicians row). */
    public boolean isTechnicianCheck(Long userId) throws DataAccessException {
        // A null id short-circuits to false without a query; any PortalTechnicians row for the id
        // makes the user a technician.
        return userId != null && !DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, 0)).isEmpty(); //NO I18N
    }

    /** The id of the user with this e-mail address (in any case), or null. */
    public Long getUserIdForMail(String email) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserContactInfo")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*")); //NO I18N
        // Inner join, so only users with a contact record holding an address can match.
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN)); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 0, false)); //NO I18N
        // When several users share the address, the id on the first row returned wins; no match
        // gives null.
        return (Long) DataAccess.get(sq).getFirstValue("AaaUserContactInfo", "USER_ID"); //NO I18N
    }

    /** The id of the user of this name (AaaUser.FIRST_NAME; in any case when ignoreCase), or null. */
    public Long getUserID(String name, boolean ignoreCase) throws DataAccessException {
        // The fourth argument is the case-sensitive flag, hence the negation: ignoreCase true
        // gives a case-insensitive match.
        Criteria crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, 0, !ignoreCase); //NO I18N
        return (Long) DBUtilities.getInstance().getResultObject("AaaUser", crit, "USER_ID"); //NO I18N
    }

    /** The id of the user of this name (in any case), or null. */
    public Long getUserIdForName(String name) throws DataAccessException {
        return getUserID(name, true);
    }

    /**
     * The user's rows: AaaUser, SDUser, AaaContactInfo and, for a technician, PortalTechnicians;
     * cached per user until one of those tables is written.
     */
    public DataObject getUserFromLRUCache(Long userId) throws DataAccessException {
        // Entries are keyed by user id within the USER_DO cache. An empty result for an unknown id
        // is cached as well, until one of the user tables is written.
        DataObject userDO = (DataObject) CacheUtil.getFromLRUCache("USER_DO", userId); //NO I18N
        if (userDO == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser")); //NO I18N
            // All joins are left joins, so a user without an SDUser, contact or technician row
            // still comes back with the AaaUser row, and the missing tables are simply empty.
            sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN)); //NO I18N
            sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN)); //NO I18N
            sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN)); //NO I18N
            sq.addJoin(new Join("AaaUser", "PortalTechnicians", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN)); //NO I18N
            // Selecting every column of each table in USER_TABLES makes all joined rows available
            // to callers, including the AaaUserContactInfo link rows.
            for (String table : USER_TABLES) {
                sq.addSelectColumn(Column.getColumn(table, "*")); //NO I18N
            }
            sq.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0)); //NO I18N
            userDO = DataAccess.get(sq);
            // Passing the table list makes CacheUtil drop this entry when any of those tables is
            // written, so an edited name or address is seen on the next call.
            CacheUtil.addToLRUCache("USER_DO", userId, userDO, Arrays.asList(USER_TABLES)); //NO I18N
        }
        return userDO;
    }

    /** The requester's site (SDUser.SITEID), or null. */
    public Long getRequesterSite(Long userId) throws DataAccessException {
        // Null both for an unknown user and for a user whose SITEID is unset.
        return (Long) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "SITEID"); //NO I18N
    }

    /** The account's time format (its TIME_FORMAT preference), else the system's. */
    public static String getTimeFormatForUser(Long accountId) throws Exception {
        // A null account skips the preference lookup and falls back to the system format, and an
        // account with no stored preference falls back the same way; the date variant below
        // follows the same rule.
        String format = accountId == null ? null : UserPersonalizationAPI.getUserPreference("TIME_FORMAT", accountId); //NO I18N
        return format != null ? format : SDUtil.getDefaultTimeFormat();
    }

    /** The account's date format (its DATE_FORMAT preference), else the system's. */
    public static String getDateFormatForUser(Long accountId) throws Exception {
        String format = accountId == null ? null : UserPersonalizationAPI.getUserPreference("DATE_FORMAT", accountId); //NO I18N
        return format != null ? format : SDUtil.getDefaultDateFormat();
    }

    /** The time (date and time of day) in the account's time format; defaultValue for no time. */
    public static String getTimeAsString(Long accountId, Long time, String defaultValue) throws Exception {
        // Zero and negative times both count as no time here, while getDateAsString treats only
        // zero that way.
        if (time == null || time <= 0) {
            return defaultValue;
        }
        // A new SimpleDateFormat is made on each call, since instances are not thread-safe. The
        // JVM default zone applies: with pattern HH:mm on a UTC server, 3600000 prints 01:00.
        return new SimpleDateFormat(getTimeFormatForUser(accountId)).format(new Date(time));
    }

    /**
     * The date in the account's date format; defaultValue for no time. No time zone is kept per
     * user, so the server's zone applies either way.
     */
    public static String getDateAsString(Long accountId, Long time, String defaultValue, Boolean applyTimeZone) throws Exception {
        // Only exactly zero gives defaultValue, so a negative time is formatted as a date before
        // 1970.
        if (time == null || time == 0) {
            return defaultValue;
        }
        // applyTimeZone is not read, so the date is rendered in the JVM's default zone either way.
        return new SimpleDateFormat(getDateFormatForUser(accountId)).format(new Date(time));
    }

    /** The time in the account's time format; the time zone is the server's either way. */
    public static String getTimeAsString(Long accountId, Long time, String defaultValue, Boolean applyTimeZone) throws Exception {
        // Drops applyTimeZone, so the zero-or-negative rule of the three-argument form applies.
        return getTimeAsString(accountId, time, defaultValue);
    }

    /** The date in the current user's date format; defaultValue for no time. */
    public static String getDateAsString(Long time, String defaultValue) throws Exception {
        // Takes the id from getUserId; with no one signed in it is null, and the system date
        // format is used.
        return getDateAsString(getInstance().getUserId(), time, defaultValue, Boolean.FALSE);
    }

    /** The time of the date text, read in the format (the account's date format when null). */
    public static Long getDateStringAsLong(Long accountId, String dateStr, String dateFormat) throws Exception {
        // An explicit dateFormat wins over the account's, and parsing uses the JVM default zone.
        // Text that does not match from its start throws ParseException, while trailing text after
        // a match is ignored.
        return new SimpleDateFormat(dateFormat != null ? dateFormat : getDateFormatForUser(accountId)).parse(dateStr).getTime();
    }

    /** The GlobalConfig rows, cached until the table is written. */
    public DataObject getGlobalConfigCache() throws DataAccessException {
        // The whole GlobalConfig table is held as one DataObject, and getCachedGlobalConfigValue
        // filters it in memory, so repeated setting reads cost no query.
        DataObject dobj = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG_DO"); //NO I18N
        if (dobj == null) {
            dobj = DataAccess.get("GlobalConfig", null); //NO I18N
            // Registered against GlobalConfig, so any write to that table drops the entry and the
            // next call reloads it.
            CacheUtil.addToCache("GLOBALCONFIG_DO", dobj, Arrays.asList("GlobalConfig")); //NO I18N
        }
        return dobj;
    }

    /** Sets the GlobalConfig value of the parameter in the category, adding the row when there is none. */
    public void addOrUpdateGlobalConfig(String category, String parameter, String value) throws DataAccessException {
        // GlobalConfigUtil takes the parameter before the category, the reverse of this method's
        // order.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue(parameter, category, value);
    }

    /**
     * The settings (ids: 2 holidays, 4 groups) a site admin may manage for his sites: the
     * comma-separated GlobalConfig value SiteAdminSettings / PermittedSettings.
     */
    public HashSet getSiteAdminPermittedSettings() throws DataAccessException {
        HashSet settings = new HashSet();
        // A value of '2, 4,,' yields {2, 4}, because pieces are trimmed and empty ones skipped. A
        // missing row gives an empty set, and a non-numeric piece throws NumberFormatException.
        String ids = GlobalConfigUtil.getInstance().getGlobalConfigValue("PermittedSettings", "SiteAdminSettings"); //NO I18N
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                settings.add(Integer.valueOf(id.trim()));
            }
        }
        return settings;
    }

    /** The technicians of the site (TechnicianSite rows; all technicians for null), id to name. */
    public Map getAllTechnician(Long siteId) throws DataAccessException {
        // Without a site every technician is listed; with one, the inner join keeps only
        // technicians that have a TechnicianSite row for it.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PortalTechnicians")); //NO I18N
        sq.addSelectColumn(Column.getColumn("PortalTechnicians", "*")); //NO I18N
        if (siteId != null) {
            sq.addJoin(new Join("PortalTechnicians", "TechnicianSite", new String[]{"USERID"}, new String[]{"TECHNICIANID"}, Join.INNER_JOIN)); //NO I18N
            sq.setCriteria(new Criteria(Column.getColumn("TechnicianSite", "SITEID"), siteId, 0)); //NO I18N
        }
        Map techs = new LinkedHashMap();
        Iterator it = DataAccess.get(sq).getRows("PortalTechnicians"); //NO I18N
        while (it.hasNext()) {
            Long id = (Long) ((Row) it.next()).get("USERID"); //NO I18N
            // Each technician costs one more query for the name, which is null for a technician
            // without an SDUser row; the map keeps the query's row order.
            techs.put(id, getUserName(id));
        }
        return techs;
    }

    /**
     * The help desk's modules (the API entities that are modules) as [{id: the entity's name,
     * name: its plural name, module_id}]; the arguments are not used.
     */
    public JSONArray getModulesJson(Object user, boolean flag) {
        JSONArray modules = new JSONArray();
        // Only entities that are SDModule instances are listed, in the order Entity.getEntities
        // gives; user and flag have no effect.
        for (Entity entity : Entity.getEntities()) {
            if (entity instanceof SDModule) {
                modules.put(new JSONObject().put("id", entity.getName()).put("name", entity.getPluralName()).put("module_id", ((SDModule) entity).getId())); //NO I18N
            }
        }
        return modules;
    }

    /** Whether the user of the current API call (else of the thread) is a technician. */
    public boolean isTechnicianInAPIContext() throws DataAccessException {
        // getUserIdFromAPIContext prefers the API call's user and falls back to the thread's; with
        // neither, the null id gives false without a query.
        return isTechnicianCheck(getUserIdFromAPIContext());
    }

    /** The site's name, or null for an unknown site. */
    public String getSiteName(Long siteId) throws DataAccessException {
        return (String) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0), "NAME"); //NO I18N
    }

    /** The id of the default site (the site named "Default Site"), or null when there is none. */
    public Long getDefaultSiteId() throws DataAccessException {
        // Relies on the site still carrying this name; getSiteId matches it in any case, so a
        // renamed default site is no longer found.
        return getSiteId("Default Site"); //NO I18N
    }

    /**
     * Whether the setting (the GlobalConfig row of the category and parameter, cached) is "true",
     * in any case; false when there is no such row.
     */
    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws DataAccessException {
        // Boolean.parseBoolean ignores case and maps null or any other text to false, so 'TRUE'
        // reads as on and a missing row reads as off.
        return Boolean.parseBoolean(getCachedGlobalConfigValue(category, parameter));
    }

    /** The GlobalConfig value of the category and parameter (cached), or null when there is no such row. */
    private String getCachedGlobalConfigValue(String category, String parameter) throws DataAccessException {
        // getGlobalConfigCriteria takes the parameter first, hence the swapped order; the criteria
        // is applied to the cached rows, not sent to the database.
        return (String) getGlobalConfigCache().getValue("GlobalConfig", "PARAMVALUE", GlobalConfigUtil.getInstance().getGlobalConfigCriteria(parameter, category)); //NO I18N
    }

    /**
     * Whether the module (such as Requests) is on: unless the GlobalConfig setting ModuleStatus /
     * the module's name is "false".
     */
    public boolean isModuleEnabled(String module) throws DataAccessException {
        // On by default: a missing row, an empty value or any text other than false leaves the
        // module on, and only false (in any case) turns it off.
        return !"false".equalsIgnoreCase(getCachedGlobalConfigValue("ModuleStatus", module)); //NO I18N
    }

    /** The site whose settings of the module this site uses (the site itself when it refers to none). */
    public Long getReferedSiteID(Long siteId, int module) throws DataAccessException {
        // Delegated entirely to AdminOperationalUtil; nothing is added here.
        return AdminOperationalUtil.getInstance().getReferedSiteID(siteId, module);
    }

    /** The sites that use another site's settings of the module: site id to the site referred to. */
    public Map getPureReferedSites(int module) throws DataAccessException {
        Map sites = new LinkedHashMap();
        // Reads only the rows of this setting whose SETTINGDETAIL is 'refer'.
        Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), module, 0) //NO I18N
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0)); //NO I18N
        Iterator it = DataAccess.get("SiteConfigSettings", crit).getRows("SiteConfigSettings"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Rows referring to the site itself are skipped: site 6 referring to 5 is kept as 6 to
            // 5, while site 5 referring to 5 is left out.
            if (!row.get("SITEID").equals(row.get("REFER_TO_SITE_ID"))) { //NO I18N
                sites.put(row.get("SITEID"), row.get("REFER_TO_SITE_ID")); //NO I18N
            }
        }
        return sites;
    }

    /** The ids of getPureReferedSites, as the value list of an in / not-in criteria. */
    public Object getPureReferedSitesDC(Integer module) throws DataAccessException {
        // Keeps only the referring site ids, as a Long array; no such sites give an empty array.
        return getPureReferedSites(module).keySet().toArray(new Long[0]);
    }

    /** The id of the site of this name, or null. */
    public Long getSiteId(String siteName) throws DataAccessException {
        // Case-insensitive match on the name; if names repeat, the id on the first row is taken.
        return (Long) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, 0, false), "ORG_ID"); //NO I18N
    }

    /** The sites (only the live ones when onlyActive), id to name. */
    public Map getAllSite(Boolean onlyActive) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SiteDefinition", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SDOrganization", "*")); //NO I18N
        // Inner join, so a SiteDefinition without a matching SDOrganization row is left out.
        sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN)); //NO I18N
        // onlyActive is unboxed here, so it must not be null; false adds no filter at all, which
        // is why getAllSite() includes deleted sites.
        if (onlyActive) {
            sq.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0)); //NO I18N
        }
        Map sites = new LinkedHashMap();
        // Ids and names come from the SDOrganization rows, in the order the query returns them.
        Iterator it = DataAccess.get(sq).getRows("SDOrganization"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            sites.put(row.get("ORG_ID"), row.get("NAME")); //NO I18N
        }
        return sites;
    }

    /** All sites, deleted ones too, id to name. */
    public Map getAllSite() throws DataAccessException {
        return getAllSite(Boolean.FALSE);
    }

    /** The names of the roles of the user's account. */
    public List getRolesForUser(Long userId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole")); //NO I18N
        query.addSelectColumn(Column.getColumn("AaaRole", "*")); //NO I18N
        // Walks from the role through SDAuthorizedRole, AaaAccount and AaaLogin to the user, so a
        // role counts when any of the user's login accounts is authorized for it.
        query.addJoin(new Join("AaaRole", "SDAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN)); //NO I18N
        query.addJoin(new Join("SDAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN)); //NO I18N
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN)); //NO I18N
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)); //NO I18N
        List roles = new ArrayList();
        // Reads only the NAME column of the AaaRole rows; a user with no login gives an empty
        // list.
        for (Iterator it = DataAccess.get(query).get("AaaRole", "NAME"); it.hasNext();) { //NO I18N
            roles.add(it.next());
        }
        return roles;
    }

    /** The sites the technician is associated with (TechnicianSite rows), id to name. */
    public Map getUserSites(Long userId) throws DataAccessException {
        Map sites = new LinkedHashMap();
        // Costs one site-name query per associated site; a technician with no TechnicianSite rows
        // gives an empty map.
        for (Object siteId : DBUtilities.getInstance().getResultVector("TechnicianSite", new Criteria(Column.getColumn("TechnicianSite", "TECHNICIANID"), userId, 0), "SITEID")) { //NO I18N
            sites.put(siteId, getSiteName((Long) siteId));
        }
        return sites;
    }

    /** The user's site (SDUser.SITEID), or -1 when the user has none. */
    public Long getUserSite(Long userId) throws DataAccessException {
        Long site = userId == null ? null : getRequesterSite(userId);
        // -1 marks no site, the same marker getRequestersForSites reads as users without a site; a
        // null user also gives -1 without a query.
        return site == null ? Long.valueOf(-1L) : site;
    }

    /** The live sites, id to name. */
    public Map getAllActiveSites() throws DataAccessException {
        return getAllSite(Boolean.TRUE);
    }

    /** The site's SDOrganization row and its address (AaaPostalAddress) when it has one. */
    public DataObject getSiteDetails(Long siteId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDOrganization")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SDOrganization", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaPostalAddress", "*")); //NO I18N
        // Both joins are left joins, so a site without an address still returns its SDOrganization
        // row and no AaaPostalAddress rows.
        sq.addJoin(new Join("SDOrganization", "SDOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN)); //NO I18N
        sq.addJoin(new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, Join.LEFT_JOIN)); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0)); //NO I18N
        return DataAccess.get(sq);
    }

    /** The additional fields of the table: column name to field name (ColumnAliases rows). */
    public Map getUserDefinedFieldsAsRevMap(String tableName) throws DataAccessException {
        // Only rows flagged IS_UDF for this table are read, and each database column is mapped to
        // its alias.
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0) //NO I18N
                .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, 0)); //NO I18N
        Map fields = new LinkedHashMap();
        Iterator it = DataAccess.get("ColumnAliases", crit).getRows("ColumnAliases"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            fields.put(row.get("COLUMNNAME"), row.get("ALIASNAME")); //NO I18N
        }
        return fields;
    }

    /** Whether notifications are sent as HTML mail (GlobalConfig Notification / HTML_NOTIFICATION "true"). */
    public boolean isHtmlEnabledForNotification() throws DataAccessException {
        return getGlobalConfigParamValueAsBooleanLiteral("Notification", "HTML_NOTIFICATION"); //NO I18N
    }

    /**
     * The address users reach the help desk at: the setting web.url, else
     * http://localhost:&lt;http.port&gt;; no slash at the end.
     */
    public static String getWebURL() {
        String url = ServiceDeskServer.getSetting("web.url"); //NO I18N
        if (url == null || url.trim().isEmpty()) {
            url = "http://localhost:" + ServiceDeskServer.getSetting("http.port"); //NO I18N
        }
        url = url.trim();
        // Only one trailing slash is cut, so callers can append a path that starts with a slash; a
        // value ending in two slashes keeps one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The scheme (http or https) of the help desk's address. */
    public String getScheme() {
        // URI.create throws IllegalArgumentException for a value that is not a valid URI, and a
        // value without a scheme gives null.
        return URI.create(getWebURL()).getScheme();
    }

    /** Whether the current user sees only the data of the sites associated with him. */
    public boolean isRestrictedAccess() {
        // Reads the credential's roles, so it reflects the roles held at sign-in and is false when
        // no one is signed in.
        return isUserContainsRole("Restrict site access"); //NO I18N
    }

    /** Whether the current user's access to the module's data is restricted to his sites. */
    public boolean isRestrictedAccess(String module) {
        // The module is not consulted, so the answer is the same for every module.
        return isRestrictedAccess();
    }

    /** Whether the user's access to the module's data is restricted to his sites. */
    public boolean isRestrictedAccess(String module, Long userId) throws DataAccessException {
        // Unlike the forms above, this one reads the user's roles from the database on each call.
        return isUserContainsRole("Restrict site access", userId); //NO I18N
    }

    /** The user's sites: those associated with him when his access is restricted, else all live sites. */
    public Vector getSites(Long userId) throws DataAccessException {
        // Deleted sites are always excluded; for a restricted user the site restriction from
        // TechSiteMappingUtil is added on top.
        Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0); //NO I18N
        if (isRestrictedAccess(null, userId)) {
            crit = crit.and(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId, "SiteDefinition", "SITEID")); //NO I18N
        }
        // Returns only the SITEID values, not the site names.
        return DBUtilities.getInstance().getResultVector("SiteDefinition", crit, "SITEID"); //NO I18N
    }

    /** Requesters (helpdesk users who are not technicians) of the sites, id to name; site -1 stands for no site. */
    public Map getRequestersForSites(Object[] siteIds) throws DataAccessException {
        // Copied into a mutable list so the -1 marker can be removed without touching the caller's
        // array.
        List<Object> sites = new ArrayList<>(Arrays.asList(siteIds));
        Criteria crit = null;
        // Boxed as Long so List.remove(Object) is called, because an int would remove by index.
        // The marker only matches Long elements, so an Integer -1 is taken as an ordinary site id.
        if (sites.remove(Long.valueOf(-1))) {
            crit = new Criteria(Column.getColumn("SDUser", "SITEID"), null, 0); //NO I18N
        }
        if (!sites.isEmpty()) {
            // With sites {-1, 3, 7} the criteria becomes SITEID in (3, 7) or SITEID null, while
            // sites {-1} alone give only the null test.
            crit = new Criteria(Column.getColumn("SDUser", "SITEID"), sites.toArray(), 8).or(crit); //NO I18N
        }
        Map requesters = new LinkedHashMap();
        // An empty site array leaves no criteria, and the empty map is returned without a query.
        if (crit == null) {
            return requesters;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SDUser", "*")); //NO I18N
        // The inner join to PortalUsers keeps only users with that row. The left join to
        // PortalTechnicians, together with its null USERID test below, removes technicians.
        sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN)); //NO I18N
        sq.addJoin(new Join("SDUser", "PortalTechnicians", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN)); //NO I18N
        sq.setCriteria(crit.and(new Criteria(Column.getColumn("PortalTechnicians", "USERID"), null, 0))); //NO I18N
        Iterator it = DataAccess.get(sq).getRows("SDUser"); //NO I18N
        while (it.hasNext()) {
            Long id = (Long) ((Row) it.next()).get("USERID"); //NO I18N
            // Costs one name query per requester found.
            requesters.put(id, getUserName(id));
        }
        return requesters;
    }

    /** The entries ordered by value (ignoring case). */
    public LinkedHashMap getSortedMap(Map map) {
        // Values are compared through String.valueOf, so a null value sorts as the text null.
        // List.sort is stable, so equal values keep their input order, and {1: bob, 2: Alice}
        // becomes Alice, bob.
        List<Map.Entry> entries = new ArrayList<>(map.entrySet());
        entries.sort((a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
        LinkedHashMap sorted = new LinkedHashMap();
        for (Map.Entry e : entries) {
            sorted.put(e.getKey(), e.getValue());
        }
        return sorted;
    }

    /**
     * The live sites with their groups: site id to [site name, {group id: [group name]}]; site "0"
     * holds the groups of no site.
     */
    public JSONObject getSiteGroupModel() throws DataAccessException {
        JSONObject model = new JSONObject();
        // Entry 0 is created first, with an empty name, so groups without a site have somewhere to
        // go.
        model.put("0", new JSONArray().put("").put(new JSONObject())); //NO I18N
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SiteDefinition", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SDOrganization", "*")); //NO I18N
        sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN)); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0)); //NO I18N
        DataObject sites = DataAccess.get(sq);
        Iterator it = sites.getRows("SDOrganization"); //NO I18N
        while (it.hasNext()) {
            Row org = (Row) it.next();
            // Keys are the site ids as text, since JSON object keys are strings; each value starts
            // as the name and an empty group object.
            model.put(String.valueOf(org.get("ORG_ID")), new JSONArray().put(org.get("NAME")).put(new JSONObject())); //NO I18N
        }
        // All live groups are read in one query and sorted into their sites afterwards.
        it = DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, 0)).getRows("QueueDefinition"); //NO I18N
        while (it.hasNext()) {
            Row group = (Row) it.next();
            Object site = group.get("SITEID"); //NO I18N
            // A group whose site is deleted finds no entry and is dropped by the null check. For
            // example, group 12 named Network on site 5 ends up as model['5'][1]['12'] =
            // ['Network'].
            JSONArray entry = model.optJSONArray(site == null ? "0" : String.valueOf(site)); //NO I18N
            if (entry != null) {
                entry.getJSONObject(1).put(String.valueOf(group.get("QUEUEID")), new JSONArray().put(group.get("QUEUENAME"))); //NO I18N
            }
        }
        return model;
    }

    /**
     * "Technician" when the current user is a technician, else "Requester" (also when no one is
     * signed in on this thread).
     */
    public String getUserType() {
        return getUserType(getUserId());
    }

    /**
     * "Technician" for a technician (a user with a PortalTechnicians row), else "Requester" (also
     * for a null user, such as the sender of a mail who is not yet a user).
     */
    public String getUserType(Long userId) {
        // A null id returns before any query, so callers with no user get Requester.
        if (userId == null) {
            return "Requester"; //NO I18N
        }
        try {
            // Queried on every call, not cached; this is the same test as isTechnicianCheck.
            boolean technician = !DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, 0)).isEmpty(); //NO I18N
            return technician ? "Technician" : "Requester"; //NO I18N
        } catch (DataAccessException ex) {
            // Rethrown unchecked so this method and those built on it need not declare
            // DataAccessException.
            throw new IllegalStateException(ex);
        }
    }

    public boolean isTechnician() {
        // Each call runs the technician query for the signed-in user.
        return "Technician".equals(getUserType()); //NO I18N
    }

    /**
     * The user type (getUserType) of the user of the current API call (outside one, of the user
     * signed in on this thread).
     */
    public String getUserTypeFromAPIContext() {
        // Follows getUserIdFromAPIContext: the API call's user first, else the thread's.
        return getUserType(getUserIdFromAPIContext());
    }

    /**
     * Whether the current API call is made as the system user.
     */
    public boolean isSystemUserInAPI() throws DataAccessException {
        APIRequest request = APIContext.getAPIRequest();
        // Outside an API call the request is null and the check ends before getSystemUser can
        // query; the comparison uses the request's userId field.
        return request != null && getSystemUser().equals(request.userId);
    }

    /**
     * Whether the help desk uses sites: it has an active site besides the default one.
     */
    public boolean isSiteEnabled() throws DataAccessException {
        // With only the default site alive the count is 1, so the answer is false; a second live
        // site turns sites on.
        return getAllSite(Boolean.TRUE).size() > 1;
    }

    /**
     * Whether the user's account holds the role of this name.
     */
    public boolean isUserContainsRole(String roleName, Long userId) throws DataAccessException {
        // Builds the full role list from the database and then searches it, so the name must match
        // exactly.
        return getRolesForUser(userId).contains(roleName);
    }

    /**
     * Whether the current user's account holds the role of this name.
     */
    public boolean isUserContainsRole(String roleName) {
        Credential cred = AuthUtil.getUserCredential();
        // Reads roles from the thread's credential, not the database, so it reflects the roles
        // held when the credential was made.
        return cred != null && cred.getRoles().contains(roleName);
    }

    /** Whether requesters may reopen resolved requests (GlobalConfig RequesterFeatures / AllowReopen, "true" unless set). */
    public String getReqReOpenOption() throws DataAccessException {
        // Returned as text, with the third argument used when no row is stored.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowReopen", "RequesterFeatures", "true"); //NO I18N
    }

    /** When requesters may reopen closed requests (GlobalConfig RequesterFeatures / ReopenClosedRequest: Never unless set). */
    public String getGlobalReqReOpenOption() throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("ReopenClosedRequest", "RequesterFeatures", "Never"); //NO I18N
    }

    /** Whether requesters may close resolved requests (GlobalConfig RequesterFeatures / AllowClose, "true" unless set). */
    public String getReqCloseOption() throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowClose", "RequesterFeatures", "true"); //NO I18N
    }

    /** Whether requesters see the projects of their requests (GlobalConfig RequesterFeatures / ShowProjectAssociation "true"). */
    public boolean showProjAssociationtoRequester() throws DataAccessException {
        return getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "ShowProjectAssociation"); //NO I18N
    }

    /**
     * The current user's login account id, or null when no one is signed in on this thread.
     */
    public Long getAccountId() {
        Credential cred = AuthUtil.getUserCredential();
        return cred == null ? null : cred.getAccountId();
    }

    /**
     * The account's stored preference of this key, or null.
     */
    public String getUserPreference(long accountId, String key) throws DataAccessException {
        // UserPersonalizationAPI takes the key first, the reverse of this method's argument order.
        return UserPersonalizationAPI.getUserPreference(key, accountId);
    }

    /**
     * The sites of the user as SDOrganization rows: a technician's sites (TechnicianSite), a
     * requester's own site. The mode names which associations count; all of them are taken.
     */
    public DataObject getSitesForUser(Long userId, int mode) throws DataAccessException {
        List<Object> sites = new ArrayList<>();
        // A technician's TechnicianSite associations win, and his own SDUser site is not added;
        // mode is never read.
        if (isTechnicianCheck(userId)) {
            sites.addAll(getUserSites(userId).keySet());
        } else if (getRequesterSite(userId) != null) {
            // getRequesterSite runs twice here, one query each time.
            sites.add(getRequesterSite(userId));
        }
        // The collected ids select the SDOrganization rows in a single query.
        return DataAccess.get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), sites.toArray(), 8)); //NO I18N
    }

    /** The text of the HTML, without its markup; null gives "". */
    public String getHTMLStrippedValue(String html) {
        // Jsoup parses the text as an HTML document, and text() returns its visible text with
        // whitespace normalized, so '<p>a</p><p>b</p>' gives 'a b'.
        return html == null ? "" : org.jsoup.Jsoup.parse(html).text();
    }

    /**
     * The days after closing from which a reply makes a new request under the reopen option
     * TimePeriod (GlobalConfig RequesterFeatures / ReopenAgingDays).
     */
    public String getReOpenAgingConf() throws DataAccessException {
        // Read through GlobalConfigUtil rather than from the cached GlobalConfig rows held here.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("ReopenAgingDays", "RequesterFeatures"); //NO I18N
    }

    /** The id of the user of this name (in any case), or null. */
    public Long getUserID(String name) throws DataAccessException {
        // Same as getUserIdForName: a case-insensitive match on AaaUser.FIRST_NAME.
        return getUserID(name, true);
    }

    /** The user making the current API call, else the current user. */
    public Long getUserIdFromAPIContext() {
        // The API context's user wins; outside an API call it is null, and the thread's credential
        // decides.
        Long userId = APIContext.getLoggedInUserId();
        return userId != null ? userId : getUserId();
    }

    /** Whether the user is an account manager (holds SDAccountManager). */
    public boolean isSalesRepSDUserType(Long userId) throws DataAccessException {
        // Reads the roles from the database on each call, and the role name must match exactly.
        return isUserContainsRole("SDAccountManager", userId); //NO I18N
    }
}
