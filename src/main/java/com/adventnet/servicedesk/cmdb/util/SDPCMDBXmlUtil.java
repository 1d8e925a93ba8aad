package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPCMDBXmlUtil extends CMDBXmlUtil {

	public static SDPCMDBXmlUtil sdpCMDBxmlUtilObj=null;
	
	public final Logger logger = Logger.getLogger(this.getClass().getName());

	protected SDPCMDBXmlUtil() throws Exception {
	}

	/**
	 * Creates the shared instance on the first call and returns that same object on later calls.
	 */
	public static SDPCMDBXmlUtil getInstance() throws Exception {
		if (sdpCMDBxmlUtilObj == null) {
			sdpCMDBxmlUtilObj = new SDPCMDBXmlUtil();
		}
		return sdpCMDBxmlUtilObj;
	}

	/**
	 * This method is used to check the vip details from SDP side
	 */
	protected void checkAndAddVIPDetails(JSONObject ciData, Long ciTypeId, Long ciId) throws Exception {
		// Only CI types mapped to "Requester" get a VIP lookup. Every other type gets an empty VIP
		// value.
		if ("Requester".equals(this.getOtherMapTo(ciTypeId))) {
			this.getAndAddVipUserIcon(ciId, ciData);
		} else {
			ciData.put("VIP", "");
		}
	}
	
	/**
	 * This method is used to get the CMDB Other Map To from SDP side
	 */
	
	public String getOtherMapTo(Long ciTypeId) throws Exception {
		// Returns null in this class, so checkAndAddVIPDetails writes an empty VIP value unless a
		// subclass overrides this.
		return null;
	}
	
	/**
	 * This method is used to get and add the vip user icon
	 */

	public void getAndAddVipUserIcon(Long ciId, JSONObject ciData) throws Exception {
		String ISVIPUSERICON = null;
		Long userID = (Long) CMDBUtil.getInstance().getUserId(ciId);
		if (userID != null) {
			DataObject contactDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(new Long(userID));
			// With no user ID, no cached contact or no SDUser table, the VIP key is not written at
			// all.
			if (contactDO != null && contactDO.containsTable("SDUser")) {
				Boolean isVIPUser = (Boolean) contactDO.getFirstValue("SDUser", "ISVIPUSER");
				if (isVIPUser) {
					ciData.put("VIP", "<span title='VIP user' class='vip-requester-lg'></span>");
				} else {
					ciData.put("VIP", "");
				}
			}
		}
	}

}
