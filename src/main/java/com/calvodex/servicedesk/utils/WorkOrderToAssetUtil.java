/*
 * Builds the asset list of one request for display. One query joins Resources to WorkOrderToAsset
 * on the request id, and a second read loads the remote-control tools from GlobalConfig. Each
 * asset row then becomes a map whose remote flag and options depend on both reads. The tool list
 * is built once, before the asset loop, and every remote-enabled asset shares it.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The assets of a request (WorkOrderToAsset, Resources).
 */
public class WorkOrderToAssetUtil {

    /**
     * The class keeps no fields beyond this one instance, so every caller works through the same
     * object.
     */
    private static final WorkOrderToAssetUtil INSTANCE = new WorkOrderToAssetUtil();

    public static WorkOrderToAssetUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The request's assets, each with ASSETNAME, RESOURCEID, ISACTIVE (the asset's own
     * Resources.ISACTIVE) and ISREMOTEENABLED: true for an active asset when remote-control tools are set up
     * (GlobalConfig RemoteControlTools: a row a tool, PARAMETER its name, PARAMVALUE its display name), which
     * are then its rdsOptions (a Hashtable a tool: the row's GLOBALCONFIGID to Properties name and dispName).
     * The client's user agent would choose the remote-desktop options.
     */
    public ArrayList<HashMap<String, Object>> getAssociatedAssetDetails(Long workOrderId, String userAgent) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources")); //NO I18N
        sq.addSelectColumn(Column.getColumn("Resources", "*")); //NO I18N
        sq.addJoin(new Join("Resources", "WorkOrderToAsset", new String[] {"RESOURCEID"}, new String[] {"ASSETID"}, Join.INNER_JOIN)); //NO I18N
        // Only link rows of this request qualify, so a request with no assets gets an empty list,
        // not null.
        sq.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), workOrderId, 0)); //NO I18N
        // Each tool gets its own single-entry Hashtable keyed by its GLOBALCONFIGID, so two tool
        // rows give a list of two tables, not one table with two keys.
        ArrayList<Hashtable<Long, Properties>> tools = new ArrayList<>();
        for (Iterator it = DataAccessUtil.getInstance().get("GlobalConfig", GlobalConfigUtil.getInstance().getGlobalConfigCriteria(null, "RemoteControlTools")).getRows("GlobalConfig"); it.hasNext();) { //NO I18N
            Row tool = (Row) it.next();
            Properties props = new Properties();
            props.put("name", tool.get("PARAMETER")); //NO I18N
            props.put("dispName", tool.get("PARAMVALUE")); //NO I18N
            Hashtable<Long, Properties> option = new Hashtable<>();
            option.put((Long) tool.get("GLOBALCONFIGID"), props); //NO I18N
            tools.add(option);
        }
        ArrayList<HashMap<String, Object>> assets = new ArrayList<>();
        for (Iterator it = DataAccessUtil.getInstance().get(sq).getRows("Resources"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            HashMap<String, Object> asset = new HashMap<>();
            asset.put("ASSETNAME", row.get("RESOURCENAME")); //NO I18N
            asset.put("RESOURCEID", row.get("RESOURCEID")); //NO I18N
            asset.put("ISACTIVE", row.get("ISACTIVE")); //NO I18N
            // An asset whose ISACTIVE is false, null or not a Boolean is never remote-enabled, and
            // with no tool rows no asset is. Example: an active asset plus one tool row gives
            // ISREMOTEENABLED true and a one-element rdsOptions.
            boolean remote = Boolean.TRUE.equals(row.get("ISACTIVE")) && !tools.isEmpty(); //NO I18N
            asset.put("ISREMOTEENABLED", remote); //NO I18N
            if (remote) {
                // Every remote-enabled asset holds this same list instance, so a change to one
                // asset's rdsOptions shows up in all of them.
                asset.put("rdsOptions", tools); //NO I18N
            }
            assets.add(asset);
        }
        return assets;
    }
}
