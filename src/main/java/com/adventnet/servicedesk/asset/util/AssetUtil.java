/*
 * Lookups over the asset, department and login tables; each one is a single DataAccessUtil read,
 * returned as a map, a data object or a flag.
 */
package com.adventnet.servicedesk.asset.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.TreeMap;

public class AssetUtil {

    private static final AssetUtil INSTANCE = new AssetUtil();

    public static AssetUtil getInstance() {
        return INSTANCE;
    }

    /** The assets (Resources rows), id to name. */
    public Map getAllAsset() throws DataAccessException {
        // LinkedHashMap keeps the rows in the order the read returned them; a repeated RESOURCEID
        // keeps the last name.
        Map assets = new LinkedHashMap();
        Iterator it = DataAccessUtil.getInstance().get("Resources", (Criteria) null).getRows("Resources"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            assets.put(row.get("RESOURCEID"), row.get("RESOURCENAME")); //NO I18N
        }
        return assets;
    }

    /** The departments (DepartmentDefinition rows) of the sites, of all sites for null. */
    public DataObject getSiteDeptList(Object[] siteIds) throws DataAccessException {
        // With null siteIds no criteria is built and every department is read; otherwise SITEID is
        // tested against the array.
        Criteria crit = siteIds == null ? null : new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, 8); //NO I18N
        return DataAccessUtil.getInstance().get("DepartmentDefinition", crit); //NO I18N
    }

    /** The domains users sign in with (AaaLogin.DOMAINNAME other than "-"), name to name. */
    public TreeMap<String, String> getAllDomainForLogin() throws DataAccessException {
        // TreeMap sorts the domains by name and merges repeats, because many logins can share one
        // domain.
        TreeMap<String, String> domains = new TreeMap<>();
        Iterator it = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", 1)).getRows("AaaLogin"); //NO I18N
        while (it.hasNext()) {
            String domain = (String) ((Row) it.next()).get("DOMAINNAME"); //NO I18N
            // Null names are skipped because TreeMap rejects null keys under natural ordering.
            if (domain != null) {
                domains.put(domain, domain);
            }
        }
        return domains;
    }

    /** Whether the asset is a Windows workstation (its Resources.RESOURCETYPE "Windows Workstation"). */
    public boolean isWindowsWorkstation(Long resourceId) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0)).getRow("Resources"); //NO I18N
        // A missing row, a row without a RESOURCETYPE column or any other type gives false; the
        // match is exact and case-sensitive.
        return row != null && row.getColumns().contains("RESOURCETYPE") && "Windows Workstation".equals(row.get("RESOURCETYPE")); //NO I18N
    }
}
