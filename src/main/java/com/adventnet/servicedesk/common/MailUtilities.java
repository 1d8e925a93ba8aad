/*
 * Mail helpers built on GlobalConfig: a blank-string test, the installation id that outgoing mail
 * headers carry (created and stored on the first call), and the mail debug flag.
 */
package com.adventnet.servicedesk.common;
import java.util.UUID;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

public class MailUtilities {

    private static final MailUtilities INSTANCE = new MailUtilities();

    public static MailUtilities getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the string is null, empty or only white space.
     */
    public static boolean isNullOrEmptyString(String str) {
        // trim removes leading and trailing white space, so a string of only spaces counts as
        // empty.
        return str == null || str.trim().isEmpty();
    }

    /**
     * The id of this installation that its mails carry in the sdp-instance-id header
     * (GlobalConfig MailSettings / InstanceId, made on first use).
     */
    public synchronized String getInstanceIdHeaderValue() throws Exception {
        String id = GlobalConfigUtil.getInstance().getGlobalConfigValue("InstanceId", "MailSettings"); //NO I18N
        // Because the method is synchronized, concurrent first calls on this instance run one at a
        // time, so only one of them creates and stores an id; later calls read the stored value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("GlobalConfig"); //NO I18N
            row.set("CATEGORY", "MailSettings"); //NO I18N
            row.set("PARAMETER", "InstanceId"); //NO I18N
            row.set("PARAMVALUE", id); //NO I18N
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        }
        return id;
    }

    /** Whether mail processing logs its details (GlobalConfig MailFetching / MailDebug "true"). */
    public boolean isMailDebugEnabled() throws Exception {
        // Any value other than exactly true, including null, turns debugging off.
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("MailDebug", "MailFetching")); //NO I18N
    }
}
