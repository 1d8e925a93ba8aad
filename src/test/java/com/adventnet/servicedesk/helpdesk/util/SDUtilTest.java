/*
 * Tests that SDUtil still finds a deleted stage by its id but never by its name. The stage row is
 * seeded with ISDELETED already set.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static com.calvodex.servicedesk.server.TestServer.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Database;
import com.calvodex.servicedesk.server.TestServer;

class SDUtilTest {

    /** A deleted stage asked for by its id is not left in the cached table of live stages. */
    @Test
    void deletedStageStaysOutOfTheLiveStages() throws Exception {
        Database.open();
        Long id = (Long) TestServer.add(row("StageDefinition", "NAME", "Old Stage", "ISDELETED", true)).getFirstValue("StageDefinition", "STAGEID");
        // The lookup by id still returns the stage's name, while the lookup by name returns null.
        assertEquals("Old Stage", SDUtil.stageDefinition(id).get(id));
        assertNull(SDUtil.getStageID("Old Stage"));
    }
}
