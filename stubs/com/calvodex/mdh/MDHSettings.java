// Stand-in for com.calvodex.mdh.MDHSettings of the helpdesk (portal) framework (not served by any
// registry): the helpdesks are the HelpdeskDetails rows of the database (one default helpdesk
// ships in the seed rows); each helpdesk's records carry its HELPDESKID and take ids from its id
// range. A setup with one helpdesk is a plain setup, not a multi-helpdesk one.
package com.calvodex.mdh;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;

public final class MDHSettings {

    private static final Logger LOGGER = Logger.getLogger(MDHSettings.class.getName());

    private static final MDHSettings INSTANCE = new MDHSettings();

    private static final String CACHE_KEY = "MDH_HELPDESK_DETAILS"; //NO I18N

    private static final List<String> TABLES = Collections.singletonList("HelpdeskDetails"); //NO I18N

    private MDHSettings() {
    }

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    /** Every helpdesk: id -> its HelpdeskDetails row, by id; cached until the table is written. */
    private Map<Long, Row> getAllHelpdesks() {
        Map<Long, Row> all = (Map<Long, Row>) CacheManager.getCacheRepository().getFromCache(CACHE_KEY, TABLES, false);
        if (all != null) {
            return all;
        }
        all = new LinkedHashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("HelpdeskDetails")); //NO I18N
        query.addSelectColumn(Column.getColumn("HelpdeskDetails", "*")); //NO I18N
        query.addSortColumn(new SortColumn(Column.getColumn("HelpdeskDetails", "HELPDESKID"), true)); //NO I18N
        try {
            for (Iterator it = DataAccess.get(query).getRows("HelpdeskDetails"); it.hasNext();) { //NO I18N
                Row row = (Row) it.next();
                all.put((Long) row.get("HELPDESKID"), row); //NO I18N
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the helpdesks", ex); //NO I18N
            return all;
        }
        all = Collections.unmodifiableMap(all);
        CacheManager.getCacheRepository().addToCache(CACHE_KEY, all, TABLES);
        return all;
    }

    /** The HelpdeskDetails row of this helpdesk, or null. */
    Row getHelpdeskRow(Long helpdeskId) {
        return helpdeskId == null ? null : getAllHelpdesks().get(helpdeskId);
    }

    /** The id of the default helpdesk, or null when there is none. */
    Long getDefaultHelpdeskId() {
        for (Map.Entry<Long, Row> e : getAllHelpdesks().entrySet()) {
            if (Boolean.TRUE.equals(e.getValue().get("ISDEFAULT"))) { //NO I18N
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * The active helpdesks: id -> HelpdeskDetails row, by id.
     */
    public Map getHelpdeskDetails() {
        Map<Long, Row> active = new LinkedHashMap<>();
        for (Map.Entry<Long, Row> e : getAllHelpdesks().entrySet()) {
            if ("ACTIVE".equals(e.getValue().get("STATUS"))) { //NO I18N
                active.put(e.getKey(), e.getValue());
            }
        }
        return active;
    }

    /** Every helpdesk's name by id. */
    public Map<Long, String> getAllHelpdeskNames() {
        Map<Long, String> names = new LinkedHashMap<>();
        for (Map.Entry<Long, Row> e : getAllHelpdesks().entrySet()) {
            names.put(e.getKey(), (String) e.getValue().get("NAME")); //NO I18N
        }
        return names;
    }

    /** Whether more than one helpdesk is set up. */
    public boolean isMDHSetup() {
        return getAllHelpdesks().size() > 1;
    }

    /** Whether the helpdesk (null: the current thread's) is the default one. */
    public boolean isDefaultHelpdesk(Long helpdeskId) {
        Row row = getHelpdeskRow(helpdeskId != null ? helpdeskId : MDHThreadLocal.getHelpdesk());
        return row != null && Boolean.TRUE.equals(row.get("ISDEFAULT")); //NO I18N
    }

    /** Whether the helpdesk is a production one (not a sandbox copy). */
    public Boolean isProductionHelpdesk(Long helpdeskId) {
        Row row = getHelpdeskRow(helpdeskId);
        return row != null && Boolean.TRUE.equals(row.get("ISPRODUCTION")); //NO I18N
    }

    /**
     * Whether the current helpdesk may write to the database: not when it is retired or its
     * licence has expired.
     */
    public boolean canAllowHelpdeskDBOperations() {
        Row row = MDHThreadLocal.getHelpdeskDetails();
        return row != null && !Arrays.asList("RETIRED", "LICENSE_EXPIRED").contains(row.get("STATUS")); //NO I18N
    }

    /** The helpdesks the signed-in user is an active user of: id -> name. */
    public Map<Long, String> getAccessiblePortals() throws DataAccessException {
        Map<Long, String> portals = new LinkedHashMap<>();
        Credential credential = AuthUtil.getUserCredential();
        if (credential == null) {
            return portals;
        }
        Criteria crit = new Criteria(Column.getColumn("PortalUsers", "USERID"), credential.getUserId(), 0) //NO I18N
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0)); //NO I18N
        Map<Long, String> names = getAllHelpdeskNames();
        for (Iterator it = DataAccess.get("PortalUsers", crit).getRows("PortalUsers"); it.hasNext();) { //NO I18N
            Long id = (Long) ((Row) it.next()).get("HELPDESKID"); //NO I18N
            if (names.containsKey(id)) {
                portals.put(id, names.get(id));
            }
        }
        return portals;
    }

    /** Whether the signed-in user owns the portals: the organization administrator. */
    public boolean isPortalOwner() {
        Credential credential = AuthUtil.getUserCredential();
        return credential != null && credential.getRoles().contains("SDOrgAdmin"); //NO I18N
    }

    /** Whether the user is an active technician of any helpdesk. */
    public boolean isPortalTechnicianInAnyHelpdesk(Long userId) throws DataAccessException {
        if (userId == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers")); //NO I18N
        query.addSelectColumn(Column.getColumn("PortalUsers", "ID")); //NO I18N
        query.addJoin(new com.adventnet.ds.query.Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, 2)); //NO I18N
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0))); //NO I18N
        return !DataAccess.get(query).isEmpty();
    }

    /**
     * The id range of the current helpdesk: first id -> last id (both inclusive).
     */
    public Map<Long, Long> getAllowedRange() {
        Map<Long, Long> range = new LinkedHashMap<>();
        Row row = MDHThreadLocal.getHelpdeskDetails();
        if (row != null) {
            range.put((Long) row.get("ID_RANGE_START"), (Long) row.get("ID_RANGE_END")); //NO I18N
        }
        return range;
    }

    /** The helpdesk whose id range holds this record id, or null. */
    public Long getHelpdeskId(Long recordId) {
        if (recordId == null) {
            return null;
        }
        for (Map.Entry<Long, Row> e : getAllHelpdesks().entrySet()) {
            Long start = (Long) e.getValue().get("ID_RANGE_START"); //NO I18N
            Long end = (Long) e.getValue().get("ID_RANGE_END"); //NO I18N
            if (start != null && end != null && recordId >= start && recordId <= end) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * The name of a table of user-defined fields for the current helpdesk. The helpdesks share
     * one table (their rows carry HELPDESKID), so it is the name given.
     */
    public String getDynamicTableName(String tableName) {
        return tableName;
    }

    /** The name under which a value for a list view is kept per helpdesk (in a session). */
    public String getPortalViewName(String viewName) {
        return isDefaultHelpdesk(null) ? viewName : viewName + "_" + MDHThreadLocal.getHelpdesk(); //NO I18N
    }

    /**
     * A criteria on the USER_ID column of this table (alias) keeping the active users of the
     * current helpdesk.
     */
    public Criteria getUserCriteria(String tableAlias) {
        SelectQuery users = new SelectQueryImpl(Table.getTable("PortalUsers")); //NO I18N
        users.addSelectColumn(Column.getColumn("PortalUsers", "USERID")); //NO I18N
        users.setCriteria(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0) //NO I18N
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0))); //NO I18N
        return new Criteria(Column.getColumn(tableAlias, "USER_ID"), new DerivedColumn("USERID", users), 8); //NO I18N
    }

    /** Limits the query's base table to the rows of the current helpdesk. */
    public void updateHelpdeskCriteria(SelectQuery query) {
        String base = query.getTableList().get(0).getTableAlias();
        Criteria crit = new Criteria(Column.getColumn(base, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0); //NO I18N
        query.setCriteria(query.getCriteria() == null ? crit : query.getCriteria().and(crit));
    }

    /**
     * Whether the request is a call of the REST API by a client other than the web client (which
     * marks its calls with X-Requested-With: XMLHttpRequest).
     */
    public boolean isPureRestAPICall(HttpServletRequest request) {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return path.startsWith("/api/") && !"XMLHttpRequest".equals(request.getHeader("X-Requested-With")); //NO I18N
    }
}
