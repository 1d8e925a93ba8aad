/*
 * Groups two MSP admin operations behind a lazily created, synchronized singleton: deleting an
 * SDOrganization row by ORG_ID and reading the AccountDefinition row that matches a login URI.
 * Both methods catch every exception, print its stack trace and report failure through their
 * return value instead of throwing.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.Hashtable;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MspAdminOperationalUtil {

	private static final Logger LOGGER = Logger
			.getLogger(MspAdminOperationalUtil.class.getName());

	private ResourcesUtil persistenceRemote = null;
	private static MspAdminOperationalUtil mspOPUtil = null;

	private MspAdminOperationalUtil() throws Exception {
		persistenceRemote = ResourcesUtil.getInstance();
	}

	public static synchronized MspAdminOperationalUtil getInstance()
			throws Exception {
		if (mspOPUtil == null) {
			mspOPUtil = new MspAdminOperationalUtil();
		}
		return mspOPUtil;
	}

	/**
	 * Returns "Success" after the delete and after adding a localized success message to the
	 * request, or "Fail" if any step throws.
	 */
	public String deleteOrganization(HttpServletRequest request, Long orgID) {
		String message = null;
		try {
			// comparator 0 = EQUAL
			Criteria orgCri = new Criteria(Column.getColumn("SDOrganization",
					"ORG_ID"), orgID, 0);
			ResourcesUtil.getInstance().delete(orgCri);
			HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil
					.getInstance().getResourceBundle(request)
					.getString("sdp.admin.holiday.deleteholiday.success"));
			message = "Success";
		} catch (Exception e) {
			message = "Fail";
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Matches LOGIN_URI without regard to case and returns the first matching row's ORG_ID,
	 * LOG_LOGO and HEAD_LOGO under the keys ACC_ID, LOG_IMG and HEAD_IMG. Returns null when no row
	 * matches.
	 */
	public Hashtable getLoginInfo(String loginString) {
		Hashtable defHash = null;
		try {
			String table = "AccountDefinition";
			Column col = Column.getColumn(table, "LOGIN_URI");
			// comparator 0 = EQUAL, case-insensitive
			Criteria crit = new Criteria(col, loginString, 0, false);
			DataObject serverDO = DataAccessUtil.getInstance().get(table, crit);
			if (serverDO.containsTable(table)) {
				defHash = new Hashtable();
				serverDO.getFirstRow(table);
				Long accid = (Long) serverDO.getFirstValue(table, "ORG_ID");
				String limg = (String) serverDO
						.getFirstValue(table, "LOG_LOGO");
				String himg = (String) serverDO.getFirstValue(table,
						"HEAD_LOGO");
				defHash.put("ACC_ID", accid);
				defHash.put("LOG_IMG", limg);
				defHash.put("HEAD_IMG", himg);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return defHash;
	}

}
