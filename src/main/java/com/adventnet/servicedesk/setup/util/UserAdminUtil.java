package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class UserAdminUtil {

    private static final UserAdminUtil INSTANCE = new UserAdminUtil();

    public static UserAdminUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether one of the addresses (trimmed, in any case) is a mail address of the requester
     * (any of the requester's AaaContactInfo rows).
     */
    public Boolean checkSecondaryReqEmail(Long requesterId, String[] mails) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserContactInfo")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*")); //NO I18N
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN)); //NO I18N
        Criteria crit = null;
        for (String mail : mails) {
            if (mail != null && !mail.trim().isEmpty()) {
                Criteria one = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), mail.trim(), 0, false); //NO I18N
                crit = crit == null ? one : crit.or(one);
            }
        }
        if (requesterId == null || crit == null) {
            return Boolean.FALSE;
        }
        sq.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), requesterId, 0).and(crit)); //NO I18N
        return !DataAccessUtil.getInstance().get(sq).isEmpty();
    }
}
