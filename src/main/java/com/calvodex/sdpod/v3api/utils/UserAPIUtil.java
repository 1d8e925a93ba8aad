package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.Arrays;
import java.util.Collection;

public class UserAPIUtil {

    private static final UserAPIUtil INSTANCE = new UserAPIUtil();

    public static UserAPIUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the technician is an AI agent (SDUser.ISAIAGENT). */
    public boolean isAIAgentTech(Long techId) throws DataAccessException {
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), techId, 0), "ISAIAGENT")); //NO I18N
    }

    /** The fields of a user the API gives out. */
    public Collection<String> getAllowedAPIKeys() {
        return Arrays.asList("id", "name", "email_id", "phone", "mobile", "department", "site", "is_technician", "is_vipuser"); //NO I18N
    }
}
