/*
 * Keeps two lookups: one from module id to that module's mapper table name, and one from
 * prediction type id to that prediction's details table name. Both are filled once during class
 * initialisation and can be extended through addCustomModule. Mapper tables link a ZID in
 * ZIA_PREDICTION_INDEX to a module record's ENTITY_ID. The lookup, insert and query methods
 * resolve a module or prediction name to its table through these maps and then read rows or build
 * joined SelectQuery objects around ZIA_PREDICTION_INDEX. Prediction rows are also cached under
 * the key "ZIA_PREDICTIONS".
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class ZIAModuleMapper {
	/**
	 * Java runs this initialiser before the static block below, so getInstance() already returns
	 * this object when MapperConstants loads the maps.
	 */
	private static final ZIAModuleMapper INSTANCE = new ZIAModuleMapper();

	public static ZIAModuleMapper getInstance() {
		return INSTANCE;
	}

	static {
		// Creating a MapperConstants object forces that class to initialise, which runs its loader
		// block. Any failure there comes out as an ExceptionInInitializerError.
		new MapperConstants();
	}

	public static class MapperConstants {

		public static final String ID = "ID";

		public static final String ZID = "ZID";

		public static final String ENTITY_ID = "ENTITY_ID";

		/**
		 * Maps a module id to its mapper table name. It is a plain HashMap, so addCustomModule
		 * overwrites any entry that has the same id.
		 */
		public static final HashMap<Long, String> MODULEID_MAPPER = new HashMap<>();

		public static final String APPROVALPREDICTION = "approvalprediction";

		public static final String REOPENPREDICTION = "reopenprediction";

		public static final String CATEGORYPREDICTION = "categoryprediction";

		public static final String TEMPLATEPREDICTION = "templateprediction";

		/**
		 * Maps a ZIA_PREDICTIONS row ID to a details table. Only approval and reopen predictions
		 * get an entry, so category and template types resolve to null.
		 */
		public static final HashMap<Long, String> PREDICTION_DETAILS_MAPPER = new HashMap<>();

		static {
			try {
				getInstance().loadMapperTableForDefaultModules();
				getInstance().loadMapperTableForPredictions();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * "request" is always registered. The change, release, purchase order and purchase request
	 * tables are registered only when isSCPLicense() is false.
	 */
	public void loadMapperTableForDefaultModules() throws Exception {
		HashMap<String, String> modules = new HashMap<>();
		modules.put("request", "ZIA_MAPPER_WORKORDER");
		if (!ServiceDeskUtil.isSCPLicense()) {
			modules.put("change", "ZIA_MAPPER_CHANGE");
			modules.put("release", "ZIA_MAPPER_RELEASE");
			modules.put("purchase_order", "ZIA_MAPPER_PO");
			modules.put("purchase_request", "ZIA_MAPPER_PR");
		}
		for (String module : modules.keySet()) {
			MapperConstants.MODULEID_MAPPER.put(getModuleIdForModule(module), modules.get(module));
		}
	}

	public void addCustomModule(String moduleName, String mapperTable) throws Exception {
		MapperConstants.MODULEID_MAPPER.put(getModuleIdForModule(moduleName), mapperTable);
	}

	public void addCustomModule(long moduleId, String mapperTable) {
		MapperConstants.MODULEID_MAPPER.put(moduleId, mapperTable);
	}

	public long getModuleIdForModule(String module) {
		return SDModuleUtil.getModuleDetails(module).getId();
	}

	public String getModuleName(long moduleId) throws Exception {
		return SDModuleUtil.getModuleDetails(moduleId).getName();
	}

	/**
	 * Accepts a module name in any case and maps the joined spelling to its underscored form. For
	 * example, "PurchaseOrder" becomes "purchaseorder", then "purchase_order", then its module id,
	 * which gives "ZIA_MAPPER_PO". A module with no registered table returns null.
	 */
	public String getModuleMapperTable(String module) throws Exception {
		module = module.toLowerCase();
		switch (module) {
			case "purchaseorder":
				module = "purchase_order";
				break;
			case "purchaserequest":
				module = "purchase_request";
				break;
		}
		return getModuleMapperTable(getModuleIdForModule(module));
	}

	public String getModuleMapperTable(long moduleID) {
		return MapperConstants.MODULEID_MAPPER.get(moduleID);
	}

	/**
	 * Fetches the ZIA_PREDICTIONS rows whose INTERNALNAME is one of the two keys below and caches
	 * them. It refreshes the cache on every call but fills the details map only while that map is
	 * empty.
	 */
	public void loadMapperTableForPredictions() throws Exception {
		HashMap<String, String> predictions = new HashMap<>();
		predictions.put(MapperConstants.APPROVALPREDICTION, "ZIA_ApprovalPrediction");
		predictions.put(MapperConstants.REOPENPREDICTION, "ZIA_ReopenPrediction");

		SelectQuery sql = new SelectQueryImpl(Table.getTable("ZIA_PREDICTIONS"));
		sql.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", MapperConstants.ID));
		sql.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME"));
		sql.setCriteria(new Criteria(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME"), predictions.keySet().toArray(), 8));
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		CacheUtil.addToCache("ZIA_PREDICTIONS", dataObject, new ArrayList(Collections.singleton("ZIA_PREDICTIONS")));
		HashMap<Long, String> predictionsMap = MapperConstants.PREDICTION_DETAILS_MAPPER;

		if (predictionsMap.isEmpty()) {
			Iterator<Row> iter = dataObject.getRows("ZIA_PREDICTIONS");
			while (iter.hasNext()) {
				Row row = iter.next();
				predictionsMap.put(row.getLong(MapperConstants.ID), predictions.get(row.getString("INTERNALNAME")));
			}
		}
	}

	/**
	 * Looks the type up in the cached prediction rows and reloads the cache if it has been
	 * evicted.
	 */
	public long getPredictionTypeId(String type) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME"), type, 0);
		DataObject dataObject = (DataObject) CacheUtil.getFromCache("ZIA_PREDICTIONS");
		if (dataObject == null) {
			loadMapperTableForPredictions();
			dataObject = (DataObject) CacheUtil.getFromCache("ZIA_PREDICTIONS");
		}
		Row row = dataObject.getRow("ZIA_PREDICTIONS", criteria);
		// When the cache lacks the type, the method reads the row straight from the database. It
		// then caches the old rows merged with the new one, so the next lookup for that type hits
		// the cache. This path does not add the type to PREDICTION_DETAILS_MAPPER.
		if (row == null) { // Fallback block
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ZIA_PREDICTIONS"));
			sql.addSelectColumn(Column.getColumn("ZIA_PREDICTIONS", MapperConstants.ID));
			sql.setCriteria(new Criteria(Column.getColumn("ZIA_PREDICTIONS", "INTERNALNAME"), type, 0));
			DataObject dbo = DataAccessUtil.getInstance().get(sql);
			row = dbo.getRow("ZIA_PREDICTIONS");
			DataObject finalDO = DataAccessUtil.getInstance().constructDataObject();
			finalDO.append(dataObject);
			finalDO.append(dbo);
			CacheUtil.addToCache("ZIA_PREDICTIONS", finalDO, new ArrayList(Collections.singleton("ZIA_PREDICTIONS")));
		}
		return row.getLong(MapperConstants.ID);
	}

	public String getPredictionDetailsTable(String type) throws Exception {
		return getPredictionDetailsTable(getPredictionTypeId(type));
	}

	public String getPredictionDetailsTable(long predictionTypeId) {
		return MapperConstants.PREDICTION_DETAILS_MAPPER.get(predictionTypeId);
	}

	public Row getMapperRecord(String module, long zid) throws Exception {
		String mapperTable = getModuleMapperTable(module);
		return getMapperRecordFromMapper(mapperTable, zid);
	}

	public Row getMapperRecord(long moduleID, long zid) throws Exception {
		String mapperTable = getModuleMapperTable(moduleID);
		return getMapperRecordFromMapper(mapperTable, zid);
	}

	/**
	 * Returns the first mapper row whose ZID equals zid. The mapper table must be known: a module
	 * with no entry gives a null table name here.
	 */
	private Row getMapperRecordFromMapper(String mapperTable, long zid) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(mapperTable, MapperConstants.ZID), zid, 0);
		DataObject dataObject = DataAccessUtil.getInstance().get(mapperTable, criteria);
		return dataObject.getRow(mapperTable);
	}

	public Iterator<Row> getMapperRecordWithEntity(String module, long entityID) throws Exception {
		String mapperTable = getModuleMapperTable(module);
		return getMapperRecordFromMapperWithEntity(mapperTable, entityID);
	}

	/**
	 * Unlike the ZID lookup, this reads through ResourcesUtil and returns every mapper row for the
	 * entity, because one entity can have several prediction indexes.
	 */
	public Iterator<Row> getMapperRecordFromMapperWithEntity(String mapperTable, long entityId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(mapperTable, MapperConstants.ENTITY_ID), entityId, 0);
		DataObject dataObject = ResourcesUtil.getInstance().get(mapperTable, criteria);
		return dataObject.getRows(mapperTable);
	}

	/**
	 * Normalises the module name the same way getModuleMapperTable does. It then returns the keys
	 * of the approval parent cache entry for this entity, or an empty array if the entity is
	 * absent.
	 */
	public Object[] getZapIdsForEntity(String module, long entityID) throws Exception {
		module = module.toLowerCase();
		if (module.equals("purchaserequest")) {
			module = "purchase_request";
		}else if (module.equals("purchaseorder")) {
			module = "purchase_order";
		}
		if (((HashMap) AIUtil.getApprovalParentCache().get(module)).containsKey(entityID)) {
			return ((HashMap) ((HashMap) AIUtil.getApprovalParentCache().get(module)).get(entityID)).keySet().toArray();
		}
		return new Object[0];
	}

	/**
	 * Returns -1 both when no mapper row has this zid and when any exception occurs, so callers
	 * cannot tell these two cases apart.
	 */
	public long getEntityId(long moduleID, long zid) {
		try {
			Row row = getInstance().getMapperRecord(moduleID, zid);
			if (row == null) {
				return -1;
			}
			return row.getLong(MapperConstants.ENTITY_ID);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Writes an index row and a mapper row in one update call. The mapper row copies whatever ZID
	 * value the index row holds before the update. The returned ZID is read from the index row
	 * after the update.
	 */
	public long addPredictionIndex(String predictionType, String module, long entityId) throws Exception {
		DataObject addDo = DataAccessUtil.getInstance().constructDataObject();

		Row indexRow = new Row("ZIA_PREDICTION_INDEX");
		indexRow.set("PREDICTION_TYPE", getPredictionTypeId(predictionType));
		addDo.addRow(indexRow);

		Row mapperRow = new Row(getInstance().getModuleMapperTable(module));
		mapperRow.set(MapperConstants.ENTITY_ID, entityId);
		mapperRow.set(MapperConstants.ZID, indexRow.get(MapperConstants.ZID));
		addDo.addRow(mapperRow);

		DataAccessUtil.getInstance().update(addDo);
		return indexRow.getLong(MapperConstants.ZID);
	}

	/**
	 * Selects the requested columns from the prediction type's details table, joined to
	 * ZIA_PREDICTION_INDEX on ZID. The module overloads below build on this join.
	 */
	public SelectQuery getPredictionDetailsQuery(String predictionType, String[] queryColumns) throws Exception {
		String predictionDetailsTable = getPredictionDetailsTable(predictionType);
		SelectQuery sql = new SelectQueryImpl(Table.getTable(predictionDetailsTable));
		for (String column : queryColumns) {
			sql.addSelectColumn(Column.getColumn(predictionDetailsTable, column));
		}
		sql.addJoin(new Join(predictionDetailsTable, "ZIA_PREDICTION_INDEX", new String[]{"ZID"}, new String[]{"ZID"}, 1));
		return sql;
	}

	/**
	 * Extends the base query with the module's mapper table. For example, approvalprediction with
	 * "request" chains ZIA_ApprovalPrediction, then ZIA_PREDICTION_INDEX, then
	 * ZIA_MAPPER_WORKORDER, all on ZID, and adds the mapper's ID, ENTITY_ID and ZID columns.
	 */
	public SelectQuery getPredictionDetailsQuery(String predictionType, String module) throws Exception {
		SelectQuery sql = getPredictionDetailsQuery(predictionType, new String[]{"ID", "ZID"});
		String moduleMapperTable = getModuleMapperTable(module);
		sql.addSelectColumn(Column.getColumn(moduleMapperTable, MapperConstants.ID));
		sql.addSelectColumn(Column.getColumn(moduleMapperTable, MapperConstants.ENTITY_ID));
		sql.addSelectColumn(Column.getColumn(moduleMapperTable, MapperConstants.ZID));
		sql.addJoin(new Join("ZIA_PREDICTION_INDEX", moduleMapperTable, new String[]{"ZID"}, new String[]{"ZID"}, 1));
		return sql;
	}

	/**
	 * Same as the name-based overload, except that the mapper table is found directly by module
	 * id, so no name normalisation happens.
	 */
	public SelectQuery getPredictionDetailsQuery(String predictionType, long moduleID) throws Exception {
		SelectQuery sql = getPredictionDetailsQuery(predictionType, new String[]{"ID", "ZID"});
		String moduleMapperTable = getModuleMapperTable(moduleID);
		sql.addSelectColumn(Column.getColumn(moduleMapperTable, MapperConstants.ID));
		sql.addSelectColumn(Column.getColumn(moduleMapperTable, MapperConstants.ENTITY_ID));
		sql.addSelectColumn(Column.getColumn(moduleMapperTable, MapperConstants.ZID));
		sql.addJoin(new Join("ZIA_PREDICTION_INDEX", moduleMapperTable, new String[]{"ZID"}, new String[]{"ZID"}, 1));
		return sql;
	}

	/**
	 * Joins every registered mapper table to the index in one query. A result row can therefore
	 * carry the ID, ENTITY_ID and ZID columns of each module. The joins follow HashMap iteration
	 * order, which is not fixed.
	 */
	public SelectQuery getAllPredictionDetailsQuery(String predictionType, String[] queryColumns) throws Exception {
		SelectQuery sql = getPredictionDetailsQuery(predictionType, queryColumns);
		for (long moduleID : MapperConstants.MODULEID_MAPPER.keySet()) {
			String moduleMapperTable = MapperConstants.MODULEID_MAPPER.get(moduleID);
			sql.addJoin(new Join("ZIA_PREDICTION_INDEX", moduleMapperTable, new String[]{"ZID"}, new String[]{"ZID"}, 1));
			sql.addSelectColumn(Column.getColumn(moduleMapperTable, MapperConstants.ID));
			sql.addSelectColumn(Column.getColumn(moduleMapperTable, MapperConstants.ENTITY_ID));
			sql.addSelectColumn(Column.getColumn(moduleMapperTable, MapperConstants.ZID));
		}
		return sql;
	}

}
