package com.calvodex.sdpod.v3api.listener;

/**
 * Told of each write of its entity's records; the entity table names an entity's listeners.
 */
public interface EntityListener {

    /**
     * Called before the record is written; an exception stops the write.
     */
    void beforeDBEvent(EntityEvent event) throws Exception;

    /**
     * Called after the record is written.
     */
    void afterDBEvent(EntityEvent event) throws Exception;
}
