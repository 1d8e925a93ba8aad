/*
 * Validates the share settings of a request sent through the API and turns them into numeric ids,
 * then expands stored ids back into display objects for output. On input, handleInputValidation
 * checks each key, accepts only known scope values and short comment strings, and sends reference
 * lists to validateInput, which swaps each reference object for an id from validInputObject. Ids
 * already in the request's current share details are accepted without a new lookup. On output,
 * handleOutputConstruction builds display objects through getJsonByID and fills defaults for
 * missing fields. The class is a lazy singleton that a configured subclass may replace, and that
 * subclass can override getModifiedUserJSON.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareAPIUtil {
    /**
     * Cached singleton, set once by getInstance and never reset.
     */
    private static ShareAPIUtil shareUtil = null;
    private static Logger logger = Logger.getLogger(ShareAPIUtil.class.getName());
    protected static MessageUtil messageUtil = MessageUtil.getInstance();
    // Site id used to look up entities across all sites
    private static final Long ALLSITEVALUE = -1L;
    // Site id standing for "not associated to any site"
    private static final Long NOTINANYSITEVALUE = 0L;
    /**
     * Every field that handleOutputConstruction writes into the output, processed in this order,
     * so the output always carries all eight keys.
     */
    public static String[] DEFAULTFIELDS = new String[] {"sites", "groups", "departments", "users", "technicians", "user_scope", "technician_comments", "user_comments"};
    
    /**
     * Synchronized so that at most one instance is built. The class configured under
     * "SHAREAPI_UTIL" is tried first, and this base class is used if that call fails or returns
     * null, so callers never receive null and a failure is only logged.
     */
    public static synchronized ShareAPIUtil getInstance(){
        if(shareUtil == null) {
            try {
                shareUtil = (ShareAPIUtil) ServiceDeskUtil.getUtilClassInstance("SHAREAPI_UTIL", null);
            }
            catch(Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for ShareAPIUtil:", e);
            }
            if(shareUtil == null) {
                shareUtil = new ShareAPIUtil();
            }
        }
        return shareUtil;
    }

    /**
     * Rewrites inputJson in place. The share details for woID are loaded once before the loop and
     * passed down, so ids already shared on the request are accepted even if they are no longer
     * active.
     */
    public void handleInputValidation(JSONObject inputJson, Long woID) throws ServiceDeskException, Exception {
        Iterator keys = inputJson.keys();
        JSONObject shareJson = WorkOrderUtil.getInstance().getShareDetailsJSON(woID);
        while(keys.hasNext()) {
            String attrName = (String) keys.next();
            // The two comment keys go to the last branch. user_scope is checked here, and every
            // other key must be a reference array handled by validateInput.
            if(!attrName.equals("technician_comments") && !attrName.equals("user_comments")) {
                if(attrName.equals("user_scope")) {
                    Object attrValue = (inputJson.get(attrName));
                    if ((attrValue instanceof JSONArray)) {
                        JSONArray scopeArray = inputJson.getJSONArray(attrName);
                        JSONArray valueArray = new JSONArray();
                        for (int i =0; i < scopeArray.length();i++) {
                            // Only "requester" and "technician" are allowed, in any case, and they
                            // are stored in lower case. For example ["Requester","TECHNICIAN"]
                            // becomes ["requester","technician"], while one unknown value rejects
                            // the whole input.
                            if(scopeArray.get(i).toString().equalsIgnoreCase("requester") || scopeArray.get(i).toString().equalsIgnoreCase("technician")) {
                                // Under an SCP license with sharing to requesters turned off,
                                // "requester" is reported as an unknown attribute rather than as
                                // an invalid value.
                                if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER && scopeArray.getString(i).equalsIgnoreCase("requester")) {
                                    throw messageUtil.constructSDException("sdp.api.validation.unknown.attributes", Arrays.asList(new String[]{"user_scope"}));
                                }else {
                                    valueArray.put(scopeArray.get(i).toString().toLowerCase());
                                }
                            } else {
                                throw messageUtil.constructSDException("api.invalid.input",Arrays.asList(new Object[]{attrName, scopeArray}));
                            }
                        }
                        // The normalised array replaces the original value under the same key, and
                        // an empty array stays empty.
                        inputJson.put(attrName,valueArray);
                    } else {
                        // A scope given as anything but an array, such as a single string, is
                        // rejected.
                        throw messageUtil.constructSDException("sdp.api.validation.invalid",Arrays.asList(new String[]{attrName}));
                    }
                } else {
                    validateInput(attrName, inputJson, shareJson);
                }
            } else {
                Object attrValue = (inputJson.get(attrName));
                if((attrValue instanceof String)){
                    // The limit is 150 characters, so a 151-character comment is rejected.
                    if(((String)attrValue).length() > 150) {
                        throw messageUtil.constructSDException("sdp.app.common.maxlength.characters",Arrays.asList(new Object[]{attrName,150}));
                    }
                    // Under the same license condition as the scope check, user_comments itself
                    // counts as an unknown attribute.
                    if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.SHARE_REQUEST_TO_REQUESTER && attrName.equals("user_comments")) {
                        throw messageUtil.constructSDException("sdp.api.validation.unknown.attributes", Arrays.asList(new String[]{attrName}));
                    }
                } else {
                    // Any non-string value is rejected, JSON null included, because
                    // JSONObject.NULL is not a String.
                    throw messageUtil.constructSDException("sdp.api.validation.invalid",Arrays.asList(new String[]{attrName}));
                }
            }
        }
    }

    /**
     * Turns an array of reference objects into an array of Long ids in the same order. The first
     * element that cannot be resolved stops validation and is quoted in the error. An element that
     * is not an object reaches validInputObject as null, which resolves to 0 for sites and fails
     * for every other attribute.
     */
    protected void validateInput(String attrName, JSONObject inputJson, JSONObject shareJson) throws Exception, ServiceDeskException {
        Object refEnt = (inputJson.get(attrName));
        JSONArray validatedRefEntities = new JSONArray();
        if ((refEnt instanceof JSONArray)) {
            JSONArray refEntArr = inputJson.getJSONArray(attrName);
            for(int i =0; i < refEntArr.length(); i++ ) {
                Long idValue = validInputObject(refEntArr.optJSONObject(i),attrName,shareJson);
                if(idValue == null) {
                    throw messageUtil.constructSDException("api.invalid.input",Arrays.asList(new Object[]{attrName,refEntArr.optJSONObject(i)}));
                }
                validatedRefEntities.put(idValue);
            }
            inputJson.put(attrName, validatedRefEntities);
        } else {
            throw messageUtil.constructSDException("sdp.api.validation.invalid",Arrays.asList(new String[]{attrName}));
        }
    }

    /**
     * Resolves one reference by its id, then by email_id, then by name, in that order, and returns
     * null when nothing matches. currentJson is null for nested site lookups, so those never take
     * the existing-share shortcut.
     */
    public Long validInputObject(JSONObject refEnt, String attrName,JSONObject currentJson) throws Exception, ServiceDeskException {
        if(refEnt != null) {
            if(refEnt.has("id")) {
                // {"id": null} under sites means "not in any site" and maps to 0.
                if(attrName.equals("sites") && refEnt.get("id").equals(JSONObject.NULL)) {
                    return NOTINANYSITEVALUE;
                }
                // An id already in the current share is kept without checking that it is still
                // active.
                if(currentJson != null && checkInExistingJson(attrName,refEnt.getLong("id"),currentJson)) {
                    return refEnt.getLong("id");
                }
                // Otherwise the id must belong to an active entity in any site. Groups are checked
                // against the active queue map, while users and departments use their own branches
                // in getJsonByID.
                JSONObject entityObj = getJsonByID(getEntityMap(attrName, ALLSITEVALUE, true), refEnt.getLong("id"), attrName, "name", true);
                if(entityObj != null) {
                    return entityObj.getLong("id");
                }
            } else if(refEnt.opt("email_id") != null && !refEnt.opt("email_id").equals("") && (attrName.equals("technicians") || attrName.equals("users") || attrName.equals("requester"))) {
                Long userId = ServiceDeskUtil.getInstance().getUserIdForMail(refEnt.optString("email_id"));
                // The user found by email must also have the right role and, because onlyActive is
                // true, an ACTIVE status.
                JSONObject entityObj = getJsonByID(getEntityMap(attrName, ALLSITEVALUE, true), userId, attrName, "name", true);
                if(entityObj != null) {
                    return userId;
                }
            } else if(refEnt.has("name")) {
                Long siteId = ALLSITEVALUE;
                Hashtable entityMap = null;
                // A group or department named without an id needs a site, unless no sites exist at
                // all. The site is resolved recursively as "site", for example
                // {"name":"X","site":{"name":"S"}}. A site value that is not an object resolves to
                // 0.
                if (attrName.equals("groups") || attrName.equals("departments")) {
                    if (refEnt.has("site")) {
                        siteId = validInputObject(refEnt.optJSONObject("site"), "site", null);
                        if (siteId == null) {
                            return null;
                        }
                    } else if (HdServiceDeskUtil.getInstance().getAllSite().size() == 0) {
                        siteId = NOTINANYSITEVALUE;
                    } else {
                        // A site is required when sites exist and none was given.
                        throw messageUtil.constructSDException("sdp.api.invalid.site.needed", Arrays.asList(new String[]{attrName}));
                    }
                }
                // Departments with a resolved site are searched by exact name and site, one row
                // only. The id comes back as a string and is parsed here, and no match returns
                // null without falling through to the map lookup.
                if(attrName.equals("departments") && !ALLSITEVALUE.equals(siteId)) {
                    JSONObject listInfo = (new JSONObject().put("row_count", 1).put("search_criteria", (new JSONArray()).put((new JSONObject()).put("field", "name").put("condition", "eq").put("value", refEnt.get("name").toString()).put("logical_operator", "and")).put((new JSONObject()).put("field", "site").put("condition", "eq").put("value", siteId).put("logical_operator", "and"))));
                    JSONArray deptArr = DepartmentApiUtil.getInstance().getDepartmentData(listInfo);
                    if(deptArr != null && !deptArr.isEmpty() && deptArr.get(0) instanceof JSONObject) {
                        return Long.valueOf(deptArr.getJSONObject(0).getString("id"));
                    }
                    return null;
                }
                // Groups and sites are matched by name within the chosen site's map. User-type
                // attributes ignore the map and use the name lookup in getJsonByName.
                entityMap = getEntityMap(attrName, siteId, false);
                JSONObject entityObj = getJsonByName(entityMap, refEnt.get("name").toString(), attrName);
                if(entityObj != null) {
                    if(currentJson != null && checkInExistingJson(attrName,entityObj.getLong("id"),currentJson)) {
                        return entityObj.getLong("id");
                    }
                    // A match that is not already shared must still resolve as active across all
                    // sites.
                    entityObj = getJsonByID(getEntityMap(attrName, ALLSITEVALUE, true), entityObj.getLong("id"), attrName, "name", true);
                    if(entityObj != null) {
                        return entityObj.getLong("id");
                    }
                }
            }
        } else {
            // A missing reference under sites or site also means "not in any site".
            if(attrName.equals("sites") || attrName.equals("site")) {
                return NOTINANYSITEVALUE;
            }
        }
        return null;
    }

    /**
     * Returns lookup maps only for groups and for sites. Every other attribute gets null and is
     * handled by its own branch in getJsonByID or getJsonByName.
     */
    public Hashtable getEntityMap(String attrName, Long siteId, Boolean onlyActive) throws Exception {
        if(attrName.equals("groups")) {
            return QueueUtil.getInstance().getAllQueues(siteId, onlyActive);
        } else if(attrName.equals("sites") || attrName.equals("site")) {
            // A copy of the site map with an extra key 0, so that "not in any site" resolves like
            // a real site and the shared site map is left unchanged.
            Hashtable siteMap = new Hashtable(ServiceDeskUtil.getInstance().getAllSite(onlyActive));
            siteMap.put(NOTINANYSITEVALUE, "Not Associated to any site");
            return siteMap;
        }
        return null;
    }

    /**
     * Builds {id, labelName: name, ...} for one entity, using a separate path for users,
     * departments and map-backed kinds. labelName is "name" or "text", and null means the entity
     * is unknown, has the wrong role or, when onlyActive is set, is inactive.
     */
    public JSONObject getJsonByID(Hashtable entityMap, Long entityId, String attrName, String labelName, Boolean onlyActive) throws Exception {
        if(attrName.equals("technicians") || attrName.equals("users") || attrName.equals("requester")) {
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(entityId);
            // Technicians must pass the technician check and users must fail it, so the same
            // person cannot be shared under the wrong list.
            if(attrName.equals("technicians") && !ServiceDeskUtil.getInstance().isTechnicianCheck(entityId)) {
                return null;
            } else if(attrName.equals("users") && ServiceDeskUtil.getInstance().isTechnicianCheck(entityId)) {
                return null;
            } else if(attrName.equals("requester") && onlyActive) {
                DataObject gDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0);
                criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterSearch", 0));
                String userSearchFltr = (String) gDO.getValue("GlobalConfig", "PARAMVALUE", criteria);
                if(!HdServiceDeskUtil.getInstance().getUserId().equals(entityId) && userSearchFltr != null && userSearchFltr.equals("RequesterOnly") && userDO.containsTable("PortalTechnicians")) {
                    return null;
                }
            }
            // Only records that contain SDUser data produce an object. email_id is JSON null when
            // there is no contact info.
            if(userDO.containsTable("SDUser")) {
                String userName = (String)userDO.getFirstValue("AaaUser","FIRST_NAME");
                String emailId = null;
                if(userDO.containsTable("AaaContactInfo")) {
                    emailId = (String)userDO.getFirstValue("AaaContactInfo","EMAILID");
                }
                String status = (String)userDO.getFirstValue("SDUser","STATUS");
                Boolean isVIPUser = (Boolean)userDO.getFirstValue("SDUser","ISVIPUSER");
                if(!onlyActive || status.equalsIgnoreCase("ACTIVE")) {
                    JSONObject userJSON = new JSONObject();
                    userJSON.put("id",entityId);
                    userJSON.put(labelName,userName);
                    userJSON.put("email_id", emailId == null ? JSONObject.NULL : emailId);
                    userJSON.put("is_vipuser", isVIPUser);
                    // Extension point that lets a subclass add fields from the user record.
                    userJSON = getModifiedUserJSON(userJSON,userDO);
                    return userJSON;
                }
            }      
        } else if(attrName.equals("departments")) {
            JSONObject deptObj = null;
            // For active lookups, the department JSON must carry a "deleted" flag that is false,
            // so a record without that flag is treated as unusable.
            if (onlyActive) {
                JSONObject deptJSON = (DepartmentApiUtil.getInstance().getDepartmentJSON(entityId));
                if (deptJSON != null) {
                    if (deptJSON.has("deleted") && !deptJSON.getBoolean("deleted")) {
                         deptObj = (new JSONObject()).put(labelName, deptJSON.get("name")).put("id", deptJSON.get("id")).put("site", deptJSON.get("site"));
                    }
                }
            } else {
                JSONObject deptJSON = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("department"), entityId);
                if (deptJSON != null) {
                    deptObj = (new JSONObject()).put(labelName, deptJSON.get("name")).put("id", deptJSON.get("id")).put("site", deptJSON.get("site"));
                }
            }
            // With the "text" label, the nested site's name is renamed to match, so
            // {"id":5,"name":"S"} becomes {"id":5,"text":"S"}.
            if ("text".equals(labelName) && deptObj != null && deptObj.has("site") && !deptObj.isNull("site") && deptObj.getJSONObject("site").has("name")) {
                deptObj.getJSONObject("site").put(labelName, deptObj.getJSONObject("site").get("name"));
                deptObj.getJSONObject("site").remove("name");
            }
            return deptObj;
        } else if (entityMap != null && entityMap.containsKey(entityId)) {
            JSONObject entityObj = new JSONObject();
            entityObj.put("id", entityId);
            entityObj.put(labelName, entityMap.get(entityId));
            if(attrName.equals("groups") && HdServiceDeskUtil.getInstance().getAllSite().size() > 0) {
                Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(entityId);
                if(siteId != null) {
                    entityObj.put("site",getJsonByID(getEntityMap("site", ALLSITEVALUE, onlyActive), siteId, "site", labelName, onlyActive));
                } else {
                    entityObj.put("site",JSONObject.NULL);
                }
            }
            return entityObj;
        }
        return null;
    }

    /**
     * Returns the object unchanged here, and subclasses may enrich it.
     */
    protected JSONObject getModifiedUserJSON(JSONObject userJSON, DataObject userDO)throws Exception  {
        return userJSON;
    }

    /**
     * User-type names go through the user-id lookup. For other kinds, the map values are compared
     * with the name ignoring case and the first hit is returned; Hashtable order is unspecified,
     * so duplicate names have no fixed winner.
     */
    private JSONObject getJsonByName(Hashtable entityMap, String name, String attrName) throws Exception {
        if(attrName.equals("users") || attrName.equals("technicians") || attrName.equals("requester")) {
            Long userId = ServiceDeskUtil.getInstance().getUserID(name, true);
            if(userId != null) {
                JSONObject entityObj = new JSONObject();
                entityObj.put("id", userId);
                entityObj.put("name", name);
                return entityObj;
            }
        } else if(entityMap != null) {
            for (Object id : entityMap.keySet()) {
                if (((String) entityMap.get(id)).equalsIgnoreCase(name)) {
                    JSONObject entityObj = new JSONObject();
                    entityObj.put("id", id);
                    entityObj.put("name", entityMap.get(id));
                    return entityObj;
                }
            }
        }
        return null;
    }
    
    /**
     * Replaces stored id arrays with display objects for each default field. Absent fields become
     * empty arrays, or JSON null for the comments. With includeScopeParam set, non-user entities
     * use the "text" label and every object gets a "locked" flag.
     */
    public void handleOutputConstruction(JSONObject outputJSON,boolean includeScopeParam)throws Exception
    {
        List fieldsList = Arrays.asList(DEFAULTFIELDS);
        
        Iterator keys = fieldsList.iterator();
        while(keys.hasNext()) {
            String attrName = (String) keys.next();
            if(outputJSON.has(attrName)) {
                if(!attrName.equals("user_scope") && !attrName.equals("technician_comments") && !attrName.equals("user_comments")) {
                    JSONArray attrValue = outputJSON.getJSONArray(attrName);
                    JSONArray entityValue = new JSONArray();
                    // Maps include inactive entities so that old shares still display. Ids that no
                    // longer resolve give null and are dropped silently.
                    Hashtable entityMap = getEntityMap(attrName, ALLSITEVALUE, false);
                    String jsonName = "name";
                    if( includeScopeParam && !attrName.equals("technicians") && !attrName.equals("users")) {
                        jsonName = "text";
                    }
                    for(int i =0; i < attrValue.length(); i++) {
                        JSONObject jsonObj = null;
                        // Site 0 appears as JSON null in plain output, or as a localised default
                        // entry with id 0 when scope details are requested.
                        if(attrName.equals("sites") && attrValue.get(i).equals(NOTINANYSITEVALUE)) {
                            if(!includeScopeParam) {
                                entityValue.put(JSONObject.NULL);
                            } else {
                                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                                jsonObj = new JSONObject().put("id", 0L).put(jsonName, bnd.getString("sdp.admin.org.technician.organizationdefault"));
                                jsonObj.put("locked", !isAssociatedEntity(attrName, (Long) attrValue.get(i), ServiceDeskUtil.getInstance().getUserId()));
                            }
                        } else if(includeScopeParam) {
                            jsonObj = getJsonByID(entityMap, (Long) attrValue.get(i), attrName, jsonName, false);
                            if(jsonObj != null) {
                                jsonObj.put("locked", !isAssociatedEntity(attrName, (Long) attrValue.get(i), ServiceDeskUtil.getInstance().getUserId()));
                            }
                        } else {
                            jsonObj = getJsonByID(entityMap, (Long) attrValue.get(i), attrName, jsonName, false);
                        }
                        if(jsonObj != null) {
                            entityValue.put(jsonObj);
                        }
                    }
                    outputJSON.put(attrName, entityValue);
                }
            }else {
                if(!attrName.equals("technician_comments") && !attrName.equals("user_comments")) {
                    outputJSON.put(attrName, new JSONArray());
                } else {
                    outputJSON.put(attrName,JSONObject.NULL);
                }
            }
        }
    }
    
    /**
     * Decides whether userID may see an entity for sharing purposes. Unrestricted users,
     * technicians and groups always pass. Otherwise the entity's site must be accessible to the
     * user, and an entity with no site needs the ViewRequestsNotInAnySite role. Any exception
     * yields false.
     */
    public boolean isAssociatedEntity(String attrName, Long value, Long userID){
        try {
            // For sites the value is already the site id, so no lookup is needed.
            Long siteId = value;
            if(!ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",userID) || attrName.equals("technicians") || attrName.equals("groups")) {
                return true;
            } else if(attrName.equals("users")) {
                siteId = ServiceDeskUtil.getInstance().getRequesterSite(value);
            } else if(attrName.equals("departments")) {
                siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment(value);
            } else if(attrName.equals("requester")) {
                if(HdServiceDeskUtil.getInstance().isTechnicianCheck(value)) {
                    // A technician shared as requester is allowed only if they share a site with
                    // userID.
                    return TechSiteMappingUtil.getInstance().isCommonSiteExistWithTechnicians(value, userID);
                } else {
                    // When both parties are requesters, they must belong to the same non-null
                    // site.
                    if (!HdServiceDeskUtil.getInstance().isTechnicianCheck(userID))
                    {
                        siteId = ServiceDeskUtil.getInstance().getRequesterSite(value);
                        Long userSite = ServiceDeskUtil.getInstance().getRequesterSite(userID);
                        if(siteId != null && userSite != null && siteId.equals(userSite)) {
                            return true;
                        }
                        return false;
                    }
                    siteId = ServiceDeskUtil.getInstance().getRequesterSite(value);
                }
            }
            // Null, 0 and -1 all mean "no specific site" and depend on the role check.
            if(siteId == null || siteId.equals(0L) || siteId.equals(-1L)) {
                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite",userID)) {
                    return true;
                }
                return false;
            } else {
                if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId,userID,"SDP_REQUEST")) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in isAssociatedEntity : {0}",ex);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true if entityId appears in shareJson's array for entityName. When that key is
     * absent, it returns true if shareJson's own id equals entityId.
     */
    private Boolean checkInExistingJson(String entityName, Long entityId, JSONObject shareJson) throws Exception {
        if(shareJson != null) {
            if(shareJson.has(entityName)) {
                JSONArray entityArray = shareJson.getJSONArray(entityName);
                for(int i=0;i < entityArray.length(); i++) {
                    if(entityArray.get(i).equals(entityId)) {
                        return true;
                    }
                }
            } else if(shareJson.has("id") && shareJson.optLong("id") == entityId) {
                return true;
            }
        }
        return false;
    }
}
