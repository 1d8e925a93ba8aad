package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class DashBoardUtil {

    private static final DashBoardUtil INSTANCE = new DashBoardUtil();

    public static DashBoardUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Writes a row of the users' audit log (UserAuditLog) for the current user: what he did
     * (operation) to what (module, category, info; entityId when it is a record).
     */
    public void addUserAuditLog(String module, String category, String operation, String info, Object entityId) throws DataAccessException {
        Row row = new Row("UserAuditLog"); //NO I18N
        row.set("USERID", ServiceDeskUtil.getInstance().getUserId()); //NO I18N
        row.set("MODULE", module); //NO I18N
        row.set("CATEGORY", category); //NO I18N
        row.set("OPERATION", operation); //NO I18N
        row.set("INFO", info); //NO I18N
        row.set("ENTITYID", entityId == null ? null : String.valueOf(entityId)); //NO I18N
        row.set("AUDITTIME", System.currentTimeMillis()); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
    }
}
