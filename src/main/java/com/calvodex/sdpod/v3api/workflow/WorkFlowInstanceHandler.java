/*
 * Defines what a workflow needs from an entity's handler to reach its records. Implementations
 * build the API path for an operation type, a bean and optional parent info, and the link to a
 * record by its id. The enum tells the path builder whether metainfo or allowed values are wanted.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * A handler whose records a workflow can act on: it gives the API path of a record (or of its
 * metainfo and allowed values) and a link to the record for mails and messages.
 */
public interface WorkFlowInstanceHandler {

    /** What an API path is asked for. */
    enum ENTITY_OPERATION_TYPE {
        ALLOWED_VALUES,
        METAINFO
    }

    /**
     * The API path of the record of the bean (or of the entity when the bean has no id) for the
     * operation.
     *
     * @param parentInfo the parent's name or plural name, as the handler reads it, or null
     */
    String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentInfo);

    /**
     * The link that opens the record of the id.
     */
    String getLink(Long id);
}
