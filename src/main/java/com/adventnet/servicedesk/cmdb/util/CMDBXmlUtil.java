/*
 * Builds a JSON object for a CI from its id, type and display name, then calls the overridable
 * checkAndAddVIPDetails hook so that subclasses can add fields to the same object.
 */
package com.adventnet.servicedesk.cmdb.util;

import org.json.JSONObject;

/**
 * Builds the data of configuration items (CIs) as pages show them; subclasses add the marks of
 * their product (checkAndAddVIPDetails).
 */
public class CMDBXmlUtil {

    /**
     * Protected constructor: instances come only from subclasses or from this package.
     */
    protected CMDBXmlUtil() throws Exception {
    }

    /** The CI's data: its id, type and name (Resources), with the marks of the product. */
    public JSONObject getCIData(Long ciId, Long ciTypeId) throws Exception {
        JSONObject data = new JSONObject().put("CIID", ciId).put("CITYPEID", ciTypeId) //NO I18N
                .put("CINAME", CMDBUtil.getInstance().getCINameToDisplay(ciId)); //NO I18N
        checkAndAddVIPDetails(data, ciTypeId, ciId);
        return data;
    }

    /** Adds the VIP mark of the CI's user; none by default. */
    protected void checkAndAddVIPDetails(JSONObject ciData, Long ciTypeId, Long ciId) throws Exception {
    }
}
