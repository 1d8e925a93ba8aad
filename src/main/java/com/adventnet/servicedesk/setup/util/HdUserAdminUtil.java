/*
 * Creates and updates help desk users (requesters and technicians) as persistence DataObjects and
 * keeps their linked records in step: login and account rows, roles, manager role, approver
 * entries, sites, groups, queues and default project roles. addUserDetails and saveUserDetails are
 * the two entry points; each builds or loads the user DataObject, adds or changes rows, and
 * persists them inside a user transaction that is rolled back and rethrown on failure. Helper
 * methods such as setupUserAccount, setManagerRole and setUserDefaultProjectRole only add rows to
 * the DataObject they are given, so the caller's later add or update stores them. The rest are
 * read helpers, mostly for the API layer, that look up queues, project roles, requester and
 * department JSON, and validate technician or requester ids. Instances come from getInstance,
 * which prefers a configured subclass and caches one shared object.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HdUserAdminUtil extends UserAdminUtil{
    /**
     * Also passed to logger.entering and logger.exiting by getAllRolesForUser.
     */
    private static Logger logger = Logger.getLogger(HdUserAdminUtil.class.getName());
    
    /**
     * Shared instance, created lazily by getInstance and kept for every later call.
     */
    private static HdUserAdminUtil util = null;
    
    /**
     * Manager role codes stored in UserManager.MANAGERROLE by setManagerRole; the own-request
     * value, like null, means no UserManager row is kept.
     */
    public static final Integer MANAGERROLE_OWN_REQUEST=0;  
    public static final Integer MANAGERROLE_DEPT_REQUEST=1;
    public static final Integer MANAGERROLE_SITE_REQUEST=2;  
    public static final Integer MANAGERROLE_ALL_REQUEST=4; 
    /**
     * Separator that getGroupName puts between a queue name and a site name.
     */
    protected static final String COMMA=", ";  
    
    /**
     * Asks ServiceDeskUtil for the class configured under USERADMIN_UTIL. If that lookup throws or
     * returns null, a plain HdUserAdminUtil is used. After the first call the cached instance is
     * returned without another lookup.
     */
    public static HdUserAdminUtil getInstance() {
        if(util == null) {
            try {
                util = (HdUserAdminUtil) ServiceDeskUtil.getUtilClassInstance("USERADMIN_UTIL", null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if(util == null) {
                util = new HdUserAdminUtil();
            }
        }
        return util;
    }
    
    /**
     * Uses "-" as the login domain and a normal (non import/export) add.
     */
    public DataObject addUserDetails(RequesterDefForm form, String userType) throws Exception
    {
        return addUserDetails(form, userType, "-");
    }
    
    public DataObject addUserDetails(RequesterDefForm form, String userType, String strDomainName) throws Exception
    {
        return addUserDetails(form, userType, strDomainName, false);
    }
    
    public DataObject addUserDetails(RequesterDefForm form, String userType, String strDomainName, boolean isExportImport) throws Exception
    {
    	// Builds the AaaUser and PortalUsers rows from the name and email. Adds technician and
    	// login rows when they apply, then persists everything in one add. For SDCrew and
    	// Technician users it also stores roles and the technician key before the commit.
    	String fullName       = form.getFullName();
    	
        // Normalizes the CI type id by parsing it and writing it back: "007" becomes "7". A
        // non-numeric value throws NumberFormatException before any row is built.
        Long userCITypeId = form.getCiTypeId() == null ? null : Long.valueOf(form.getCiTypeId());
        
        form.setCiTypeId(java.util.Objects.toString(userCITypeId, null));
        
        DataObject addUserDO=UserAPIUtil.getInstance().constructUserDO(fullName, form.getEmail());
       
        // A technician gets a PortalTechnicians row that reuses the ids already held by the
        // PortalUsers and AaaUser rows in the same DataObject, so all three are added together.
        if(form instanceof TechnicianDefForm)
        {
        	Row techRow = new Row("PortalTechnicians");
        	techRow.set("ID", addUserDO.getFirstValue("PortalUsers", "ID"));
        	techRow.set("USERID", addUserDO.getFirstValue("AaaUser", "USER_ID"));
        	addUserDO.addRow(techRow);
        }
        // checkProvideLogin is true for every type except SDCrew, where the form's provide-login
        // flag decides.
        if(checkProvideLogin(form, userType))
        {
        	setupUserAccount(userType, form, addUserDO, new StringBuffer(), strDomainName, isExportImport);
        }
        
        try
        {
            // The transaction is begun here only if none is active, and it is committed only when
            // this method began it; a caller's own transaction is left for that caller to commit.
            boolean isTransactionStarted = false;
            // 0 is the active transaction status
            if( ResourcesUtil.getInstance().getUserTransaction().getStatus() != 0 )
            {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                isTransactionStarted = true;
            }
            addUserDO = ResourcesUtil.getInstance().add(addUserDO);
            // Roles and the technician key need the persisted DataObject, so they come after the
            // add. The key is set only when setupUserAccount added an AaaLogin row, which requires
            // a non-blank user name.
            if ("SDCrew".equals(userType) || "Technician".equals(userType)){
                addUserDO = UserAdminUtil.getInstance().addUserRoleDetails(form, userType, addUserDO);
                if (addUserDO.containsTable("AaaLogin")){
                    UserAdminUtil.getInstance().setTechnicianKeyInfo(form, (Long) addUserDO.getFirstValue("AaaLogin","LOGIN_ID"));
                }
            }
			if(isTransactionStarted)
			{
                ResourcesUtil.getInstance().getUserTransaction().commit();
			}
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // Any failure, including one inside a caller's transaction, is rolled back and
            // rethrown so the caller sees the original exception.
            HdServiceDeskUtil.rollback("Exception occurs while adding user details");
            throw ex;
        }
        return addUserDO;
    }
    /**
     * Copies only the non-null arguments onto the form, so null keeps the form's current value.
     * Password and domain are written only together with a login name, and then even when they are
     * null. Any exception is logged at INFO and not rethrown.
     */
    public void setRequesterDefForm(RequesterDefForm form, String fullName, String email, String loginName, String password, String domain) throws Exception //loginName here is used to mean user Name.
    {
        try
        {
            if(fullName != null)
                form.setFullName(fullName);
            if(email != null)
                form.setEmail(email);
            
            if(loginName != null)
            {
                form.setUserName(loginName);    
                form.setUserPwd(password);
                form.setUserDomain(domain);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Error: {0}", e);
        }
    }
    public void checkLoginAndAddTechKey(String userType, RequesterDefForm form, DataObject addUserDO) throws Exception {
        // Only SDCrew users with a technician form get a key. userType must not be null, since
        // equals is called on it.
        if (userType.equals("SDCrew") && form instanceof TechnicianDefForm){
            // The login id is looked up from the user id, so this works on a user that has already
            // been saved; a user without a login gets no key.
            Long loginID = TechnicianKeyUtil.getInstance().getLoginID((Long) addUserDO.getFirstValue("AaaUser","USER_ID"));
            if (loginID != null)
                setTechnicianKeyInfo(form, loginID);
        }
    }
    /**
     * Keeps the purchase order approver entry in step with the form's checkbox; getCanApprovePO
     * must not be null, as it is unboxed.
     */
    public void checkPOApprover(RequesterDefForm form, DataObject userDO, String mode) throws Exception
    {        		
		Boolean isPOApprover = form.getCanApprovePO();
		Row aaaRow = userDO.getRow("AaaUser");
		Long userID = (Long) aaaRow.get("USER_ID");	
		if (isPOApprover)
		{
			String limitType = form.getApproveLimit();
			// -1 is stored as the limit for every limit type other than LIMITED; with LIMITED the
			// form's value is parsed as a double.
			Double limitCost = new Double(-1);
			if("LIMITED".equals(limitType))
			{
				limitCost = new Double(form.getApproveLimitValue());
			}
			// Adds an approver entry for a new approver and updates the existing entry otherwise,
			// so a user never gets two.
			if(!(POUtil.isPOApprover(userID)))
			{						
				POUtil.addApproverDetails(userID, limitCost, new Long(0), true, "test");	
			}
			else
			{				
				POUtil.updateApproverDetails(userID, limitCost, new Long(0), true, "test");
			}
		}
		else if ("update".equalsIgnoreCase(mode))
		{
			String[] userIDs = {userID.toString()};
			POUtil.deleteApproverDetails(userIDs);
		}
    }
	
	/**
	 * Changes only the UserManager row inside userDO; the caller must persist userDO for the
	 * change to take effect.
	 */
	public void setManagerRole(RequesterDefForm form, DataObject userDO, String mode) throws Exception
	{
		Row umRow = null;
		Row aaaUserRow = userDO.getRow("AaaUser");
		Integer managerRole = form.getManagerRole();
		boolean addMode = false;
		boolean updateMode = false;
		// In add mode a fresh row is always used. In update mode the existing row is edited, or a
		// new row is added if the user has none. Mode must be add or update whenever a role other
		// than own-request is given, because only these modes create umRow.
		if("add".equalsIgnoreCase(mode))
		{
			umRow = new Row("UserManager");
			addMode = true;
		}
		else if ("update".equalsIgnoreCase(mode))
		{
			if(userDO.containsTable("UserManager"))
			{
				umRow = userDO.getRow("UserManager");
				updateMode = true;
			}
			else
			{
				umRow = new Row("UserManager");
				addMode = true;
			}
		}
		// Null and own-request both mean no UserManager row. An existing row is deleted only for
		// an explicit own-request in update mode; a null role leaves the row untouched.
		if(managerRole==null || managerRole==MANAGERROLE_OWN_REQUEST)
		{
			if(managerRole!=null && userDO.containsTable("UserManager") && updateMode)
			{
				userDO.deleteRow(umRow);
				logger.log(Level.FINE, "deleting the row from UserManager");			
			}
		}
		else
		{
			// Any other role, for example department-request (1), writes USERID and the code into
			// the row.
			umRow.set("USERID", aaaUserRow.get("USER_ID"));
			umRow.set("MANAGERROLE", managerRole);
			if(addMode)
			{
				userDO.addRow(umRow);
			}
			else if(updateMode)
			{
				userDO.updateRow(umRow);
			}
		}		
	}

    /**
     * Returns true for requesters and technician types other than SDCrew. For SDCrew the form must
     * be a TechnicianDefForm (the cast fails otherwise) and its provide-login value must equal
     * "on", ignoring case.
     */
    protected Boolean checkProvideLogin(RequesterDefForm form, String userType) throws Exception
    {
        String provideLogin=null,isAdmin=null;

        if("SDCrew".equals(userType))
        {
            TechnicianDefForm  tForm=(TechnicianDefForm)form;
            provideLogin = tForm.getProvideLogin();
            isAdmin		 = tForm.getIsAdmin();
            return (provideLogin!=null && "on".equalsIgnoreCase(provideLogin)) ? true : false;
        }

        return true;
    }

    /**
     * Appends login rows to userDO without saving them; addUserDetails persists them with the
     * user.
     */
    protected void setupUserAccount(String userType, RequesterDefForm form, DataObject userDO, StringBuffer operationBuf, String strDomainName, boolean isExportImport) throws Exception
    {
        String userName       = form.getUserName();

        // A null or blank user name means the user gets no login, so no AaaLogin or AaaAccount row
        // is created.
        if(userName==null || userName.trim().equals(""))
        {
            return;
        }

        String password       = form.getUserPwd();

        // The user name is also recorded in the caller's operation text, for example " UserName:
        // jdoe".
        operationBuf.append(" UserName: ").append(userName);

        Row                   aaaUserRow = userDO.getRow("AaaUser");
        Row loginRow = new Row("AaaLogin");
        // Links the login to the user through the USER_ID held by the AaaUser row in the same
        // DataObject.
        loginRow.set("USER_ID", aaaUserRow.get("USER_ID"));
        loginRow.set("NAME", userName);
        loginRow.set("DOMAINNAME", strDomainName);
        loginRow.set("PASSWORD", password);
        userDO.addRow(loginRow);
        Row accountRow = new Row("AaaAccount");
        // The account takes the login's LOGIN_ID from the row just added, and its creation time is
        // the current time in milliseconds.
        accountRow.set("LOGIN_ID", loginRow.get("LOGIN_ID"));
        accountRow.set("CREATEDTIME", System.currentTimeMillis());
        userDO.addRow(accountRow);
        // A requester's account holds ViewRequests (his own requests); a technician's roles are the form's (addUserRoleDetails).
        if(!(form instanceof TechnicianDefForm))
        {
            Row roleRow = new Row("SDAuthorizedRole");
            roleRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
            // The ViewRequests role id is read from AaaRole by name at the moment the row is
            // built.
            roleRow.set("ROLE_ID", DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewRequests", QueryConstants.EQUAL)).getFirstValue("AaaRole", "ROLE_ID"));
            userDO.addRow(roleRow);
        }
    }
    

    /**
     * Returns a map from ROLE_ID to role NAME for every SDAuthorizedRole row of the account, found
     * by joining AaaRole to SDAuthorizedRole on ROLE_ID. An account without roles gives an empty
     * map.
     */
    protected Hashtable getAllRolesForUser(Long acctID) throws Exception{
        String methodName = "getAllRolesForUser";
        logger.entering("AssociateRoleAction", methodName, acctID);
        
        Hashtable roles = new Hashtable();
        
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));

        Join join = new Join("AaaRole", "SDAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1);
        sq.addJoin(join);

        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole","ACCOUNT_ID"), acctID, QueryConstants.EQUAL);

        sq.setCriteria(crit);

        sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));

        DataObject userRoles = DataAccessUtil.getInstance().get(sq);

        Iterator it = userRoles.getRows("AaaRole");
        while(it.hasNext()){
            Row row = (Row)it.next();
            roles.put(row.get("ROLE_ID"), row.get("NAME"));
        }
        logger.exiting("AssociateRoleAction", methodName, roles);
        return roles;
    }
    
    private void associateRoles(Long accountID, TechnicianDefForm f)
    throws Exception {
        // A null array leaves the account's roles unchanged. An empty array removes them all,
        // because the delete below still runs.
        String[] assignedRoles = f.getAssignedRoles();
        
        if(assignedRoles == null)
        {
            return;
        }
        
        String[] availRoles = f.getAvailableRoles();

        Hashtable userRoles = getAllRolesForUser(accountID); //to get existing roles associated with this user
        // Existing roles are deleted before the new set is added, so the result is exactly the
        // assigned list.
        if(!userRoles.isEmpty())
        {
            Criteria sdcrt = new Criteria(new Column("SDAuthorizedRole", "ACCOUNT_ID"), (Object) accountID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(sdcrt);
        }
        Row sd_AuthRole = null;
        DataObject associateRole = ResourcesUtil.getInstance().constructDataObject();
        for (int i = 0; i < assignedRoles.length; i++) {
            // Blank entries and the text "null" are skipped. Any other entry must be a numeric
            // role id, or new Long throws after the old roles have already been deleted.
            if(!assignedRoles[i].equals("") && !assignedRoles[i].equals("null"))
            {
                sd_AuthRole = new Row("SDAuthorizedRole");
                sd_AuthRole.set("ACCOUNT_ID", accountID);
                sd_AuthRole.set("ROLE_ID", new Long(assignedRoles[i]));
                associateRole.addRow(sd_AuthRole);
            }
        }
        
        ResourcesUtil.getInstance().add(associateRole);
        
    }    
    
    
    private DataObject setQueueAssociation(String[] associatedQueues,Object userID) throws Exception{
        // Collects the queues of sites whose CONFIGID 4 setting is "refer"; this technician's
        // links to those queues are kept.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        Join j1 = new Join("QueueDefinition","SiteConfigSettings", new String[]{"SITEID"},new String[]{"SITEID"}, 1);
        sql.addJoin(j1);
        Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer",QueryConstants.EQUAL);
        crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 4,QueryConstants.EQUAL));
        sql.setCriteria(crittemp);
        sql.addSelectColumn(Column.getColumn("QueueDefinition","*"));
        DataObject dob1 = DataAccessUtil.getInstance().get(sql);
        ArrayList arrayList = new ArrayList();

        for(Iterator itr = dob1.getRows("QueueDefinition"); itr.hasNext();){
            Row row = (Row)itr.next();
            arrayList.add(row.get("QUEUEID"));
        }
        // Deletes every Queue_Technician row of the technician except links to the queues
        // collected above. When there are none, all of the technician's links are deleted.
        Criteria cri =  new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), (Long)userID, QueryConstants.EQUAL);
        if(!arrayList.isEmpty()){
            cri = cri.and(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), arrayList.toArray(), QueryConstants.NOT_IN));
        }
        ResourcesUtil.getInstance().delete(cri);
        // Each given queue id is parsed and linked. The persisted DataObject is returned, or null
        // when no queue list was passed.
        if(associatedQueues!=null)
        {
            Row queue = null;
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            for(int i=0; i < associatedQueues.length; i++)
            {
                queue = new Row("Queue_Technician");
                queue.set("TECHNICIANID", (Long)userID);
                queue.set("QUEUEID", Long.parseLong(associatedQueues[i]));
                dObj.addRow(queue);
            }
            return ResourcesUtil.getInstance().add(dObj);
        }
        return null;
    }
	/**
	 * Keeps the service request approver entry in step with the form. getCanApproveSR must not be
	 * null, since it is unboxed.
	 */
	public void checkServiceApprover(RequesterDefForm form, DataObject userDO, String mode) throws Exception
    {        		
		Boolean isServiceApprover = form.getCanApproveSR();
		Row aaaRow = userDO.getRow("AaaUser");
		Long user_id = (Long) aaaRow.get("USER_ID");	
		if (isServiceApprover )
		{
			
			// In add mode a failure to add the approver propagates. In other modes it is logged at
			// INFO and ignored, so a save continues.
			if ("add".equalsIgnoreCase(mode)) {
                ServiceTemplateUtil.addApproverDetails(user_id, null, null, true, "test");
            } else {
                try {
                    ServiceTemplateUtil.addApproverDetails(user_id, null, null, true, "test");
                } catch (DataAccessException dae) {
                    logger.log(Level.INFO, "DataAccessException in checkServiceApprover > addApproverDetails. {0}", dae.getMessage());
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception in checkServiceApprover > addApproverDetails. {0}", e.getMessage());
                }
            }
        } else if ("update".equalsIgnoreCase(mode)) {
            // Clearing the box removes the entry only in update mode.
            List<Long> users  = new ArrayList<Long>(1);
            users.add(user_id);
            ServiceTemplateUtil.deleteApproverDetails(users);
        }
    }
	
 /**
  * Uses "-" as the domain and a normal (non import/export) save.
  */
 public DataObject saveUserDetails(RequesterDefForm form, String userType) throws Exception
    {
		return saveUserDetails(form, userType, "-");
    }
    
    public DataObject saveUserDetails(RequesterDefForm form, String userType, String strDomainName) throws Exception
    {
        return saveUserDetails(form, userType, strDomainName, false);
    }
    
    public DataObject saveUserDetails(RequesterDefForm form, String userType, String strDomainName, boolean isExportImport) throws Exception
    {
    	String fullName       = form.getFullName();
    	String userID = form.getUserID();
    	// The form's user id must be numeric, since it is parsed to a Long here.
    	form.setUserID(userID.toString());
        Long userCIId = CMDBUtil.getInstance().getCIIDForUser(new Long(userID));
        
        // Loads the existing user rows with the form's values applied. The project role row is
        // added before the update so it is stored by the same update call.
        DataObject editUserDO = UserAdminUtil.getInstance().getUserDOForUpdate(form);
        if("SDCrew".equals(userType))
        {
        	
        }
        
        setUserDefaultProjectRole(form,editUserDO);
        try
        {
				// Unlike addUserDetails, this always begins its own transaction, so it must not be
				// called while one is already active.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				    	editUserDO = ResourcesUtil.getInstance().update(editUserDO);
				    	
            	Long techId = Long.parseLong(form.getUserID());
            	// Site ids from the cache and from the form are compared as sets of strings, so
            	// order and duplicates do not matter. Cache {3, 5} and form ["5", "3"] are equal
            	// and trigger no site update.
            	Object[] siteListFromCache = TechSiteMappingUtil.getInstance().getAssociatedSites(techId).toArray();
            	
            	Set siteSetFromCache = new HashSet();
            	for(int i=0;i<siteListFromCache.length;i++)
            	{
            		siteSetFromCache.add(siteListFromCache[i].toString());
            		
            	}
            	String[] siteListFromForm = form.getAssociatedSites();
            	
            	Set siteSetFromForm = new HashSet();
                    // A form without sites gives an empty set, which differs from any non-empty
                    // cached set.
                    if(form.getAssociatedSites() != null)
                    {
                      for(int i=0;i<siteListFromForm.length;i++)
            	      {
            		  siteSetFromForm.add(siteListFromForm[i].toString());
            		
            	      }
                    }
            	
            	
            	
            	boolean addDefaultSiteRoles = false;
            	// Site and group changes are made only by the portal owner or when no help desk is
            	// set for the thread.
            	if(MDHSettings.getInstance().isPortalOwner() || MDHThreadLocal.getHelpdesk() == null ){
                        if(!siteSetFromCache.equals(siteSetFromForm)) {
                            UserAdminUtil.getInstance().updateUserSiteDetails(form, editUserDO);
                        }else if(siteSetFromForm.contains("null")){
                            // Unchanged sites that include the "null" entry ask the role update
                            // below to add the default site roles.
                            addDefaultSiteRoles = true;
                        }
		    	UserAdminUtil.getInstance().updateUserGroupDetails(form, editUserDO); 
            	}
		    	
				// Roles and the technician key are updated only for SDCrew users with a login row,
				// inside the same transaction as the user update.
				if("SDCrew".equals(userType) && editUserDO.containsTable("AaaLogin"))
		        {
				    	UserAdminUtil.getInstance().updateUserRoleDetails(form, userType, editUserDO, addDefaultSiteRoles);		
						UserAdminUtil.getInstance().setTechnicianKeyInfo(form, (Long) editUserDO.getFirstValue("AaaLogin","LOGIN_ID"));
		        }				
				ResourcesUtil.getInstance().getUserTransaction().commit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            HdServiceDeskUtil.rollback("Exception occured while saving user details");
            throw ex;
        }
				
		// Both steps run after the commit, on the DataObject returned by the update.
		setManagerRole(form, editUserDO, "update");
		checkServiceApprover(form, editUserDO, "update");
        return editUserDO;
    }
	
	protected String getGroupName( String groupName, String siteName, Long siteID ) throws Exception
	{
	    // Builds "queue, site", for example "Support" and "Main" give "Support, Main"; siteID does
	    // not change the result.
	    StringBuffer groupNameBuf = new StringBuffer();
            groupNameBuf.append( groupName );
	    groupNameBuf.append( COMMA );
	    groupNameBuf.append( siteName );                           
	                 
                        
	    return groupNameBuf.toString();                       
	}


    /**
     * Returns the ids of the technician's queues that are not deleted. It keeps queues whose
     * site's CONFIGID 4 setting is not "refer", or where the joined SiteConfigSettings.SITEID is
     * null. The result is empty when nothing matches.
     */
    public Object[] getUserQueueIDs(Long technicianID) throws Exception {
        Vector data = new Vector();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        Join joinTable = new Join("QueueDefinition", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1);
        sq.addJoin(joinTable);
        joinTable = new Join("QueueDefinition", "Queue_Technician", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1);
        sq.addJoin(joinTable);
        sq.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
        Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer",QueryConstants.NOT_EQUAL);
        crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 4,QueryConstants.EQUAL));
        Criteria crittemp1 = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), null,QueryConstants.EQUAL);
        // The technician and not-deleted conditions are ANDed with the OR of the two site
        // conditions, so either site case qualifies the queue.
        crit = crit.and(crittemp.or(crittemp1));
        sq.setCriteria(crit);

        DataObject sites = DataAccessUtil.getInstance().get(sq);
        if (sites.containsTable("Queue_Technician")) {
            for (Iterator it = sites.getRows("Queue_Technician"); it.hasNext();) {
                Row row = (Row) it.next();
                data.add(row.get("QUEUEID"));
            }
        }
        return data.toArray();
    }
    
    /**
     * Returns the USER_ID of the AaaUser whose FIRST_NAME is the literal "$DEPT_HEAD$", or null
     * when there is none.
     */
    public Long getDepartmentHeadConfigId() throws Exception
    {
            Object dobObj = SDCacheUtil.getFromCache("DOLLAR_DEPT_HEAD_DOLLAR_DO");
            DataObject dob = null;
            if(dobObj != null)
            {
                dob=(DataObject) dobObj;
            }
            if(dob == null)
            {
                // On a cache miss the lookup DataObject is fetched and cached with an empty list
                // of dependent tables, even when it holds no rows. Later calls then use the cached
                // result instead of querying again.
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
                sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
                sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$",QueryConstants.EQUAL);
                sqi.setCriteria(c);
                dob = DataAccessUtil.getInstance().get(sqi);
                SDCacheUtil.addToCache("DOLLAR_DEPT_HEAD_DOLLAR_DO", dob,new ArrayList());
            }
            if(dob == null)
            {
                return null;
            }
            Row r=null;
            // Only the first matching row is used.
            r=dob.getRow("AaaUser");
            if(r == null)
            {
                return null;
            }
            Long deptHeadId = (Long)r.get("USER_ID");
            return deptHeadId;
    }
    /**
     * Returns false and changes nothing for users imported from AD, or when the thread has no help
     * desk. Otherwise it returns true after queuing the new role row in userDO.
     */
    public Boolean setUserDefaultProjectRole(RequesterDefForm form,DataObject userDO) throws Exception{
		Long roleid = form.getProjectrole();
		if((form.getImportFromAD()==null || !form.getImportFromAD()) && MDHThreadLocal.getHelpdesk() != null )
		{
                    // For a saved user (id neither null, "" nor "-1") the old role rows are
                    // deleted at once, before the caller persists userDO. A new user has none to
                    // delete.
                    if(form.getUserID()!=null && !form.getUserID().equals("-1") && !form.getUserID().equals("")){
                            Criteria crit = new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), form.getUserID(), QueryConstants.EQUAL);
                            ResourcesUtil.getInstance().delete(crit);
                    }
                    Row row = new Row("SDUserProjectRoles");
                    // The new row takes the user id from the AaaUser row in userDO. The form's
                    // role id is copied even when it is null.
                    row.set("USERID",userDO.getValue("AaaUser", "USER_ID", (Criteria) null));
                    row.set("PROJECTROLEID",roleid);
                    userDO.addRow(row);
		}else{
			return false;
		}
		return true;
    	}
    	/**
    	 * Returns null for a null id or when the user has no stored role.
    	 */
    	public Long getUserDefaultProjectRole(Long userid) throws Exception{
    		if(userid== null){
    			return null;
    		}
    		ArrayList userList = new ArrayList();
    		userList.add(userid);
    		HashMap map = getUserDefaultProjectRole(userList);
    		return (Long)map.get(userid);
    	}
    	public String getUserDefaultProjectRoleString(Long userId) throws Exception{
    		Long roleid = getUserDefaultProjectRole(userId);
    		// "-" is shown for a user without a default project role; otherwise the role's name is
    		// looked up.
    		if(roleid == null){
    			return "-";
    		}
    		return ProjectConfigUtil.getInstance().getProjectRoleName(roleid);
    	}
    	
        /**
         * Returns null for a null or empty list. Otherwise it returns the stored roles of the
         * listed ids that have one.
         */
        public HashMap getUserDefaultProjectRole(ArrayList userids) throws Exception {
            if (userids != null && userids.size() > 0) {
                // The cache holds the whole SDUserProjectRoles table as USERID to PROJECTROLEID,
                // registered with that table as its dependency. Each call only filters this map.
                HashMap userRoleMap = (HashMap) CacheUtil.getFromCache("USER_DEFAULTPROJECTROLE", "SDUserProjectRoles");
                if (userRoleMap == null) {
                    userRoleMap = new HashMap();
                    SelectQuery sq = new SelectQueryImpl (Table.getTable("SDUserProjectRoles"));
                    sq.addSelectColumn(Column.getColumn("SDUserProjectRoles","*"));
                    
                    DataObject dob = DataAccessUtil.getInstance().get(sq);
                    for (Iterator itr = dob.getRows("SDUserProjectRoles"); itr.hasNext();) {
                         Row r = (Row) itr.next();
                         userRoleMap.put(r.get("USERID"), r.get("PROJECTROLEID"));
                    }
                    List dependentTables = new ArrayList();
                    dependentTables.add("SDUserProjectRoles");
                    CacheUtil.addToCache("USER_DEFAULTPROJECTROLE", "SDUserProjectRoles", userRoleMap, dependentTables);
                }
                HashMap returnMap = new HashMap();
                for(Iterator itr = userids.iterator(); itr.hasNext();){
                    Object i = itr.next();
                    // Lookups use equals, so the ids passed must have the same type as the stored
                    // USERID values; ids without a role are left out of the result.
                    if(userRoleMap.containsKey(i))
                    		returnMap.put(i,userRoleMap.get(i));
                }
                return returnMap;
            }
            return null;
        }
        public ArrayList getUserIdsForCIIds(String[] ciIds) throws Exception{
            return null;
        }
        /**
         * Updates the rows of users who already have a role and inserts rows for the rest. userIds
         * is changed: matched ids are removed, and each id left must parse as a long.
         */
        protected void updateAndAddProjectRoleForUsers(ArrayList userIds, Long roleid) throws Exception{
            Criteria criteria = new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), userIds.toArray(), QueryConstants.IN);
            DataObject UserExistedIdDataObject = DataAccessUtil.getInstance().get("SDUserProjectRoles", criteria);
            if(UserExistedIdDataObject.containsTable("SDUserProjectRoles"))
            {
            	Iterator iter = UserExistedIdDataObject.getRows("SDUserProjectRoles");
            	while(iter.hasNext())
            	{
            		Row row = (Row)iter.next();
            		// id is typed Object, so remove(Object) is called, not remove(int). An id 4
            		// given as the string "4" fails the first remove and is found by the String
            		// form.
            		Object id = row.get("USERID");
            		row.set("PROJECTROLEID", roleid);
            		UserExistedIdDataObject.updateRow(row);
            		// ids may be given as strings
            		if(!userIds.remove(id))
            		{
            			userIds.remove(String.valueOf(id));
            		}
            	}
            	ResourcesUtil.getInstance().update(UserExistedIdDataObject);
            }
    
            // Ids left after matching have no row yet. For example, ["4", "9"] where only 4 has a
            // row updates 4 and inserts 9.
            if(userIds.size()>0)
            {
            	DataObject ToAdd = ResourcesUtil.getInstance().constructDataObject();
            	for(int i=0;i<userIds.size();i++)
            	{
            		Row newRow = new Row("SDUserProjectRoles");
            		newRow.set("USERID", new Long(""+userIds.get(i)));
            		newRow.set("PROJECTROLEID", roleid);
            		ToAdd.addRow(newRow);
            	}
            	ResourcesUtil.getInstance().add(ToAdd);
            }
        }
        public Boolean updateProjectRoleForUsers(String[] ciIds, String projRoleID) throws Exception{
            try{
                // "None" and "0" mean no role, so nothing changes and false is returned.
                if(projRoleID!=null && ( projRoleID.equals("None") || projRoleID.equals("0"))) {
                    return false;
                }
            	Long roleid = new Long(projRoleID);
            	// The ids are copied into a new ArrayList because Arrays.asList returns a
            	// fixed-size list, while the update removes the ids it matches.
            	List userIdsTemp=Arrays.asList(ciIds);
            	ArrayList<String> userIds=new ArrayList<>();
            	userIds.addAll(userIdsTemp);
            	updateAndAddProjectRoleForUsers(userIds,roleid);
            }catch(Exception e){
                e.printStackTrace();
            }
            // Exceptions are printed and swallowed above, so true is returned whenever the early
            // return was not taken, even if the update failed.
            return true;
        }

        
        /**
         * Returns the map reordered by its String values, ascending, keyed as before by Long;
         * other key or value types throw ClassCastException. {1: "b", 2: "a"} becomes {2: "a", 1:
         * "b"}.
         */
        public HashMap sortByValue(HashMap keyValueMap,boolean ignoreCase){
            TreeMap sortedMap=null;

            // With ignoreCase the TreeMap orders names with AlphabeticSortImpl; otherwise it uses
            // natural String order.
            if(ignoreCase) {
                sortedMap = new TreeMap(new AlphabeticSortImpl());
            }else{
                sortedMap = new TreeMap();
            }
            Iterator keyIter = keyValueMap.keySet().iterator();
            Iterator valuesIter = keyValueMap.values().iterator();
            Long key = null;
            String value = null;
            // Names become the TreeMap keys. When two ids share a name, the later id replaces the
            // earlier one and only one entry is kept.
            while (keyIter.hasNext() && valuesIter.hasNext()) {
                key = (Long)keyIter.next();
                value = (String)valuesIter.next();
                sortedMap.put(value, key);
            }
            // A LinkedHashMap keeps the sorted insertion order after the map is inverted back to
            // id to name.
            LinkedHashMap linkedMap = new LinkedHashMap();
            keyIter = sortedMap.keySet().iterator();
            valuesIter = sortedMap.values().iterator();
            String strKey = null;
            Long lValue = null;
            while (keyIter.hasNext() && valuesIter.hasNext()) {
                strKey = (String)keyIter.next();
                lValue = (Long)valuesIter.next();
                linkedMap.put(lValue, strKey);
            }
            return linkedMap;
        }

        /**
         * Returns the user's HTML-encoded first name, or null when the user is not in the LRU
         * cache.
         */
        public String getVIPUserName(Long userID) throws Exception {
            String userName = null;

            DataObject contactDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);

            if (contactDO != null) {
                userName = (String) contactDO.getFirstValue("AaaUser", "FIRST_NAME");
                userName = XSSEncoder.getInstance().encodeHTML(userName);
                // Icons are added only when the current viewer is a Technician and the user has an
                // SDUser row.
                if (contactDO.containsTable("SDUser") && "Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
                    Boolean isVIPUser = (Boolean) contactDO.getFirstValue("SDUser", "ISVIPUSER");
                    // Under an MSP license the account manager icon is added first, so the VIP
                    // icon and the pipe separator are appended after it.
                    if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                         userName = getAccMgrNameWithIcon(userName, userID);
                    }
                    if (isVIPUser) {
                        userName = getRequesterNameWithVIPIcon(userName, isVIPUser);
                        userName = userName + "<span class=\"pipeline cell\">|</span>" ;
                    }
                }
            }

            return userName;
        }
        
        public Long validateAndGetTechIdForAPI(JSONObject techJSON, Long siteId, Long groupId, Long currentTechId) throws Exception {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            // Without a group the check is left to the parent class.
            if (groupId == null) {
                return super.validateAndGetTechIdForAPI(techJSON, siteId, currentTechId);
            }
            
            // -1 marks a JSON object without an id. The email is then used to find the user, and
            // the name only when there is no email.
            Long techId = techJSON.optLong("id",-1l);
            if( techId.equals(-1l)){
                String techEmail = techJSON.optString("email_id",null);
                if(techEmail != null){
                    techId = sdUtil.getUserIdForMail(techEmail);
                }
                else {
                    String techName = techJSON.optString("name",null);   
                    if(techName!= null){
                        techId = sdUtil.getUserIdForName(techName);
                    } 
                }
            }
            // Null or -1 means no technician could be identified.
            if( (techId != null) &&  !(techId.equals( -1l ))){
                // The technician already assigned is accepted without a group check.
                if ( techId.equals(currentTechId) ) {
                    return currentTechId;
                }
                
                // Any other technician is accepted only if validateGroupTech confirms it for the
                // group.
                if( TechSiteMappingUtil.getInstance().validateGroupTech( groupId, techId)) {
                    return techId;
                }
            }
            return null;
        }
        
        public Long validateAndGetTechIdForWorkOrderAPI(JSONObject techJSON, Long siteId, Long groupId) throws Exception {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            // Without a group the check is left to the parent class's work order variant.
            if (groupId == null) {
                return super.validateAndGetTechIdForWorkOrderAPI(techJSON, siteId);
            }
            // The id, then email, then name are resolved in the same order as in
            // validateAndGetTechIdForAPI.
            Long techId = techJSON.optLong("id",-1l);
            if( techId.equals(-1l)){
                String techEmail = techJSON.optString("email_id",null);
                if(techEmail != null){
                    techId = sdUtil.getUserIdForMail(techEmail);
                }
                else {
                    String techName = techJSON.optString("name",null);   
                    if(techName!= null){
                        techId = sdUtil.getUserIdForName(techName);
                    } 
                }
            }
            // Unlike the request variant there is no current-technician shortcut, and the group
            // check also gets AIUtil's agent-enabled flag.
            if( (techId != null) &&  !(techId.equals( -1l )) && TechSiteMappingUtil.getInstance().validateGroupTech( groupId, techId, AIUtil.isZiaAgentEnabled())) {
                return techId;
            }
            return null;
        }
        
        public JSONObject getTrimmedRequesterForAPI(Long userId,Boolean selectAll) throws Exception{
            JSONObject requesterObj = null;
            // A null user id gives null.
            if(userId!=null){
                // selectAll must not be null. When it is false a trimmed JSON is asked for, and
                // the requester must be associated with the current user, or null is returned.
                requesterObj = ShareAPIUtil.getInstance().getJsonByID(null,userId,"requester","name",!selectAll);
                if(!selectAll){
                    Boolean isAssociated = ShareAPIUtil.getInstance().isAssociatedEntity("requester",userId,ServiceDeskUtil.getInstance().getUserId());
                    if (!isAssociated) {
                        return null;
                    }               
                }
            }
            return requesterObj;
        }
        
        public Long validateAndGetRequesterIdForAPI(JSONObject userJSON,Long currentUserId) throws Exception{
                JSONObject currentEntityJSON = null;
                // The current requester is passed as {"id": currentUserId} so validInputObject can
                // compare the input with it.
                if(currentUserId != null){
                    currentEntityJSON = new JSONObject().put("id",currentUserId);
                }
                Long reqUserId = ShareAPIUtil.getInstance().validInputObject(userJSON,"requester",currentEntityJSON);
                // Only a changed requester has to be associated with the current user; keeping the
                // current one skips the check, and a failed check gives null.
                if ( (reqUserId != null) && !reqUserId.equals(currentUserId)) {
                    Boolean isAssociated = ShareAPIUtil.getInstance().isAssociatedEntity("requester",reqUserId,ServiceDeskUtil.getInstance().getUserId());
                    if (!isAssociated) {
                        return null;
                    }
                }
                return reqUserId;
      }
        
      public JSONObject getDepartmentAsJSON(Long deptid,Boolean selectAll)throws Exception{
          JSONObject departmentObj = null;
          // Returns null for a null department id; selectAll must not be null, since it is
          // negated.
          if(deptid!=null){
              departmentObj = ShareAPIUtil.getInstance().getJsonByID(null,deptid,"departments","name",!selectAll);
          }
          return departmentObj;
      }     
      
      /**
       * Returns a map from queue id to a display name for the queues the current technician may
       * see.
       */
      public HashMap getQueuesforTechnician() throws Exception{
          HashMap availQueue = new HashMap();
          Set referedSites =ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(4)).keySet();
          Criteria crit = null;
          // When referred sites exist, queues without a site or outside those sites qualify. The
          // criteria are then merged with the technician's site restriction.
          if(referedSites!=null && referedSites.size() > 0)
          {
              crit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL );
              crit = crit.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"),ServiceDeskUtil.getInstance().getPureReferedSitesDC(4),QueryConstants.NOT_IN));
          }
          crit = SDPAPIUtil.mergeCriteria(crit, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("QueueDefinition","SITEID"));
          SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("QueueDefinition"));
          // The join to SDOrganization on SITEID = ORG_ID provides the site names used below.
          Join join = new Join("QueueDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, 1);
          sqi.addJoin(join);
          sqi.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
          sqi.addSelectColumn(Column.getColumn("SDOrganization", "*"));
          sqi.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
          sqi.setCriteria(crit);
          DataObject qDO = DataAccessUtil.getInstance().get(sqi);
         
          for(Iterator qRows = qDO.getRows("QueueDefinition"); qRows.hasNext();)
          {
              Row qRow = (Row) qRows.next();
              Long siteID = (Long) qRow.getOriginalValue("SITEID");
              Long queueID = (Long) qRow.getOriginalValue("QUEUEID");
              String queueName = (String) qRow.getOriginalValue("QUEUENAME");
              // A queue with a site is shown as "queue, site" through getGroupName; one without a
              // site shows only its name.
              if( siteID != null)
              {
                  Criteria criteria1 = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteID, QueryConstants.EQUAL);
                  String siteName = (String) qDO.getRow("SDOrganization", criteria1).get("NAME");
                  availQueue.put(queueID, getGroupName(queueName, siteName, siteID)); 
              }
              else
              {
                  availQueue.put(queueID, queueName);
              }
          }
          
          return availQueue;
      }
      
      
}
