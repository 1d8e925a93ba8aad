/*
 * Tracks migration zip files in the OPToODZipDetails table and answers, from OPToODEntityDetails,
 * whether migration phases have finished. Zips are appended with increasing ORDERID, listed by
 * status in that order, and updated by ZIP_ID. The phase checks report progress only while the
 * core config's migration status is RUNNING or RE_RUNNING. They combine the pending and
 * to-be-uploaded zip lists, the isAlreadyPaused or isACAlreadyPaused global settings, and queries
 * over opted-in admin entities, so admin entities and account entities are judged separately.
 * skipAccountCheck short-circuits the account checks.
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ZipDataUtil {

    private static ZipDataUtil instance = null;

    private ZipDataUtil() {

    }

    /**
     * Lazily creates one shared instance on first call.
     */
    public static ZipDataUtil getInstance() {
        if (instance == null) {
            instance = new ZipDataUtil();
        }
        return instance;
    }

    /**
     * Counts ZIP_ID over rows whose STATUS compares with ZIPStatus.UPLOADED under comparator 6,
     * and returns the database count cast to int.
     */
    public int getNoOfZips() throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODZipDetails"));
        Column col = Column.getColumn("OPToODZipDetails", "ZIP_ID");
        sql.addSelectColumn(col.count());

        Criteria criteria = new Criteria(Column.getColumn("OPToODZipDetails", "STATUS"), OPtoODConstants.ZIPStatus.UPLOADED, 6);
        sql.setCriteria(criteria);

        return (int) DButilities.getInstance().executeAndGetCountFromDB(sql, 1);

    }

    /**
     * Appends a zip row whose ORDERID is one more than the current highest, so rows list in
     * creation order. An empty table starts at 1; with ORDERIDs 1, 2 and 3 present, the new row
     * gets 4.
     */
    void addZipEntry(HashMap<String, String> zipDetails) throws Exception {

        Long orderID = 1L;

        SelectQueryImpl sql = new SelectQueryImpl(new Table("OPToODZipDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODZipDetails", "*"));
        // Sorted with the ascending flag false, so the first row holds the highest ORDERID.
        sql.addSortColumn(new SortColumn(Column.getColumn("OPToODZipDetails", "ORDERID"), false));
        DataObject dao = DataAccessUtil.getInstance().get(sql);

        if (!(dao.isEmpty()) && dao.containsTable("OPToODZipDetails")) {
            Row firstRow = dao.getFirstRow("OPToODZipDetails");
            orderID = ((Long) firstRow.get("ORDERID")) + 1;
        }

        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("OPToODZipDetails");

        // Every map entry becomes a column value as a string; ORDERID is set after the loop, so a
        // caller-supplied ORDERID key is overwritten.
        for (Map.Entry<String, String> entry : zipDetails.entrySet()) {
            row.set(entry.getKey(), entry.getValue());
        }
        row.set("ORDERID", orderID);
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);

    }

    /**
     * Returns zips matched on STATUS against the given status, in ascending ORDERID, each as a map
     * of ten copied columns keyed by column name.
     */
    public ArrayList<HashMap<String, Object>> getListOfZips(int status) throws Exception {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();

        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODZipDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODZipDetails", "*"));

        SortColumn sc = new SortColumn(Column.getColumn("OPToODZipDetails", "ORDERID"), true);
        sql.addSortColumn(sc);

        Criteria crit = new Criteria(Column.getColumn("OPToODZipDetails", "STATUS"), status, 0);
        sql.setCriteria(crit);

        // Limits the result to the Range(1, 15) window, so a caller sees one bounded batch rather
        // than the whole table.
        Range range = new Range(1, 15);
        sql.setRange(range);

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        Iterator<Row> itr = dObj.getRows("OPToODZipDetails");
        Row row;
        while (itr.hasNext()) {
            HashMap<String, Object> hashMap = new HashMap<>();
            row = itr.next();
            hashMap.put("ZIP_ID", row.get("ZIP_ID"));
            hashMap.put("ZIP_NAME", row.get("ZIP_NAME"));
            hashMap.put("CREATED_TIME", row.get("CREATED_TIME"));
            hashMap.put("SENT_TIME", row.get("SENT_TIME"));
            hashMap.put("COMPLETED_TIME", row.get("COMPLETED_TIME"));
            hashMap.put("ACK_ID", row.get("ACK_ID"));
            hashMap.put("STATUS", row.get("STATUS"));
            hashMap.put("ENTITY_ID", row.get("ENTITY_ID"));
            hashMap.put("ENTITY_COUNT", row.get("ENTITY_COUNT"));
            hashMap.put("ORDERID", row.get("ORDERID"));

            list.add(hashMap);
        }

        return list;
    }

    /**
     * Both wrappers pass EntityStatus constants as the zip STATUS value. isAdminMigrationCompleted
     * and hasAccountEntitiesMigrated require both of these lists to be empty.
     */
    public ArrayList<HashMap<String, Object>> getListOfPendingZips() throws Exception {
        return getListOfZips(OPtoODConstants.EntityStatus.IN_PROGRESS);
    }

    public ArrayList<HashMap<String, Object>> getListOfZipsToBeUploaded() throws Exception {
        return getListOfZips(OPtoODConstants.EntityStatus.YET_TO_START);
    }

    /**
     * Builds one update over rows matched on ZIP_ID, setting each map key as a column to its
     * value; columns absent from the map are left unchanged.
     */
    public void updateZipEntry(Long zipId, HashMap<String, Object> zipDetails) throws Exception {

        UpdateQuery updateQuery = new UpdateQueryImpl("OPToODZipDetails");
        Criteria criteria = new Criteria(Column.getColumn("OPToODZipDetails", "ZIP_ID"), zipId, 0);

        updateQuery.setCriteria(criteria);

        for (Map.Entry<String, Object> entry : zipDetails.entrySet()) {
            updateQuery.setUpdateColumn(entry.getKey(), entry.getValue());
        }
        ResourcesUtil.getInstance().update(updateQuery);

    }

    /**
     * Returns true when no entity row matches; any matching row means the migration is not
     * complete.
     */
    public boolean isMigrationCompleted() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"));

        Criteria crit = new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.COMPLETED, 7);
        crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails", "TOTAL_COUNT"), 0L, 1));
        // The or wraps the whole STATUS-and-TOTAL_COUNT criterion built so far, so a row whose
        // TOTAL_COUNT matches the null comparison counts regardless of its STATUS.
        crit = crit.or(new Criteria(Column.getColumn("OPToODEntityDetails", "TOTAL_COUNT"), null, 0));
        sql.setCriteria(crit);

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        return (dObj.isEmpty() || (!dObj.containsTable("OPToODEntityDetails")));
    }

    /**
     * Returns true when at least one entity row's IMPORT_FAILED_COUNT passes both the null
     * comparison and the zero comparison.
     */
    public boolean isMigrationCompletedWithFailures() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"));

        Criteria crit = new Criteria(Column.getColumn("OPToODEntityDetails", "IMPORT_FAILED_COUNT"), null, 1);
        crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails", "IMPORT_FAILED_COUNT"), 0L, 1));

        sql.setCriteria(crit);

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        return (!dObj.isEmpty() && (dObj.containsTable("OPToODEntityDetails")));
    }

    /**
     * Returns true only during RUNNING or RE_RUNNING, when the isAlreadyPaused setting is not
     * "true" and at least one opted-in admin entity matches ZIP_CREATED under comparator 4; in
     * every other case it returns false.
     */
    public boolean canStopZipCreation() throws Exception {

        int migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        if ((migrationStatus == OPtoODConstants.MigrationStatus.RUNNING) || (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING)) {
            // Plain string equality, so only the lowercase value "true" counts as paused; a
            // missing setting counts as not paused.
            boolean isAlreadyPaused = "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isAlreadyPaused", "OPtoODMigration"));
            if (isAlreadyPaused) {
                return false;
            }
            // Admin entities opted for migration whose zips are still to be created
            SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
            sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("OPToODEntityDetails", "OPT_MIGRATION"), OPtoODConstants.OptMigration.OPTED, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("OPToODEntityDetails", "ISADMINENTITY"), Boolean.TRUE, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.ZIP_CREATED, 4));
            sql.setCriteria(criteria);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            return !dObj.isEmpty();
        }
        return false;
    }

    /**
     * Reports admin migration as done only while running, once both zip lists are empty, the pause
     * setting is not "true", and no opted-in admin entity matches the completion criterion below.
     */
    public boolean isAdminMigrationCompleted() throws Exception {
        int migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        if ((migrationStatus == OPtoODConstants.MigrationStatus.RUNNING) || (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING)) {
            if (getListOfPendingZips().size() == 0 && getListOfZipsToBeUploaded().size() == 0) {
                boolean isAlreadyPaused = "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isAlreadyPaused", "OPtoODMigration"));
                if (isAlreadyPaused) {
                    return false;
                }
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
                sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"));
                Criteria crit = new Criteria(Column.getColumn("OPToODEntityDetails", "ISADMINENTITY"), Boolean.TRUE, 0);
                crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails", "OPT_MIGRATION"), OPtoODConstants.OptMigration.OPTED, 0));
                Criteria migCompleteCrit;
                migCompleteCrit = new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.COMPLETED, 7);
                migCompleteCrit = migCompleteCrit.and(new Criteria(Column.getColumn("OPToODEntityDetails", "TOTAL_COUNT"), 0L, 1));
                // migCompleteCrit is built on its own and then and-ed in, which keeps its or
                // grouped: an entity must be an opted-in admin entity and also match either part.
                // In isMigrationCompleted, by contrast, the or spans the whole criterion.
                migCompleteCrit = migCompleteCrit.or(new Criteria(Column.getColumn("OPToODEntityDetails", "TOTAL_COUNT"), null, 0));
                // Under an MSP license, the entity names account_udf_field and account are matched
                // with comparator 9. The account methods use comparator 8 for the same names, so
                // the admin and account checks filter these two names differently.
                if(ServiceDeskUtil.getInstance().isMSPLicense()){
                    crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), new String[]{"account_udf_field", "account"}, 9));
                }
                crit = crit.and(migCompleteCrit);
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.isEmpty() || (!dObj.containsTable("OPToODEntityDetails"))) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Account counterpart of canStopZipCreation: it returns false when skipAccountCheck is on,
     * filters ENTITY_NAME on the two account names, and reads its own isACAlreadyPaused setting,
     * so the account pause is tracked apart from the admin pause.
     */
    public boolean canStopZipCreationPostAccountMigration() throws Exception {
        if(skipAccountCheck()){
            return false;
        }
        int migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        if ((migrationStatus == OPtoODConstants.MigrationStatus.RUNNING) || (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING)) {
            boolean isAlreadyPaused = "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isACAlreadyPaused", "OPtoODMigration"));
            if (isAlreadyPaused) {
                return false;
            }
            SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
            sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("OPToODEntityDetails", "OPT_MIGRATION"),OPtoODConstants.OptMigration.OPTED, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("OPToODEntityDetails", "ISADMINENTITY"), Boolean.TRUE, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), new String[]{"account_udf_field", "account"}, 8));
            criteria = criteria.and(new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.ZIP_CREATED, 4));
            sql.setCriteria(criteria);
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            return !dObj.isEmpty();
        }
        return false;
    }

    /**
     * Returns true at once when skipAccountCheck is on, so the account phase counts as migrated.
     * Otherwise it mirrors isAdminMigrationCompleted, using the isACAlreadyPaused setting and
     * applying the account-name filter under comparator 8 for every license, not only MSP.
     */
    public boolean hasAccountEntitiesMigrated() throws Exception {
        if(skipAccountCheck()){
            return true;
        }
        int migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        if ((migrationStatus == OPtoODConstants.MigrationStatus.RUNNING) || (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING)) {
            if (getListOfPendingZips().size() == 0 && getListOfZipsToBeUploaded().size() == 0) {
                boolean isAlreadyPaused = "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isACAlreadyPaused", "OPtoODMigration"));
                if (isAlreadyPaused) {
                    return false;
                }
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
                sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"));
                Criteria crit = new Criteria(Column.getColumn("OPToODEntityDetails", "ISADMINENTITY"), Boolean.TRUE, 0);
                crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails", "OPT_MIGRATION"), OPtoODConstants.OptMigration.OPTED, 0));
                crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), new String[]{"account_udf_field", "account"}, 8));
                Criteria migCompleteCrit;
                migCompleteCrit = new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.COMPLETED, 7);
                migCompleteCrit = migCompleteCrit.and(new Criteria(Column.getColumn("OPToODEntityDetails", "TOTAL_COUNT"), 0L, 1));
                migCompleteCrit = migCompleteCrit.or(new Criteria(Column.getColumn("OPToODEntityDetails", "TOTAL_COUNT"), null, 0));
                crit = crit.and(migCompleteCrit);
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if (dObj.isEmpty() || (!dObj.containsTable("OPToODEntityDetails"))) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Reads skipAccountCheck from the MSP_OP_TO_OD settings. A missing value gives false;
     * Boolean.parseBoolean accepts "true" in any letter case, and any other text gives false.
     */
    public boolean skipAccountCheck() throws  Exception{
        String skipAccountCheck = GlobalConfigUtil.getInstance().getGlobalConfigValue("skipAccountCheck", "MSP_OP_TO_OD");
        if (skipAccountCheck != null){
            return Boolean.parseBoolean(skipAccountCheck);
        }
        return false;
    }

    /**
     * Same parsing for mspMigration. UploadUtil consults it only when skipAccountCheck is true, to
     * choose between the MSP and the plain import module.
     */
    public boolean isMSPMigration() throws  Exception{
        String mspMigration = GlobalConfigUtil.getInstance().getGlobalConfigValue("mspMigration", "MSP_OP_TO_OD");
        if (mspMigration != null){
            return Boolean.parseBoolean(mspMigration);
        }
        return false;
    }

}
