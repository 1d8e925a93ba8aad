/*
 * Holds what one call answers with, its data and per-record EntityMessages, and renders them as
 * the result JSON. Handlers and APIResult.of fill the data and messages; the servlet reads
 * getFinalStatus for the HTTP status and getResultJSON for the body, and ListResponse overrides
 * the rendering for pages.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of an API call about one entity: its data (one record as a JSONObject, several as
 * a JSONObject[]) and the messages that give response_status.
 */
public class EntityOrRelationshipResponse {

    protected final String name;

    private Object data;

    /**
     * More than one entry turns response_status into an array.
     */
    private final List<EntityMessages> messages = new ArrayList<>();

    /**
     * @param name the key of the data in the result JSON (an entity name)
     */
    private boolean bulk;

    /**
     * The name is the key of the data in the result JSON and is also looked up as an entity name
     * for the plural key.
     */
    public EntityOrRelationshipResponse(String name) {
        this.name = name;
    }

    /** Marks the response of an operation on several records: its response_status is always an array. */
    public void setBulk(boolean bulk) {
        this.bulk = bulk;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void addMessages(EntityMessages entityMessages) {
        messages.add(entityMessages);
    }

    /**
     * The messages, one EntityMessages per record.
     */
    public List<EntityMessages> getMessages() {
        return messages;
    }

    /**
     * FAILED when any record failed, else SUCCESS.
     */
    public MessageType getFinalStatus() {
        // A single FAILED record makes the whole response FAILED, so the servlet answers with an
        // error status even when other records succeeded.
        for (EntityMessages entityMessages : messages) {
            if (entityMessages.getFinalStatus() == MessageType.FAILED) {
                return MessageType.FAILED;
            }
        }
        return MessageType.SUCCESS;
    }

    /**
     * The result JSON: the data under the entity name (several records of an entity under its
     * plural name, as a JSONArray; other data as given) and response_status (an array when there
     * are several records).
     */
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = new JSONObject();
        Entity entity = Entity.getByName(name);
        // Only an array of records under a known entity name goes under the plural name (or the
        // name when there is none); an array under an unknown name and a single record go under
        // name as given.
        if (data instanceof JSONObject[] && entity != null) {
            result.put(entity.getPluralName() != null ? entity.getPluralName() : name, new JSONArray(data));
        } else if (data != null) {
            result.put(name, data);
        }
        result.put("response_status", getResponseStatus()); //NO I18N
        return result;
    }

    /**
     * One response_status object, or an array of one per record when there are several or the
     * operation was on several records.
     */
    protected Object getResponseStatus() {
        if (bulk || messages.size() > 1) {
            JSONArray statuses = new JSONArray();
            for (EntityMessages entityMessages : messages) {
                statuses.put(entityMessages.getResponseStatus());
            }
            return statuses;
        }
        // With no messages an empty EntityMessages gives the status, so response_status is always
        // written.
        return (messages.isEmpty() ? new EntityMessages() : messages.get(0)).getResponseStatus();
    }
}
