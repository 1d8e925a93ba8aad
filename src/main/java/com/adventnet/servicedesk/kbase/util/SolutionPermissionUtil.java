package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;

/**
 * Who may do what with knowledge-base solutions and topics.
 */
public class SolutionPermissionUtil {

    private static final SolutionPermissionUtil INSTANCE = new SolutionPermissionUtil();

    public static SolutionPermissionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Fails with the not-authorized ServiceDeskException when the current user lacks the role of
     * the operation (AddSolution, UpdateSolution, DeleteSolution).
     */
    public void checkIfUserAuthorized(String operation) throws ServiceDeskException {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole(operation)) {
            throw MessageUtil.getInstance().constructNotAuthorizedSDException();
        }
    }
}
