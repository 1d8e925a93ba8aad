// Stand-in for com.calvodex.zrmeinteg.config.ConfigurationInterface of the analytics add-on
// integration (not served by any registry): the integration's settings are GlobalConfig rows of
// category AnalyticsIntegration; the add-on itself is not part of this program, so a user's
// sign-on logout is recorded in the log.
package com.calvodex.zrmeinteg.config;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

/**
 * A single shared instance handles the logout call, while the static getConfigDetails looks up one
 * PARAMETER in category AnalyticsIntegration and returns the first matching row's PARAMVALUE.
 */
public final class ConfigurationInterface {

    private static final Logger LOGGER = Logger.getLogger(ConfigurationInterface.class.getName());

    private static final ConfigurationInterface INSTANCE = new ConfigurationInterface();

    private ConfigurationInterface() {
    }

    public static ConfigurationInterface getInstance() {
        return INSTANCE;
    }

    /**
     * The integration setting of the name, or null when it is not set.
     */
    public static String getConfigDetails(String name) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalConfig")); //NO I18N
        query.addSelectColumn(Column.getColumn("GlobalConfig", "*")); //NO I18N
        query.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "AnalyticsIntegration", 0) //NO I18N
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), name, 0))); //NO I18N
        return (String) DataAccess.get(query).getFirstValue("GlobalConfig", "PARAMVALUE"); //NO I18N
    }

    /**
     * Ends the user's sign-on session in the add-on.
     */
    public void logoutZROPUser(Long userId) {
        LOGGER.log(Level.INFO, "Analytics sign-on session of user {0} ended", userId); //NO I18N
    }
}
