/*
 * Reads user details from servlet request parameters and uses them to delete users, change
 * passwords and look up related data, reporting most outcomes as ordered maps with OPERATIONSTATUS
 * and MESSAGE keys. Deletion first resolves a user id through getRequesterID. That method tries
 * login and domain, then falls back to name and email via getUserId, and writes back into the
 * caller's map whether several rows matched. Role and site checks follow before the V3 API delete
 * call. Other methods validate ids and domains, look up queues, sites, cost and email, and map
 * request parameters onto custom field api names. Members share no state beyond the lazily created
 * instance and the logger.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserOperationUtil {
    
   /**
    * Created on the first getInstance call and reused afterwards; no method reads or writes any
    * other instance state.
    */
   private static UserOperationUtil userOpnUtil = null;
   private static final Logger LOGGER = Logger.getLogger(UserOperationUtil.class.getName());
   /**
    * Sentinel value that isValidDomain maps straight to "None" without consulting the domain list.
    */
   private static final String STRING_NULL = "NULL";
   /**
    * Passed as the URL path when building navigation info for the custom field lookup.
    */
   private static final String STRING_EMPTY = "";
    
   public static UserOperationUtil getInstance() throws Exception {
       if(userOpnUtil == null) {
               userOpnUtil = new UserOperationUtil();
        }
       return userOpnUtil;
   }
    
   /**
    * Deletes one technician or requester identified by request parameters and returns a map whose
    * OPERATIONSTATUS is Success or Failure, with a MESSAGE giving the reason. isTech selects the
    * tech- or req-prefixed parameter names and decides which role and site checks apply. Every
    * refusal returns early, so at most one delete call is made.
    */
   public LinkedHashMap handleDeleteUser(HttpServletRequest request,boolean isTech) throws Exception {
       
       LinkedHashMap hashOutput = new LinkedHashMap();
       LOGGER.log(Level.INFO,"Inside Deletion operation...");
       String name = null;
       String loginName=null;
       String domainName = null;
       String emailId = null;
       if(isTech) {
           name = request.getParameter("techUserName");
           loginName = request.getParameter("techLoginName");
           domainName = request.getParameter("techDomainName");
           emailId = request.getParameter("techEmailId");
       }
       else {
           name = request.getParameter("reqUserName");
           loginName = request.getParameter("reqLoginName");
           domainName = request.getParameter("reqDomainName");
           emailId = request.getParameter("reqEmailId");
       }
       // getRequesterID reads these keys and writes hasMultipleRows, and on its fallback path
       // USER_ID, back into this same map; the multiple-row checks below depend on that.
       HashMap userMap = new HashMap();
       userMap.put("name",name);
       userMap.put("loginName",loginName);
       userMap.put("email",emailId);
       userMap.put("isTech",isTech);
       userMap.put("domainName",domainName);
       Long userId = this.getRequesterID(userMap);
       // Falls back to a raw userid parameter only when the detail lookup found nothing. It is
       // accepted only if isValidUser resolves a user name for it, so an unknown or non-numeric id
       // leaves userId null.
       if(userId == null) {
          String requesterId = request.getParameter("userid");
          if(UserOperationUtil.getInstance().isValidUser(requesterId)) {
              userId = Long.parseLong(requesterId);
          }
       }
       // A tech request must resolve to a technician and a requester request must not, so the
       // wrong kind of account is never deleted.
       if(isTech && userId != null && UserOperationUtil.getInstance().isTechnician(userId) == false) {
           hashOutput.put("OPERATIONSTATUS", "Failure");         
           hashOutput.put("MESSAGE","Unable to edit. User found is not a technician");
           return hashOutput;
       }
       if(!isTech && userId != null && UserOperationUtil.getInstance().isTechnician(userId) == true) {
           hashOutput.put("OPERATIONSTATUS", "Failure");         
           hashOutput.put("MESSAGE","Unable to edit. User found is not a requester");
           return hashOutput;
       }
       
       if(isTech && userId != null) {
           // Boolean.TRUE.equals treats an absent key as false, which is what happens when the id
           // came from the userid parameter.
           boolean hasMultipleRows = Boolean.TRUE.equals(userMap.get("hasMultipleRows"));
           if(hasMultipleRows) {
                    hashOutput.put("OPERATIONSTATUS", "Failure");         
                    hashOutput.put("MESSAGE", "Unable to delete technician as multiple rows found in db");
                    return hashOutput;   
           }
           // Only admins, and site admins when sites are enabled, go through the self-delete and
           // site checks below; other callers continue directly to deletion.
           if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && ServiceDeskUtil.getInstance().isSiteEnabled())){
               	// Stops an admin from deleting the account they are logged in as.
               	if(userId.equals(ServiceDeskUtil.getInstance().getUserId())){
               	hashOutput.put("OPERATIONSTATUS", "Failure");         
               	hashOutput.put("MESSAGE", "User doesn't have the permission to delete his own account ");
               	return hashOutput;
               	}
               	boolean isUserPermitted = false;
               	// A site admin is permitted when any site returned for the current user also
               	// appears among the target technician's sites. For example, current sites {2,5}
               	// and target sites {5,9} permit the delete. An error while reading sites leaves
               	// the flag false, so the request is refused.
               	if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
                	Map<Long, String> userSites = getAssociatedSites(userId);
               		try{
                    	DataObject userSitesDo = ServiceDeskUtil.getInstance().getSitesForUser(ServiceDeskUtil.getInstance().getUserId(), 7);
                      Iterator<Row> siteIter = userSitesDo.getRows("SDOrganization");
                      while(siteIter.hasNext())
                        {
                           Row siteRow = siteIter.next();
                           Long orgId = (Long) siteRow.get("ORG_ID");
                           if(userSites.containsKey(orgId)){
                           	isUserPermitted = true;
                           }
                           
                        }
               		}
               		catch(Exception ex){
               			ex.printStackTrace();
               		}
               	}
               	else{
               		// Full admins need no site overlap.
               		isUserPermitted = true;
               	}
               	if(!isUserPermitted){
               		hashOutput.put("OPERATIONSTATUS", "Failure");         
               		hashOutput.put("MESSAGE", "User doesn't have the permission to delete technician ");
               		return hashOutput;
               	}
           }
       }
       
       if(!isTech && userId != null) {
               boolean hasMultipleRows = Boolean.TRUE.equals(userMap.get("hasMultipleRows"));
               if(hasMultipleRows) {
                    hashOutput.put("OPERATIONSTATUS", "Failure");         
                    hashOutput.put("MESSAGE", "Unable to delete requester as multiple rows found in db");
                    return hashOutput;   
               }
               // A requester may be deleted when their site id is -1 or when the site tech
               // accessibility check passes for that site. The null test comes first so the Long
               // is never unboxed when it is null.
               Long reqSiteID = ServiceDeskUtil.getInstance().getRequesterSite(userId);
               if(!((reqSiteID != null && reqSiteID == -1) || TechSiteMappingUtil.getInstance().siteTechAccessibility(reqSiteID))){
               	 hashOutput.put("OPERATIONSTATUS", "Failure");         
                    hashOutput.put("MESSAGE", "User doesn't have the permission to delete requester ");
                    return hashOutput;
               }
       }
       if(userId != null) {
           
           LOGGER.log(Level.INFO,"**********Going to delete the user : "+userId);
              try {
                // Re-checks the role only to pick the log and message texts; both branches delete
                // through the same V3 API call.
                if(isTechnician(userId)) {
                            LOGGER.log(Level.INFO,"Going to delete Technician");
                            Long currentUserID = null;
                            try {
                                currentUserID = HdServiceDeskUtil.getInstance().getUserId();
                            }catch(Exception e) {
                                LOGGER.log(Level.SEVERE,"Exception in getting currentUserID : "+e.getMessage());
                                e.printStackTrace();
                            }
                          try {
                              // Any exception from the API call becomes a Failure result instead
                              // of propagating to the caller.
                              deleteUserUsingV3API(userId);  
                              hashOutput.put("OPERATIONSTATUS", "Success");         
                              hashOutput.put("MESSAGE", "Technician  deleted successfully");
                              return hashOutput;
                        }
                        catch(Exception e) {
                            LOGGER.log(Level.SEVERE,"Exception occured during deleteTechnician : "+e.getMessage());
                            hashOutput.put("OPERATIONSTATUS", "Failure");         
                            hashOutput.put("MESSAGE", "Technician  cannot be deleted");
                            e.printStackTrace();
                            return hashOutput;
                        }
                }
                                
                else {
                        Long reqSiteID = ServiceDeskUtil.getInstance().getRequesterSite(userId);
                        // A second access gate for requesters. The delete proceeds when request
                        // access is unrestricted or the technician can reach the requester's site;
                        // otherwise the failure below is returned.
                        if(!(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) ||  (TechSiteMappingUtil.getInstance().siteTechAccessibility(reqSiteID))){
                            LOGGER.log(Level.INFO,"Going to delete Requester");
                            
                            String userType = "SDUser";
                            try{
                              deleteUserUsingV3API(userId);
                              hashOutput.put("OPERATIONSTATUS", "Success");         
                              hashOutput.put("MESSAGE", "Requester deleted successfully");
                              return hashOutput;
                          }
                          catch(Exception e){
                              LOGGER.log(Level.SEVERE,"Exception : "+e.getMessage());
                              hashOutput.put("OPERATIONSTATUS", "Failure");         
                              hashOutput.put("MESSAGE", "Requester cannot be deleted");
                              e.printStackTrace();
                              return hashOutput;
                          }
                    }
                    else{
                        hashOutput.put("OPERATIONSTATUS", "Failure");         
                        hashOutput.put("MESSAGE", "User doesn't have the permission to add requester to the Site ");
                        return hashOutput;
                    }
                }
              }
              catch(Exception e) {
                  LOGGER.log(Level.SEVERE,"Exception in checking isTechnician() : "+e.getMessage());
                  e.printStackTrace();
                  return hashOutput;
              }
       }//end of if(userId != null)
       else {
           hashOutput.put("OPERATIONSTATUS", "Failure");         
           hashOutput.put("MESSAGE","No user found with the specified details");
           LOGGER.log(Level.INFO,"No user found with the specified details");
       }
       return hashOutput;
   }
   
   /**
    * Sends a single-element id array to the user entity's DELETE operation and logs the result
    * JSON. Failures surface as exceptions, which handleDeleteUser turns into a Failure result.
    */
   public void deleteUserUsingV3API(Long userId) throws Exception{

       APIRequest apiRequest = null;
       Long[] userArray = {userId};
       JSONObject status = new JSONObject();
       
       // The returned request's er field carries the outcome, and the DELETE status JSON is read
       // from it.
       apiRequest = SDPAPIUtil.invokeAPICall("user", userArray, EntityOperation.DELETE);
       status = apiRequest.er.getResultJSON(EntityOperation.DELETE);

       LOGGER.log(Level.INFO,"deleteUserUsingV3API   status {0}", status);
   }
   
   
   
   /**
    * Changes a password using loginName, oldPassword and newPassword from the request. All three
    * must be non-null and non-empty, and the login administrator is always refused. A
    * PasswordException's own message becomes the MESSAGE, while other exceptions get a prefixed
    * message. The method never throws; every path returns the map.
    */
   public LinkedHashMap handlePasswordChange(HttpServletRequest request){
       
       LinkedHashMap hashOutput = new LinkedHashMap<>();
        String loginName = request.getParameter("loginName");
        String oldPwd = request.getParameter("oldPassword");
        String newPwd = request.getParameter("newPassword");
        try{
            if(loginName != null && !(loginName.equals("")) && oldPwd != null && !(oldPwd.equals("")) && newPwd != null && !(newPwd.equals(""))) {
                
                if(loginName.equals("administrator")){
                    
                    hashOutput.put("OPERATIONSTATUS", "Failure");         
                    hashOutput.put("MESSAGE","Administrator user Password cannot be changed");
                    
                }
                else{
                    
                    // The fixed service name scopes the account, and the old password is passed
                    // along with the new one.
                    AuthUtil.changePassword(loginName, "AdventNetServiceDesk", oldPwd,newPwd);
                    hashOutput.put("OPERATIONSTATUS", "Success");         
                    hashOutput.put("MESSAGE","Password changed successfully for " +loginName);
                    
                }
            }
            else{
                hashOutput.put("OPERATIONSTATUS", "Failure");         
                hashOutput.put("MESSAGE","Login Name or old Password or New Password is null");
            }
        }
        catch(PasswordException pe){
            hashOutput.put("OPERATIONSTATUS", "Failure");         
            hashOutput.put("MESSAGE",pe.getMessage());
            pe.printStackTrace();
        }
        catch(Exception e){
            hashOutput.put("OPERATIONSTATUS", "Failure");         
            hashOutput.put("MESSAGE","Exception occured while changing the password."+e.getMessage());
            LOGGER.log(Level.SEVERE,"Exception changing the password :",e.getMessage());
            e.printStackTrace();
        }
       
       
       
       return hashOutput;
   }
   /**
    * Same flow as handlePasswordChange, but sets the new password without an old one. Only
    * loginName and newPassword are required, and the administrator login is still refused.
    */
   public LinkedHashMap chngPwdForUser(HttpServletRequest request){
       
       LinkedHashMap hashOutput = new LinkedHashMap<>();
        String loginName = request.getParameter("loginName");
        String newPwd = request.getParameter("newPassword");
        try{
            if(loginName != null && !(loginName.equals("")) && newPwd != null && !(newPwd.equals(""))) {
                
                if(loginName.equals("administrator")){
                    
                    hashOutput.put("OPERATIONSTATUS", "Failure");         
                    hashOutput.put("MESSAGE","Administrator user Password cannot be changed");
                    
                }
                else{
                    
                    AuthUtil.changePassword(loginName, "AdventNetServiceDesk", newPwd);
                    hashOutput.put("OPERATIONSTATUS", "Success");         
                    hashOutput.put("MESSAGE","Password changed successfully for " +loginName);
                    
                }
            }
            else{
                hashOutput.put("OPERATIONSTATUS", "Failure");         
                hashOutput.put("MESSAGE","Login Name or New Password is null");
            }
        }
        catch(PasswordException pe){
            hashOutput.put("OPERATIONSTATUS", "Failure");         
            hashOutput.put("MESSAGE",pe.getMessage());
            pe.printStackTrace();
        }
        catch(Exception e){
            hashOutput.put("OPERATIONSTATUS", "Failure");         
            hashOutput.put("MESSAGE","Exception occured while changing the password."+e.getMessage());
            LOGGER.log(Level.SEVERE,"Exception changing the password :",e.getMessage());
            e.printStackTrace();
        }
       
       
       
       return hashOutput;
   }
   
   /**
    * Overload for callers that already hold the values. It makes no empty or administrator checks,
    * and it logs then rethrows any exception so the caller decides the outcome.
    */
   public void chngPwdForUser(String loginName,String newPwd) throws Exception{
       
       try{
           AuthUtil.changePassword(loginName, "AdventNetServiceDesk", newPwd); 
                    
       }
       catch(Exception e){
           LOGGER.log(Level.SEVERE,"Exception while resetting password : "+e.getMessage());
           e.printStackTrace();
           throw e;
       }
   }
    
   /**
    * True when the id is a key in the full technician table from ServiceDeskUtil. The table is
    * fetched again on every call.
    */
   public boolean isTechnician(Long userId) throws Exception {
           boolean isTech = false;
           Hashtable techHash = ServiceDeskUtil.getInstance().getAllTechnician();
           if(techHash.containsKey(userId)) {
                isTech = true;
           }
           return isTech;
   }
    
    /**
     * Finds AaaUser ids whose first name equals name and whose contact email equals emailId,
     * joining through AaaUserContactInfo to AaaContactInfo. Returns the id as a string when
     * exactly one row matches, "Multiple-rows" for more than one and "no-row" for none.
     * getRequesterID relies on these exact strings.
     */
    public String getUserId(String name,String emailId) {
        LOGGER.log(Level.INFO,"**********Going to get userIds***********");
        SelectQuery query  = new SelectQueryImpl(new Table("AaaUser"));
        Criteria c1 = new Criteria(new Column("AaaUser", "FIRST_NAME"),name, 0);
        Criteria c2 = new Criteria(new Column("AaaContactInfo", "EMAILID"),emailId, 0);
        Criteria c = c1.and(c2);
        String[] userIdCol = {"USER_ID"};
        query.addJoin(new Join("AaaUser","AaaUserContactInfo",userIdCol,userIdCol,1));
        String[] conInfoIdCol = {"CONTACTINFO_ID"};
        query.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",conInfoIdCol,conInfoIdCol,1));
        query.setCriteria(c);
        query.addSelectColumn(new Column("AaaUser","USER_ID"));
        DataObject userDO = null;
        Iterator it = null;
        try {
            userDO = DataAccessUtil.getInstance().get(query);
            it = userDO.get("AaaUser","USER_ID");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO,"**************The userIds are **************");
        // The loop keeps only the last id seen, which is enough because an id is returned only
        // when the count is one.
        int count = 0;
        Long userId = null;
        while(it.hasNext()) {
            userId = (Long)it.next();
            count++;
        }
        LOGGER.log(Level.INFO,"The count is : "+count);
        if(count == 1) {
            return userId.toString();
        }
        else if(count > 1) {
            LOGGER.log(Level.INFO,"***************Multiple rows retrieved****************");
            return "Multiple-rows";
        }
        else {
            LOGGER.log(Level.INFO,"**************No rows foud*****************");
            return "no-row";
        }
    }
    
    
    /**
     * Resolves a user id from the map's name, email, loginName and domainName, writing
     * hasMultipleRows and sometimes USER_ID back into the map for the caller. The login name is
     * tried first, and name or email only when that yields nothing. Exceptions are printed and
     * leave the result null.
     */
    public Long getRequesterID(HashMap userMap) {
        String name = (String)userMap.get("name");
        String email = (String)userMap.get("email");
        String loginName = (String)userMap.get("loginName");
        String domainName = (String)userMap.get("domainName");
        // An empty domain is treated the same as no domain for the login lookup.
        if(domainName == null || domainName.equals("")) {
            domainName = null;
        }
        Long userID = null;
        try {  
                if(loginName != null) {   
                    userID = UserAdminUtil.getInstance().getUserIdForUserDomainNames(loginName,domainName);
                    // Set to false on the login path even when no id was found; the fallback below
                    // overwrites it.
                    userMap.put("hasMultipleRows",false);
                    LOGGER.log(Level.INFO,"userid for login is  : {0}",userID);
                }
                // && binds tighter than ||, so this reads as: no id yet, and either a non-empty
                // name or a non-empty email.
                if(userID == null && (name != null && !(name.equals("")) || email != null && !(email.equals("")))) {
                    String userIdStr = getUserId(name,email);
                    // Only an all-digit result counts as an id, so "Multiple-rows" and "no-row"
                    // become null. For example, "1204" is stored and then parsed to 1204.
                    userMap.put("USER_ID", userIdStr.matches("[0-9]+") ? userIdStr : null);
                    userMap.put("hasMultipleRows", "Multiple-rows".equals(userIdStr));
                    if(userMap.get("USER_ID") != null) {
                      userID = Long.parseLong((String)userMap.get("USER_ID"));
                    }
                }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        LOGGER.log(Level.INFO,"Inside getRequesterID and userID at the end is {0}",userID);
                
        return userID;
    }
    
    /**
     * Returns the QUEUEID of the QueueDefinition row matching groupName and the site id resolved
     * from site, or null on any error. A null site leaves siteID null in the second criterion. A
     * non-numeric site throws NumberFormatException inside the try and yields null.
     */
    public Object  getQueueID(String site, String groupName) {
        
        
        try {
            Criteria c1 = new Criteria(new Column("QueueDefinition", "QUEUENAME"), groupName, 2, false);
            Long siteID = null;
            if(site != null) {
                siteID = AdminOperationalUtil.getInstance().getReferedSiteID(new Long(site),4);
            }
            Criteria c2 = new Criteria(new Column("QueueDefinition", "SITEID"),siteID, 0);
            c1 = c1.and(c2);
            Object serviceDeskId = DBUtilities.getInstance().getResultObject("QueueDefinition", c1, "QUEUEID");
            return serviceDeskId;
        }
        catch(Exception ex) {
           ex.printStackTrace();
           return null;
        }
        
    }
    /**
     * Returns domainName when it is one of the login domains from AssetUtil, "None" for the
     * literal NULL, and null for a null input, an unknown domain or a failed lookup. The match is
     * exact and case-sensitive.
     */
    public String isValidDomain(String domainName) {
        if(domainName == null) {
            return null;
        }
        if(domainName != null && domainName.equals(STRING_NULL)) {
            return "None";
        }
        boolean isValid = false;
        try {
           TreeMap tm = AssetUtil.getInstance().getAllDomainForLogin();
           Set set = tm.keySet();
           // Scans every key without stopping early; a single match is enough to keep the name.
           for(Iterator iterator = set.iterator(); iterator.hasNext();) {
            String domain = (String)iterator.next();
            if(domain.equals(domainName)) {
                   isValid = true;
            }
           }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        if(!isValid) {
            domainName = null;
        }
        return domainName;
    }
    
    /**
     * When request access is restricted, delegates to the site tech accessibility check for the
     * given site and the current user; otherwise every technician is permitted. In the restricted
     * case siteID must parse as a Long, or Long.valueOf throws to the caller.
     */
    public boolean isPermittedTechnician(String siteID)throws Exception{
        boolean isValid = false;
        if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
            return  TechSiteMappingUtil.getInstance().siteTechAccessibility(Long.valueOf(siteID),ServiceDeskUtil.getInstance().getUserId(),"SDP_REQUEST");
        }
        else{
            isValid = true;
        }
        return isValid;
    }
    
    /**
     * Returns a map with the user's email and, only when the caller is a technician and a
     * PortalUsers row exists for userId, that row's COSTPERHOUR under cost. Email is added even
     * when no PortalUsers row exists.
     */
    public Map getCostAndEmail(Long userId)throws Exception{
        Map userMap = new HashMap();
        DataObject editUserDO = DataAccessUtil.getInstance().get("PortalUsers",new Criteria(Column.getColumn("PortalUsers","USERID"),userId,  0));
        if(!editUserDO.isEmpty()) {
            LOGGER.log(Level.INFO,"In getCostAndEmail and userType is {0}",ServiceDeskUtil.getInstance().getUserType());
            if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") &&  editUserDO.containsTable("PortalUsers")) {
                Row sdUserRow = editUserDO.getFirstRow("PortalUsers");
                if(sdUserRow.get("COSTPERHOUR") != null) {
                    userMap.put("cost", sdUserRow.get("COSTPERHOUR"));
                }
            }
        }
        userMap.put("email", ServiceDeskUtil.getInstance().getUserEMailID(userId));
        return userMap;
    }
    
    /**
     * Maps each site's ORG_ID to its NAME for the sites returned for userID; a null userID means
     * the current user. Rows that come back null are skipped.
     */
    public Map getAssociatedSites(Long userID) throws Exception
   {
    	HashMap associatedMap = new HashMap();
     	if(userID==null){
         	userID=ServiceDeskUtil.getInstance().getUserId();
     	}
      DataObject daob = ServiceDeskUtil.getInstance().getSitesForUser(userID, 7);
      Iterator siteIter = daob.getRows("SDOrganization");
      while(siteIter.hasNext()) 
      {
    
         Row siteRow = (Row)siteIter.next();
         if(siteRow != null) {
           associatedMap.put((Long)siteRow.get("ORG_ID"),siteRow.get("NAME"));
         }
      }
     // The role test concerns the logged-in user, not userID, so whether the key 0 entry appears
     // depends on who is asking.
     if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
         associatedMap.put(new Long("0"),"Not associated to any site");
     }
     return associatedMap;
   }
    
    /**
     * True only when userId is non-empty, parses as a long and resolves to a user name; parse or
     * lookup errors are printed and give false.
     */
    public boolean isValidUser(String userId) {
        boolean isValid = false;
        if(userId == null || userId.equals("")) {
            return false;
        }
       try {
           if(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(userId))) != null) {
               isValid = true;
           }
       }
       catch(Exception ex) {
            ex.printStackTrace();
            
       }
        return isValid;
    }
    
    /**
     * Builds a JSON object of custom field values keyed by each field's api_name, taking values
     * from request parameters named after the field's display_name. Field definitions come from a
     * GET on the custom_field entity. Numeric fields become Long, Date/Time values become epoch
     * milliseconds and are dropped if parsing fails, and all other types stay strings.
     */
    public JSONObject replaceValueForUDFValues(HttpServletRequest request,String templateName)throws Exception{

        Map<String, String[]> map = request.getParameterMap();
        Map<String, String> newMap = new HashMap<String, String>();
        Enumeration<String> parameterNames = request.getParameterNames();

        // For a parameter with several values the last one wins, because each put overwrites the
        // previous value; color=red&color=blue leaves blue.
        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement();
            String[] paramValues = request.getParameterValues(paramName);
            for (int i = 0; i < paramValues.length; i++) {
                String paramValue = paramValues[i];
                newMap.put(paramName, paramValue);
            }
        }
        
        String urlPath = STRING_EMPTY;
        NavigationInfo navInfo=SDPAPIUtil.getNavigationInfo(urlPath);
        APIRequest apiCFGetResponse = SDPAPIUtil.invokeAPICall("custom_field", null, EntityOperation.GET, null, navInfo, false, null);
        JSONArray apiCFResultJSONArray = apiCFGetResponse.er.getResultJSON(EntityOperation.GET).getJSONArray("fields");
        
        JSONObject userUDFJSON = new JSONObject();
        for (int i = 0; i < apiCFResultJSONArray.length(); i++)
        {
            JSONObject customField = apiCFResultJSONArray.getJSONObject(i);
            String api_name = (String) customField.get("api_name");
            String display_name = (String) customField.get("display_name");
            String field_type = (String) customField.get("field_type");
            Object value = null;
            if (newMap.containsKey(display_name))
            {
                value = newMap.get(display_name);          
                // A non-numeric value makes new Long throw, and that exception propagates out of
                // the method.
                if ("Numeric".equals(field_type))
                {
                    userUDFJSON.put(api_name, new Long(newMap.get(display_name)));
                }
                else if ("Date/Time".equals(field_type))
                {
                    Long dateValue = null;
                    try{
                        // A SimpleDateFormat built without a pattern uses the default locale's
                        // short date-time style, so the value must match that style or it is
                        // skipped.
                        dateValue = new SimpleDateFormat().parse(String.valueOf(value)).getTime();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    if(dateValue!=null)
                    {
                        JSONObject dateObj = new JSONObject();
                        dateObj.put("value", dateValue);
                        userUDFJSON.put(api_name, dateValue);
                    }
                } else
                {
                    userUDFJSON.put(api_name, (String) value);
                }
                // Removing the consumed parameter means a later field with the same display name
                // finds no value.
                newMap.remove(display_name);
            }
        }
        return userUDFJSON;           

    }
    
}
