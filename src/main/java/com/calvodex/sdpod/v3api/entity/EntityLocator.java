/*
 * Turns an API path into the target entity, its id, the chain of parent records it was reached
 * through and any trailing convenience operation, walking the entity tree from a top-level entity.
 * Each step from one entity to the next wraps the entity and id left behind in a NavigationInfo
 * linked to the previous one, so the result's navigation starts at the nearest parent. Every path
 * that cannot be walked ends in SDPAPIException 4007.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an API path such as /requests/5/worklogs/7, /items/_name or /requests/item.
 */
public class EntityLocator {

    private EntityLocator() {
    }

    /**
     * The entity, id, navigation and convenience operation of a path (the part after /api/v3).
     * A path starts with a top-level entity; each entity may be followed by an id, then by one of
     * its sub-entities, or, last, by one of its reference fields (which names the referred entity,
     * reached under the field). A last token "_name" is a convenience operation. A sub-entity
     * reached without its parent's id (/requests/notes) serves only its _metainfo. Any other path,
     * one with an empty segment (such as /requests//notes) among them, fails with 4007.
     */
    public static URIParseResult getURIParseResult(String path) throws SDPAPIException {
        List<String> tokens = new ArrayList<>();
        // String.split keeps inner empty strings but drops trailing ones, so the leading slash's
        // empty token is skipped here, a trailing slash vanishes, and only an inner empty segment
        // survives to fail later.
        for (String token : path.split("/")) {
            if (!token.isEmpty() || !tokens.isEmpty()) {
                tokens.add(token);
            }
        }
        URIParseResult result = new URIParseResult();
        // The operation is removed before walking, so "/requests/5/_name" walks as "/requests/5"
        // with operation "name"; a path that is only an operation leaves no tokens and fails.
        if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).startsWith("_")) {
            result.convenienceOperationName = tokens.remove(tokens.size() - 1).substring(1);
        }
        if (tokens.isEmpty()) {
            throw new SDPAPIException(4007);
        }
        result.firstTokenInPath = tokens.get(0);
        Entity current = Entity.getByPath("/" + tokens.get(0));
        if (current == null) {
            throw new SDPAPIException(4007);
        }
        Long id = null;
        NavigationInfo navigation = null;
        int i = 1;
        while (i < tokens.size()) {
            String token = tokens.get(i);
            // Only one id is read per entity: in "/requests/5/6" the 6 is taken as a child or
            // field name and fails.
            if (id == null && token.matches("\\d+")) {
                id = Long.valueOf(token);
                i++;
                continue;
            }
            Entity child = current.getChildByPluralName(token);
            Field field = current.getFieldByName(token);
            // For "/requests/5/worklogs/7": 5 becomes the id, "worklogs" pushes a navigation for
            // requests 5 and the id resets, then 7 becomes the worklog's id.
            if (child != null && (id != null || "metainfo".equals(result.convenienceOperationName))) { //NO I18N
                navigation = new NavigationInfo(current, id, navigation, null);
                current = child;
            } else if (field != null && field.getRefEntity() != null && i == tokens.size() - 1) {
                navigation = new NavigationInfo(current, id, navigation, field);
                current = field.getRefEntity();
            } else {
                throw new SDPAPIException(4007);
            }
            // The id always resets after a step, because an id read before it belongs to the
            // entity left behind.
            id = null;
            i++;
        }
        result.entity = current;
        result.entityId = id;
        result.navigationInfo = navigation;
        return result;
    }
}
