package com.adventnet.servicedesk.kbase.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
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

    /** The technicians who may edit solutions (role UpdateSolution): id to {name}. */
    public LinkedHashMap<Long, HashMap> getTechniciansWithSolutionEditPermission() throws Exception {
        LinkedHashMap<Long, HashMap> techs = new LinkedHashMap<>();
        HdServiceDeskUtil hdUtil = HdServiceDeskUtil.getInstance();
        for (Object o : hdUtil.getTechnicians(null).entrySet()) {
            Map.Entry tech = (Map.Entry) o;
            if (hdUtil.isUserContainsRole("UpdateSolution", (Long) tech.getKey())) { //NO I18N
                HashMap details = new HashMap();
                details.put("name", tech.getValue()); //NO I18N
                techs.put((Long) tech.getKey(), details);
            }
        }
        return techs;
    }
}
