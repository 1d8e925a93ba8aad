// Stand-in for the list-view host's LookUpUtil: the way to the persistence service.
package com.adventnet.client.util;

import com.adventnet.persistence.Persistence;

/**
 * Looks up the host's services.
 */
public final class LookUpUtil {

    private static final Persistence PERSISTENCE = new Persistence();

    private LookUpUtil() {
    }

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }
}
