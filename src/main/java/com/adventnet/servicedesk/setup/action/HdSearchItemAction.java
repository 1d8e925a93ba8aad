/*
 * Builds the list of selectable values for one search criterion and hands it to the view as a
 * sorted map. The criterion name comes from the submitted form, and an if/else chain picks the
 * lookup that fills the map. An optional siteID request parameter narrows the queue and department
 * lookups. "Site" is checked after the chain and only when ITIL is enabled. Any exception inside
 * the lookup block is logged and the action still forwards to "success", so the view must cope
 * with a missing "itemArrayList" attribute.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.SearchItemForm;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HdSearchItemAction {

    private static final Logger LOGGER = Logger.getLogger(HdSearchItemAction.class.getName());
    /**
     * Fetched once per instance in the constructor and used for the department and site lookups.
     */
    private HdServiceDeskUtil sdUtil = null;
    public HdSearchItemAction() throws java.lang.Exception {
        sdUtil = HdServiceDeskUtil.getInstance();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        LOGGER.log(Level.INFO,"Inside HdSearchItemAction ......... ");
        SearchItemForm f = (SearchItemForm)form;
        String criteria = f.getCriteria();
        LOGGER.log(Level.FINE, " criteria : {0}", criteria);
        String strSiteID = request.getParameter("siteID");
        Long siteID = null;
        // The literal text "null", in any case, and the empty string both count as no site,
        // leaving siteID null. A non-numeric value makes new Long throw here, before the try
        // block, so the handler below does not catch it.
        if(strSiteID != null && !"null".equalsIgnoreCase(strSiteID) && !"".equals(strSiteID))
        {
            siteID = new Long(strSiteID);
        }
        
        
        try {
            // Starts as an empty Hashtable, so a criterion that matches no branch leaves the map
            // empty and no attribute is set. The "ISVIPUSER" branch writes straight into this
            // instance.
            Map hash = new Hashtable();
            
            // A null criteria throws NullPointerException on this first comparison, inside the
            // try, so it is only logged.
            if (criteria.equals("Priority")) {
                hash = WorkOrderUtil.getInstance().priorityDefinition();
            } else if (criteria.equals("Urgency")) {
                hash = SDUtil.urgencyDefinition();
            } else if (criteria.equals("Impact")) {
                hash = SDUtil.impactDefinition();
            } else if(ServiceDeskUtil.isSCPLicense() && criteria.equals("Product")) {
                hash = SDUtil.componentDefinition();
            } else if(criteria.equals("Request Type")) {
                hash = SDUtil.requestTypeDefinition();
            } else if (criteria.equals("Category")) {
                hash = WorkOrderUtil.getInstance().categoryDefinition();
            } else if (criteria.equals("SubCategory")) {
                hash = WorkOrderUtil.getInstance().popupSubCategoryDefinition();
            } else if (criteria.equals("CategoryItem")) {
                hash = WorkOrderUtil.getInstance().popupItemDefinition();
            } else if (criteria.equals("Level")) {
                hash = WorkOrderUtil.getInstance().levelDefinition();
            } else if (criteria.equals("Status")) {
                hash = WorkOrderUtil.getInstance().statusDefinition();
            } else if (criteria.equals("Mode")) {
                hash = WorkOrderUtil.getInstance().modeDefinition();
            } else if (criteria.equals("Requester Name")) {
                                
                // Requesters are gathered from the sites of the current user's id.
                Vector vec = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
                // -1 stands for requesters not in any site
                if (!ServiceDeskUtil.getInstance().isRestrictedAccess() || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                    // The -1 marker adds requesters without a site, but only for unrestricted
                    // access or users holding the "ViewRequestsNotInAnySite" role.
                    vec.add(new Long("-1"));
                }
                hash = ServiceDeskUtil.getInstance().getRequestersForSites(vec.toArray());
            } else if (criteria.equals("Queue")) {
                // Repeats the test at the top, so siteID is already parsed and non-null inside
                // this branch.
                if(strSiteID != null && !"null".equalsIgnoreCase(strSiteID) && !"".equals(strSiteID)) {
                    hash = QueueUtil.getInstance().getAllQueues(siteID);
                }
                else {
                    hash = QueueUtil.getInstance().getAllQueues();
                }
            } else if(criteria.equals("Queue Technician")) {
                    String techIDs = request.getParameter("techList");
                    LOGGER.log(Level.FINE,"techList >>> {0}", techIDs);
                    hash = HdServiceDeskUtil.getInstance().getTechnicians(techIDs);
            } else if (criteria.equals("Department Name")) {
                if(strSiteID != null && !"null".equalsIgnoreCase(strSiteID) && !"".equals(strSiteID)) {
                    hash = sdUtil.getDepartmentsForSLA(siteID);
                }    
                else {
                   hash = sdUtil.getDepartmentsForSLA(null); 
                }
            }
            else if (criteria.equals("IncidentService")) {
                hash = SDUtil.serviceDefinition(null,Boolean.TRUE);
                
            }
            else if (criteria.equals("ISVIPUSER"))
            {
                    SDResourceBundle bundle = new SDResourceBundle(request);
                    // Keys are Boolean objects, and the values are the localized yes and no labels
                    // for the current request.
                    hash.put(Boolean.TRUE,bundle.getString("sdp.admin.settings.yes"));
                    hash.put(Boolean.FALSE,bundle.getString("sdp.admin.settings.no"));
            }
            // This is a separate if rather than part of the chain. Since "Site" matches no earlier
            // branch, the map is still the empty default when this replaces it.
            if(HdServiceDeskUtil.getInstance().isITILEnabled() && criteria.equals("Site")) {
                hash = sdUtil.getAllSite();
                LOGGER.log(Level.FINE, "Site plan list : {0}", hash);
            }
            // Empty results set no attribute at all.
            if (hash.size() > 0) {
                LinkedHashMap sortedHash = ServiceDeskUtil.getInstance().getSortedMap(hash);
                request.setAttribute("itemArrayList", sortedHash);
            }
        } catch (Exception e) {
            String message = "Error occured while trying to get "+criteria+"list.";
            LOGGER.log(Level.SEVERE, message,e);
        }
        // Forwards to "success" in every case, including after a logged failure.
        return (mapping.findForward("success"));
    }
}
