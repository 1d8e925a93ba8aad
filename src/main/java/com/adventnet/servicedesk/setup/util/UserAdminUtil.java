package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class UserAdminUtil {

    private static final UserAdminUtil INSTANCE = new UserAdminUtil();

    public static UserAdminUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the user is a technician. */
    public boolean isTechnician(Long userId) throws DataAccessException {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }
}
