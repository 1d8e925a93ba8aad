/*
 * Reads approval predictions for every module known to ZIAModuleMapper and keeps them in the
 * shared cache as one nested map. It also reads the AI agent switch from the global settings. The
 * cache builder runs one query per module and pairs each mapper row with the details row of the
 * same ZID. It registers every table it read, so a write to any of them drops the whole entry. All
 * methods are static.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the AI predictions.
 */
public class AIUtil {

    private static final String APPROVAL_PARENT_CACHE = "ZIA_APPROVAL_PARENT_CACHE"; //NO I18N

    private AIUtil() {
    }

    /**
     * The records that have approval predictions, per module name: record id to its predictions
     * (ZID to the predicted value). Cached until a prediction or mapper table is written.
     */
    public static Map<String, HashMap<Long, HashMap>> getApprovalParentCache() throws Exception {
        // A cache hit returns the stored map without touching the database.
        Map<String, HashMap<Long, HashMap>> cache = (Map<String, HashMap<Long, HashMap>>) CacheUtil.getFromCache(APPROVAL_PARENT_CACHE);
        if (cache != null) {
            return cache;
        }
        ZIAModuleMapper mapper = ZIAModuleMapper.getInstance();
        String detailsTable = mapper.getPredictionDetailsTable(ZIAModuleMapper.MapperConstants.APPROVALPREDICTION);
        // The list collects every table the entry depends on. Each module's mapper table is added
        // inside the loop, before the entry is cached.
        List<String> tables = new ArrayList<>();
        tables.add(detailsTable);
        tables.add("ZIA_PREDICTION_INDEX"); //NO I18N
        cache = new HashMap<>();
        for (Long moduleId : ZIAModuleMapper.MapperConstants.MODULEID_MAPPER.keySet()) {
            String mapperTable = mapper.getModuleMapperTable(moduleId);
            tables.add(mapperTable);
            SelectQuery sql = mapper.getPredictionDetailsQuery(ZIAModuleMapper.MapperConstants.APPROVALPREDICTION, moduleId);
            // PREDICTION is added to the mapper's query so that the details rows carry the
            // predicted value.
            sql.addSelectColumn(Column.getColumn(detailsTable, "PREDICTION")); //NO I18N
            sql.setCriteria(new Criteria(Column.getColumn(mapperTable, ZIAModuleMapper.MapperConstants.ENTITY_ID), null, 1));
            DataObject dobj = DataAccessUtil.getInstance().get(sql);
            HashMap<Long, HashMap> records = new HashMap<>();
            // A module with no mapper rows still gets an empty map under its name.
            if (dobj.containsTable(mapperTable)) {
                for (Iterator<Row> it = dobj.getRows(mapperTable); it.hasNext();) {
                    Row mapperRow = it.next();
                    Long zid = mapperRow.getLong(ZIAModuleMapper.MapperConstants.ZID);
                    // Each mapper row is matched in memory to the details row of the same ZID, and
                    // the ZID maps to null when there is none. Example: mapper rows (entity 10,
                    // ZID 1) and (entity 10, ZID 2), with only ZID 1 detailed, give 10 mapped to
                    // {1=its PREDICTION, 2=null}.
                    Row details = dobj.getRow(detailsTable, new Criteria(Column.getColumn(detailsTable, ZIAModuleMapper.MapperConstants.ZID), zid, 0));
                    records.computeIfAbsent(mapperRow.getLong(ZIAModuleMapper.MapperConstants.ENTITY_ID), k -> new HashMap())
                            .put(zid, details == null ? null : details.get("PREDICTION")); //NO I18N
                }
            }
            // The outer map is keyed by the mapper's module name, not by the module id.
            cache.put(mapper.getModuleName(moduleId), records);
        }
        // The map is stored only after every module is read. A failure part way therefore caches
        // nothing, and the exception reaches the caller.
        CacheUtil.addToCache(APPROVAL_PARENT_CACHE, cache, tables);
        return cache;
    }

    /** Whether the AI agent works as a technician: GlobalConfig AIFeatures / AIAgentEnabled "true". */
    public static boolean isZiaAgentEnabled() throws DataAccessException {
        // Anything other than exactly "true", including a missing value or "TRUE", counts as off.
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("AIAgentEnabled", "AIFeatures")); //NO I18N
    }
}
