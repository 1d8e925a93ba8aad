// Stand-in for the list-view host's LookUpUtil: the way to the persistence and view-data services.
package com.adventnet.client.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.persistence.Persistence;

/**
 * Looks up the host's services.
 */
public final class LookUpUtil {

    private static final Persistence PERSISTENCE = new Persistence();

    private static final CustomViewManager CV_MANAGER = new CustomViewManager();

    private LookUpUtil() {
    }

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }

    /** The manager that fetches the rows of a table view's query. */
    public static CustomViewManager getCVManagerForTable() {
        return CV_MANAGER;
    }
}
