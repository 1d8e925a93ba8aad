package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class AdminUtil {

    private static final AdminUtil INSTANCE = new AdminUtil();

    public static AdminUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The schedule of this name: its Schedule row, its Periodic row (START_DATE, TIME_PERIOD in
     * hours) and its Task_Input rows; empty when there is no such schedule.
     */
    public DataObject getExistingSchedule(String scheduleName) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule")); //NO I18N
        sq.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN)); //NO I18N
        sq.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN)); //NO I18N
        sq.addSelectColumn(Column.getColumn("Schedule", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("Periodic", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("Task_Input", "*")); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)); //NO I18N
        return DataAccessUtil.getInstance().get(sq);
    }
}
