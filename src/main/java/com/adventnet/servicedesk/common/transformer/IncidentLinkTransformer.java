/*
 * Builds the hyperlink for a request column in a request list view. renderCell first lets the
 * parent transformer render the cell. It then picks a base URL from three things: whether the view
 * is archived, the column's property name (or its alias), and whether the view is a
 * dependency-requests view. It makes the URL ready to take a parameter and appends woID. The
 * result goes into the rendered attributes as LINK or ACTION_LINK, and both are removed when the
 * user lacks the ViewRequests permission. checkIfColumnRendererable reports the RequestLink column
 * as not renderable and every other column as renderable.
 */
package com.adventnet.servicedesk.common.transformer;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Logger;

public class IncidentLinkTransformer extends WorkOrderColumnTransformer 
{
 DataObject actionDataObj;
 
 private static Logger logger = Logger.getLogger(IncidentLinkTransformer.class.getName());

 @Override
 public void renderCell(TransformerContext tableContext )throws Exception  
 {
    // The parent renders first, so attributes it sets, such as ACTUAL_VALUE or NOLINK, are in
    // place before the link attributes below are read or overwritten.
    super.renderCell(tableContext);
    String configuredLink = null ;   
    String propName = tableContext.getPropertyName() ;
    String changeId = tableContext.getViewContext().getRequest().getParameter("CHANGEINCIDENTDETAILS");
    String projectId = tableContext.getViewContext().getRequest().getParameter("PROJECTINCIDENTDETAILS");
    // When there is no property name, the column alias from ACColumnConfiguration is used instead;
    // the equals calls on propName below need one of the two to be non-null.
    if(propName == null)
    {
      propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
    }
    SDResourceBundle bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
    boolean fromChange = false;
    boolean fromRequestDependency = false;
    // A dependency-requests view is recognised only by its view context's string form containing
    // "DependencyRequests".
    if(tableContext.getViewContext().toString().contains("DependencyRequests")){
        fromRequestDependency = true;
    }

    String scriptLink = null;
    boolean isArchive = false;
    if("true".equals((String)tableContext.getViewContext().getStateParameter("ISARCHIVE"))){
        isArchive = true;
    }
        if (!isArchive){
        // RequestLink columns, and Title in a dependency view, get the full work order view link;
        // every other column gets the print preview with the listed detail sections trimmed.
        if (!propName.equalsIgnoreCase("RequestLink") && (!fromRequestDependency || !propName.equalsIgnoreCase("Title"))){
            if(fromChange && propName.equals("Title"))
            {
              configuredLink ="javascript:parent.showIncidentPView('"+ String.valueOf(tableContext.getAssociatedPropertyValue("WOID")) +"')";
             }
            else{
                configuredLink ="/workorder/WOPrintPreview.jsp?isPreview=true&trimmed_details=request_details,requester_details," +
                    "share_request,history,conversations,resolution,worklog,notes";
             }
        }
        else {
            configuredLink = "WorkOrder.do?woMode=viewWO";
         }
    }else{
         // Archived rows follow the same split but point to SDArchiveWorkOrder.do.
         if (!propName.equalsIgnoreCase("RequestLink") && (!fromRequestDependency || !propName.equalsIgnoreCase("Title"))){
             if(fromChange && propName.equals("Title"))
            {
              configuredLink ="javascript:parent.showArcIncidentPView('"+ String.valueOf(tableContext.getAssociatedPropertyValue("WOID")) +"')";
            }else{
                configuredLink = "SDArchiveWorkOrder.do?woMode=PrintView&fromModule=Calendar";
            }
        }else{
            configuredLink = "SDArchiveWorkOrder.do?woMode=viewWO";
        }

    }
         scriptLink = configuredLink;
    StringBuilder linkBuf = new StringBuilder(configuredLink);
    
    // For example, "WorkOrder.do?woMode=viewWO" already has '?' but ends in 't', so '&' is added.
    // A woID of 5 then gives "WorkOrder.do?woMode=viewWO&woID=5&". A URL with no '?' gets '?' and
    // no '&'.
    if(configuredLink.indexOf('?') == -1)                                                      
    	linkBuf.append('?');                                                                   
    int lastChar = linkBuf.charAt(linkBuf.length() - 1);         
    if (lastChar != '?' && lastChar != '&')                           
    	linkBuf.append('&');  
    
    HashMap columnProperties = (HashMap)tableContext.getRenderedAttributes();
    
    // For Title, only views other than dependency views send the link to the PreviewFrame target.
    if(  propName.equals("Title"))
    {
       if(fromChange ){
            linkBuf = new StringBuilder(scriptLink);
        }else if(fromRequestDependency){
            linkBuf.append ("woID=").append(tableContext.getAssociatedPropertyValue("WOID").toString()).append("&");
        }else{
            linkBuf.append ("woID=").append(tableContext.getAssociatedPropertyValue("WOID").toString()).append("&");
            columnProperties.put("TARGET", "PreviewFrame");
        }
    }
    else if(propName.equalsIgnoreCase("RequestLink"))
    {   
    	linkBuf.append ("woID=").append(tableContext.getAssociatedPropertyValue("WOID").toString()).append("&");
        // The tooltip text comes from the request's resource bundle.
        String toolTip = bnd.getString("sdp.change.associatedincidents.goto");
        // Escapes quotes so the text cannot close the single-quoted title attribute or break the
        // markup. '"' becomes &quot; and "'" becomes &rsquo;.
        toolTip = toolTip.replaceAll("\"", "&quot;");
        toolTip = toolTip.replaceAll("'", "&rsquo;");
        // The cell's visible value is replaced by an icon carrying the tooltip, and the link opens
        // in a new window.
        tableContext.getRenderedAttributes().put("VALUE","<img src='/images/spacer.gif' title='"+toolTip+"' class='popup-icon1-sm'>"); 
        tableContext.getRenderedAttributes().put("TARGET","_blank");
    }
    
    // A NOLINK attribute suppresses the link. When ACTUAL_VALUE is present, the URL goes to
    // ACTION_LINK and any LINK is removed, so only one of the two carries it.
    if(tableContext.getRenderedAttributes().get("NOLINK")==null)
    {
      if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
      {
        if(tableContext.getRenderedAttributes().containsKey("LINK"))
        {
          tableContext.getRenderedAttributes().remove("LINK");
        }
        tableContext.getRenderedAttributes().put("ACTION_LINK",linkBuf.toString());
      }
      else
      {
        tableContext.getRenderedAttributes().put("LINK",linkBuf.toString());
      }
    }
    SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
    // The permission check runs last, so it strips whichever link attribute was set, including one
    // left by the parent.
    if(!sdpAuthUtil.isUserPermitted(tableContext.getRequest(), "ViewRequests"))
    {
    	tableContext.getRenderedAttributes().remove("LINK");
    	tableContext.getRenderedAttributes().remove("ACTION_LINK");
    }
 }
 
 @Override
 protected boolean checkIfColumnRendererable(TransformerContext tableContext)throws Exception
 {
	 String propName = tableContext.getPropertyName() ;
     

     if(propName == null)
     {
       propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
     }   
    String viewName = tableContext.getViewContext().getModel().getViewName();

    SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
    // Only the RequestLink column is reported as not renderable; the name is compared ignoring
    // case.
    if("RequestLink".equalsIgnoreCase(propName))
    {
    	return false;
    }
    
    return true;
     
 }
 
}
