package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Which of an entity's records the caller of a list may see (the entity table's "scope").
 */
public interface ListScope {

    /**
     * The criteria of the records the caller may see, or null for all.
     */
    Criteria getCriteria(APIRequest apiRequest) throws Exception;
}
