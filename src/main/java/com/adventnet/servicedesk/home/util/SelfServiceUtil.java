/*
 * Stores and serves widget layouts for self-service, home page and dashboard views. Layout JSON
 * lives in WidgetDimensionDetail rows, and external widgets (URL, Attach, Editor) live in
 * ExternalWidgetDetail rows, which are read through a cached copy of the whole table.
 * saveConfiguration validates URL widgets, moves uploaded files into custom/widgets folders,
 * deletes the stored rows and then calls persistWidgetInfo to insert them again, mapping
 * client-side dummy keys to the generated EXTWIDGETIDs. Editor HTML is written to files under
 * ../custom/widgets in a folder chosen from the view name and helpdesk. Callers use one lazily
 * created shared instance, and the static isMigration flag changes what getUrlInfo returns for
 * Attach widgets.
 */
package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelfServiceUtil {

	/**
	 * Shared instance, created on first call to getInstance.
	 */
	private static SelfServiceUtil ssUtil = null;
	private static Logger logger = Logger.getLogger(SelfServiceUtil.class.getName());

	/**
	 * When true, getUrlInfo returns the stored path of Attach widgets as "filename" whatever the
	 * current user type is.
	 */
	public static boolean isMigration = false;

	/**
	 * Concatenates DIMINFO of the cached WidgetDimensionDetail rows for the user and view, or
	 * returns "" when none match. A "DashboardView_<id>" view whose id is in defaultDashboardIds
	 * is swapped for the mapped name and read for user 0. For example, "DashboardView_5" with the
	 * entry "5" mapped to "x" reads view "x", user 0. Callers parse the result as one JSON object,
	 * so only one row per user and view can be stored.
	 */
	public String getDimensionInfo(long userid, String view) throws Exception{

		if(view.startsWith("DashboardView_")){
			String dashboardId = StringUtils.replace(view, "DashboardView_","");
			String dashboardName = ManagerialDashBoardUtil.getInstance().defaultDashboardIds.optString(dashboardId);
			if(!"".equals(dashboardName)){
				view=dashboardName;
				userid = 0;
			}

		}
		DataObject dobj = WidgetUtil.getInstance().getWidgetDimensionDObjFromCache();
		Criteria useridCriteria = new Criteria(new Column("WidgetDimensionDetail","USERID") , userid ,QueryConstants.EQUAL);
		Criteria viewCriteria = new Criteria(new Column("WidgetDimensionDetail","VIEWNAME") , view ,QueryConstants.EQUAL);

		Iterator it = dobj.getRows("WidgetDimensionDetail",useridCriteria.and(viewCriteria));
		// tech_published is shared: rows of any user with that view name match.
		if(view.equals("tech_published")) {
			it = dobj.getRows("WidgetDimensionDetail",viewCriteria);
		}

		Row dimensionInfoRow;
		String dimensionInfoString ="";
		while(it.hasNext()){
			dimensionInfoRow = (Row)it.next();
			dimensionInfoString = dimensionInfoString + (String)dimensionInfoRow.get("DIMINFO");
		}
		return dimensionInfoString;
	}

	/**
	 * Builds an array of {id, name, url} objects, plus "type" when stored, from the cached
	 * external widget rows of the user and view; an empty array when none match.
	 */
	public JSONArray getUrlInfoForDashboard(long userId,String view) throws Exception {

		DataObject dobj = getSSPDataObjectFromCache();

		Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail", "USERID"), userId, QueryConstants.EQUAL);
		Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL,false);

		Iterator itr = dobj.getRows("ExternalWidgetDetail", useridCriteria.and(viewCriteria));

		JSONArray resultJsonArr = new JSONArray();
		String JSON_ID="id",JSON_NAME="name",JSON_URL="url";
		
		while (itr.hasNext()) {
			Row r = (Row) itr.next();
			String urlInfo = (String) r.get("URLINFO");
			// A row whose URLINFO is not valid JSON is printed and skipped, so the array holds
			// only the parsable rows.
			try {
				JSONObject urlInfoJson = new JSONObject(urlInfo);
				JSONObject detailJson = new JSONObject();
				detailJson.put(JSON_ID, (Long) r.get("EXTWIDGETID"));
				detailJson.put(JSON_NAME, urlInfoJson.optString("title"));
				detailJson.put(JSON_URL, urlInfoJson.optString("url"));
				if (urlInfoJson.has("type")) {
					detailJson.put("type", urlInfoJson.optString("type"));
				}
				resultJsonArr.put(detailJson);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return resultJsonArr;
	}
	/**
	 * Only adds rows to the caller's dobj, which the caller must persist. With removePrevDetails
	 * the user's stored rows for the view and its "_rm" rows are deleted from the database at
	 * once, before any row is added. Array entries that are not objects are skipped.
	 */
	public void putUrlInfoIntoDataObject(HttpServletRequest request, DataObject dobj, long userId, Object viewNameOrUVH, JSONArray extUrlJsonArr, boolean removePrevDetails) throws Exception {
		if(removePrevDetails) {
			removeUrlInfo(userId, viewNameOrUVH.toString());
		}
		int len = extUrlJsonArr.length();
		for(int i=0;i<len;i++) {
			JSONObject detailJson = extUrlJsonArr.optJSONObject(i);
			if(detailJson != null) {
				String name = detailJson.optString("name");
				String url = detailJson.optString("url");
				String type = detailJson.optString("type");
				JSONObject input = new JSONObject();
				input.put("title",name);
				input.put("url",url);
				input.put("type",type);
				// optString gives "" for a missing type, so entries without one are stored as
				// given. Editor entries get their content written to Editor.html in the view's
				// folder, and the stored url is the relative path SaveContent returns.
				if(type.equals("Editor")) {	
					input.put("url", SaveContent(request, detailJson.getString("content"), viewNameOrUVH.toString(), "Editor.html"));
				}
				Row r = new Row("ExternalWidgetDetail");
				r.set("USERID", (Long)userId);
				r.set("VIEWNAME", viewNameOrUVH);
				r.set("URLINFO", input.toString());
				dobj.addRow(r);
			}
		}
	}

	/**
	 * Renames every row of the user from oldViewName to newViewName; failures are printed and
	 * swallowed, so the caller cannot tell whether the update ran.
	 */
	public void updateExternalUrlInfoViewName(Long userId,String oldViewName,String newViewName) {
		
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("ExternalWidgetDetail");
			Criteria updateCrit = new Criteria(Column.getColumn("ExternalWidgetDetail", "USERID"), userId, QueryConstants.EQUAL);
			updateCrit = updateCrit.and(new Criteria(Column.getColumn("ExternalWidgetDetail", "VIEWNAME"), oldViewName, QueryConstants.EQUAL));
			updateQuery.setCriteria(updateCrit);
			updateQuery.setUpdateColumn("VIEWNAME", newViewName);
			ResourcesUtil.getInstance().update(updateQuery);
		}catch(Exception ee) {
			ee.printStackTrace();
		}
	}
	/**
	 * Returns {ExtUrlInfo: id to info, NewExtUrlInfo: {}, RemovedExtUrlInfo: [info...]}, the same
	 * shape persistWidgetInfo reads back from the client. Rows stored under view+"_rm" become the
	 * removed list.
	 */
	public JSONObject getUrlInfo(long userid,String view) throws Exception {

		DataObject dobj = getSSPDataObjectFromCache();

		Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail","USERID") , userid ,QueryConstants.EQUAL);
		Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail","VIEWNAME") , view ,QueryConstants.EQUAL, false);
		viewCriteria = viewCriteria.or(new Criteria(new Column("ExternalWidgetDetail","VIEWNAME") , view+"_rm" ,QueryConstants.EQUAL, false));

		Iterator it = dobj.getRows("ExternalWidgetDetail",useridCriteria.and(viewCriteria));

		// For tech_published* and tech_default the user criterion is dropped, so rows of every
		// user for the view are read.
		if(view.startsWith("tech_published") || view.equals("tech_default")) {
			it = dobj.getRows("ExternalWidgetDetail",viewCriteria);
		}

		JSONObject extUrlInfoObj = new JSONObject();
		JSONArray removedExtUrlInfoObj = new JSONArray();

		Row r;
		int i = 0;
		while(it.hasNext()) {
			r = (Row) it.next();
			String currentRowView = (String)r.get("VIEWNAME");
			if(currentRowView.equalsIgnoreCase(view+"_rm")) {
				removedExtUrlInfoObj.put(new JSONObject((String)r.get("URLINFO")));
			} else {
				JSONObject urlInfo = new JSONObject((String)r.get("URLINFO"));
				if (urlInfo.has("type")) {
				String urlType = urlInfo.getString("type");
				// Stored urls of Editor and Attach widgets are not returned. Attach keeps its path
				// as "filename" only for technicians or during migration. For example, an Attach
				// url "/custom/widgets/SSP/a.html" read by a requester gives neither url nor
				// filename.
				if (urlInfo.has("url") && ("Editor".equals(urlType) || "Attach".equals(urlType))) {
					String url = urlInfo.getString("url");
					urlInfo.remove("url");
					if ("Attach".equals(urlType) && (isMigration || "Technician".equals(ServiceDeskUtil.getInstance().getUserType()))) {
						urlInfo.put("filename", url);
					}
				}
				}else{
					// Rows with no type are reported as URL widgets.
					urlInfo.put("type","URL");
				}
				extUrlInfoObj.put((r.get("EXTWIDGETID")).toString(), (urlInfo));
			}
		}

		JSONObject extUrlInfo = new JSONObject();
		extUrlInfo.put("ExtUrlInfo", extUrlInfoObj);
		extUrlInfo.put("NewExtUrlInfo", new JSONObject());
		extUrlInfo.put("RemovedExtUrlInfo", removedExtUrlInfoObj);

		return extUrlInfo;
	}
	
	/**
	 * Loads the whole ExternalWidgetDetail table once and caches it with that table registered as
	 * its participant table; callers filter the rows in memory. Reads in this class that go
	 * through it see the cached rows, not a fresh query.
	 */
	public DataObject getSSPDataObjectFromCache() throws Exception{
		
		DataObject dobj = (DataObject)CacheUtil.getFromCache("SSPCUST_EXTERNALWIDGETS_DETAIL");
		if(dobj == null) {
			SelectQuery sq = new SelectQueryImpl(new Table("ExternalWidgetDetail"));
			sq.addSelectColumn(new Column(null, "*"));
			
			dobj = DataAccessUtil.getInstance().get(sq);
			List<String> participantTables = new ArrayList<String>();
			participantTables.add("ExternalWidgetDetail");
			CacheUtil.addToCache("SSPCUST_EXTERNALWIDGETS_DETAIL", dobj, participantTables);
		}
			
		return dobj;
	}
	
	/**
	 * Deletes dimension rows of the view for every user, except that ssp_draft rows are deleted
	 * only for the given user. For example, removeDimensionInfo(5, "ssp_published") removes the
	 * published layout of all users, and userid is not used.
	 */
	public void removeDimensionInfo(long userid,String view) throws Exception{
		
		Criteria criteria = new Criteria(new Column("WidgetDimensionDetail","VIEWNAME"),view,QueryConstants.EQUAL);
		if("ssp_draft".equals(view)) { 
			criteria = criteria.and(new Criteria(new Column("WidgetDimensionDetail","USERID"),userid,QueryConstants.EQUAL));
		}
		ResourcesUtil.getInstance().delete(criteria);
	}
	
	/**
	 * Deletes the user's rows for the view and its "_rm" rows, so both current and removed-widget
	 * lists are cleared together.
	 */
	private void removeUrlInfo(long userid,String view) throws Exception{
		
		Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail","USERID") , userid ,QueryConstants.EQUAL);
		Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail","VIEWNAME") , view, QueryConstants.EQUAL, false);
		viewCriteria = viewCriteria.or(new Criteria(new Column("ExternalWidgetDetail","VIEWNAME") , view+"_rm" ,QueryConstants.EQUAL, false));
		
		ResourcesUtil.getInstance().delete(useridCriteria.and(viewCriteria));
	}

	public String SaveContent(HttpServletRequest request,String content,String module,String fileName) throws Exception{ 
		return SaveContent(request,content,module,fileName,null);
	}
	
	/**
	 * Takes the request path and client IP from the request for the file IO log written after the
	 * save.
	 */
	public String SaveContent(HttpServletRequest request,String content,String module,String fileName, JSONObject theme) throws Exception{
		return SaveContent(content, module, fileName, theme, SecurityUtil.getRequestPath(request), SDPAPIUtil.getClientIP(request));
	}
	
	/**
	 * Writes content to a file in a folder chosen from module and helpdesk, and returns the path
	 * with its leading ".." removed. For example, module ssp_draft on the default helpdesk, with
	 * Editor.html already present, writes Editor(1).html and returns
	 * "/custom/widgets/SSP/Editor(1).html".
	 */
	private String SaveContent(String content,String module,String fileName, JSONObject theme, String reqPath, String clientIp) throws Exception{
		module = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
		Boolean isDahsboard = false;
		
		// Keeps only the part after the last backslash, so "C:\x\a.html" becomes "a.html".
		if(fileName.indexOf("\\")>=0)
		{
			int idx=fileName.lastIndexOf("\\");
			fileName=fileName.substring(idx+1,fileName.length());			
		}

		String filSep="/";
		String filePath = null;
		boolean FileRename = true;
		
		if( module.equals("ssp_published") || module.equals("ssp_draft") || module.equals("ssp_html_snippet") ) {
			filePath=".."+filSep+"custom"+filSep+"widgets"+filSep+"SSP";
			// The helpdesk suffix is added here before HtmlSnippet and again at the common suffix
			// step below. Helpdesk 7 thus gives ../custom/widgets/SSP_7/HtmlSnippet_7, the folder
			// deleteWidgetEntryZC looks in.
			if(module.equals("ssp_html_snippet")){
				filePath+=(MDHSettings.getInstance().isDefaultHelpdesk(null)?"":"_"+MDHThreadLocal.getHelpdesk())+filSep+"HtmlSnippet";
			}
		} else if( module.startsWith("tech_published") || module.equals("tech_default")){
			filePath=".."+filSep+"custom"+filSep+"widgets"+filSep+"HomePage"+filSep+module;
		} else if( module.equals("incident") || module.equals("serviceRequest") || module.equals("mergedRequest") ) {
			// Request templates use a fixed name per module and are not renamed, so each save
			// overwrites the last. The cleaned content is wrapped in a full HTML page with a UTF-8
			// meta tag.
			fileName=module+"_edited.html";
			filePath=".."+filSep+"custom"+filSep+"widgets"+filSep+"catalogmessage";
			FileRename = false;
			content="<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'></head><body> "+StringUtil.getInstance().getCleanHTML(content)+" </body></html>";
		} else if ( module.equals("search_widget") ) {
		// theme must be non-null here. A draft that is not published or deleted is written as
		// <theme>_draft.html. When published and delete are both set, the draft and all published*
		// files are removed and published_<theme>.html is written. Other combinations keep the
		// passed fileName.
		filePath=".."+filSep+"custom"+filSep+"widgets"+filSep+"SSP"+filSep+"search_widget";
		String theme_name = theme.getString("themeName");
		Boolean is_published = theme.getBoolean("isPublished");
		Boolean is_delete = theme.getBoolean("isDelete");
		if(!is_published && !is_delete){
			fileName=theme_name+"_draft"+".html";
		}
		if(is_published && is_delete){
			fileName=theme_name+"_draft"+".html";
			SelfServiceUtil.deleteThemeFile(filePath, fileName);
			fileName="published_"+theme_name+".html";
		}
		FileRename = false;
	} else {
		// Any other module is taken as a dashboard and gets its own folder under DashBoard.
		isDahsboard = true;
		filePath=".."+filSep+"custom"+filSep+"widgets"+filSep+"DashBoard"+filSep+module;
	}

	// Outside the default helpdesk, dashboards move under DashBoard_<id>/<module>, and other
	// folders get "_<id>" appended.
	if(!MDHSettings.getInstance().isDefaultHelpdesk(null)){
		if(isDahsboard){
			filePath=".."+filSep+"custom"+filSep+"widgets"+filSep+"DashBoard_"+MDHThreadLocal.getHelpdesk()+filSep+module;
		}else{
			filePath+="_"+MDHThreadLocal.getHelpdesk();
		}
	}

	File mkdir =new File(filePath);
	// mkdirs creates any missing parents; its result is not checked.
	mkdir.mkdirs();

		// Traversal characters are removed from the name after the folder is chosen and before it
		// is joined to the path.
		fileName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
		File uploadedFile = new File(filePath+filSep+fileName);
		int attIndex = 0;
        // Splits at the last dot, so "Editor.html" gives name "Editor" and ext ".html"; a name
        // without a dot keeps ext empty.
        attIndex = fileName.lastIndexOf(".");
        String name = fileName;
        String ext = "";
        if(attIndex != -1){
            name = fileName.substring(0,attIndex);
            ext = fileName.substring(attIndex);
        }
		String fileName1 = fileName;
		int i=1;
		// Tries Editor(1).html, Editor(2).html and so on until a name is free. When FileRename is
		// false an existing file is overwritten.
		if(FileRename){
			while(uploadedFile.exists()){
				fileName1 = name+"("+i+")"+ext;
				uploadedFile = new File(filePath+filSep+fileName1);
				i++;
			}
		}
		
		fileName = fileName1;
		try{
			
			// Request templates were already cleaned when they were wrapped above; all other
			// content is cleaned here before it is written.
			if(!module.equals("incident") && !module.equals("serviceRequest") && !module.equals("mergedRequest")) {
				content = StringUtil.getInstance().getCleanHTML(content);
			}
			
			if( !uploadedFile.exists() )
				uploadedFile.createNewFile();

			// FileWriter writes with the platform default charset.
			FileWriter fw = new FileWriter(uploadedFile.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);

			bw.write(content);
			bw.close();
			
			// Logs the request path, final name, size, folder, user, module and client IP after
			// the write succeeds.
			com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.logFileIO(reqPath,fileName,uploadedFile.length(),filePath,ServiceDeskUtil.getInstance().getUserId(),
												module,clientIp,true);

		}catch(Exception e)
		{
			// A failed write is only printed; the method still returns the path as if the file had
			// been written.
			e.printStackTrace();
		}

		// substring(2) drops the leading "..", giving a path that starts with the separator, such
		// as "/custom/widgets/...".
		return filePath.substring(2)+filSep+fileName1;
	}

	/**
	 * Adds the helpdesk suffix itself, so callers pass the base folder. Deletes every plain file
	 * whose name starts with "published" or equals fileName, so published files of all themes in
	 * that folder go, not only the current theme's.
	 */
	public static void deleteThemeFile(String filePath, String fileName){
		if(!MDHSettings.getInstance().isDefaultHelpdesk(null)){
			filePath = filePath+"_"+MDHThreadLocal.getHelpdesk();
		}
		File directory = new File(filePath);
		if(directory.exists()){
			File[] files = directory.listFiles();
			if(null!=files) {
				for(int j=0;j<files.length;j++) {
					if(!files[j].isDirectory()) {
						String file = files[j].getName();
						if(file.startsWith("published") || file.equals(fileName)){
							files[j].delete();
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the folder for module in the same way as SaveContent, using the system separator and
	 * without the snippet, request or search branches. It collects the last path segment of each
	 * Attach and Editor url from entries keyed "0", "1", and so on, and returns the result of
	 * CommonUtil.deleteDirectory for that folder and those names.
	 */
	public static boolean preventfiles( String module,JSONObject FilesToprevent)
	{

		String filSep=  System.getProperty("file.separator");
		String filePath = null;
		Boolean isDahsboard = false;
		if( module.equals("ssp_published") || module.equals("ssp_draft") )
			filePath=".."+filSep+"custom"+filSep+"widgets"+filSep+"SSP";
		else if(module.startsWith("tech_published") || module.equals("tech_default"))
			filePath=".."+filSep+"custom"+filSep+"widgets"+filSep+"HomePage"+filSep+module;
		else{			
			isDahsboard = true;
			filePath=".."+filSep+"custom"+filSep+"widgets"+filSep+"DashBoard"+filSep+module;
		}
		if(!MDHSettings.getInstance().isDefaultHelpdesk(null)){
			if(isDahsboard){
				filePath=".."+filSep+"custom"+filSep+"widgets"+filSep+"DashBoard_"+MDHThreadLocal.getHelpdesk()+filSep+module;
			}else{
				filePath+="_"+MDHThreadLocal.getHelpdesk();
			}
		}
		JSONObject filename = new JSONObject();
		try{
			// Keys are read as "0" up to length()-1, and absent keys are skipped. Backslashes
			// become "/" before the split, so "\custom\widgets\SSP\a.html" gives "a.html". The
			// value "1" only marks the name as present.
			for(int i=0;i<FilesToprevent.length();i++){
				if(FilesToprevent.has(""+i)){
					String temp =null;
					if(FilesToprevent.getJSONObject(""+i).getString("type").equals("Attach")){
						String[] bits = (FilesToprevent.getJSONObject(""+i).getString("url").replaceAll("\\\\", "/")).split("/");
						String lastOne = bits[bits.length-1];
						temp = lastOne;
					}
					if(FilesToprevent.getJSONObject(""+i).getString("type").equals("Editor")){
						String[] bits = (FilesToprevent.getJSONObject(""+i).getString("url").replaceAll("\\\\", "/")).split("/");
						String lastOne = bits[bits.length-1];
						temp = lastOne;
					}
					if(temp!=null)
					filename.put(temp, "1");
				}
			}
			CommonUtil.getInstance();
			return CommonUtil.deleteDirectory(filePath,filename);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Expects json with diminfo (ExternalWidgets, NewExternalWidgets, DefaultWidgets), urlinfo
	 * (ExtUrlInfo, NewExtUrlInfo, RemovedExtUrlInfo) and properties; a missing key throws. It
	 * writes Editor content to files, merges new widgets into the existing ones and inserts the
	 * rows. It then renames widget keys to the generated ids, stores the dimension row and
	 * dashboard report mappings, and returns the stored configuration with the dummy-to-id map.
	 * Callers delete the old rows first, as saveConfiguration does.
	 */
	private String persistWidgetInfo(long userid,String view,String json, String reqPath, String clientIp, boolean saveExternalOnly) throws Exception {

		JSONObject new_configuration = new JSONObject(json);
		JSONObject diminfo = new_configuration.getJSONObject("diminfo");
		JSONObject urlinfo = new_configuration.getJSONObject("urlinfo");

		JSONObject externalWidgets = diminfo.getJSONObject("ExternalWidgets");

		JSONObject newExtURLInfo = urlinfo.getJSONObject("NewExtUrlInfo");
		JSONObject newExternalWidgets = diminfo.getJSONObject("NewExternalWidgets");

		JSONObject extUrlInfo = urlinfo.getJSONObject("ExtUrlInfo");

		JSONArray removedExternalWidgets = urlinfo.getJSONArray("RemovedExtUrlInfo");

		JSONObject defaultWidgets = diminfo.getJSONObject("DefaultWidgets");

		Iterator it = extUrlInfo.keys();	
		while(it.hasNext()) {
			String current_key = (String)it.next();
			JSONObject widget = extUrlInfo.getJSONObject(current_key);

			// widget and updextWidgetURLInfo are the same object, so the url set and content
			// removed below change the entry in extUrlInfo itself.
			JSONObject updextWidgetURLInfo = extUrlInfo.getJSONObject(current_key);

			if(widget.get("type").equals("Editor") && widget.has("content")) {
				updextWidgetURLInfo.put("url", SaveContent(widget.getString("content"),view,"Editor.html", null, reqPath, clientIp));
				updextWidgetURLInfo.remove("content"); 
			}
			if( externalWidgets.has(current_key) ) {
				JSONArray  newWidgetDimension = externalWidgets.getJSONArray(current_key);
				externalWidgets.put(current_key,(newWidgetDimension));
				extUrlInfo.put(current_key,(updextWidgetURLInfo));
			}

			// Keys containing "dummy" are widgets added on the client and not yet stored. Each is
			// audited as an add, with Attach shown as File and the module set to dashboard for
			// default dashboard views or any view name containing "dashboard".
			if(current_key.indexOf("dummy")!=-1){
				String widgetType= widget.getString("type").equals("Attach") ? "File" : widget.getString("type");
				boolean isDashboard = ManagerialDashBoardUtil.getInstance().getDefaultViews().contains(view)||view.toLowerCase().contains("dashboard");//NO I18N
				String module = isDashboard?"dashboard":"home";//No I18N
				DashBoardUtil.getInstance().addUserAuditLog(module, "widget", "add","Type = "+widgetType+"; Name="+view,null);
			}
		}

		// Each new widget is merged into extUrlInfo, and its dimensions from NewExternalWidgets go
		// into externalWidgets. A new widget with no dimension entry throws before anything is
		// stored.
		it = newExtURLInfo.keys();
		while(it.hasNext()) {
			String current_key = (String)it.next();
			JSONObject widget = newExtURLInfo.getJSONObject(current_key);
			JSONObject newWidgetURLInfo = newExtURLInfo.getJSONObject(current_key);
			if(widget.get("type").equals("Editor") && widget.has("content")) {
				newWidgetURLInfo.put("url", SaveContent(widget.getString("content"),view,"Editor.html", null, reqPath, clientIp));
				newWidgetURLInfo.remove("content");
			}
			JSONArray newWidgetDimension = newExternalWidgets.getJSONArray(current_key);
			externalWidgets.put(current_key, newWidgetDimension);
			extUrlInfo.put(current_key,newWidgetURLInfo);
		}
		// Only the merged ExternalWidgets stays in diminfo, so the stored layout has no separate
		// list for new widgets.
		diminfo.remove("NewExternalWidgets");

		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		// One row per extUrlInfo key, added in key iteration order. The id mapping below walks the
		// same keys in the same order, which holds while extUrlInfo is not changed in between.
		it = extUrlInfo.keys();
		JSONObject FilesToprevent = new JSONObject();
		int i =0;
		while(it.hasNext()) {
			String current_key = (String)it.next();
			Row r = new Row("ExternalWidgetDetail");
			r.set("USERID", userid);
			r.set("VIEWNAME", view);
			r.set("URLINFO", extUrlInfo.get(current_key).toString());
			dobj.addRow(r);
			FilesToprevent.put(""+(i++),extUrlInfo.getJSONObject(current_key));
		} 
		// The list is extended with cached rows matching (VIEWNAME ssp_draft and USERID not the
		// current user) or VIEWNAME ssp_published, the last part only when saving ssp_draft.
		// preventfiles is called only on the else branch, that is, for views other than these two.
		if("ssp_draft".equals(view) || "ssp_published".equals(view))
		{
			DataObject dobj1 = getSSPDataObjectFromCache();
			Criteria criteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), "ssp_draft", QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(new Column("ExternalWidgetDetail", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.NOT_EQUAL));
			if("ssp_draft".equals(view)) criteria = criteria.or(new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), "ssp_published", QueryConstants.EQUAL));
			Iterator itr = dobj1.getRows("ExternalWidgetDetail", criteria);
			while(itr.hasNext())
			{
				Row r = (Row)itr.next();
				String urlInfo = (String)r.get("URLINFO");
				FilesToprevent.put(""+(i++),(new JSONObject(urlInfo)));
			}
		}

		else
		preventfiles(view,FilesToprevent);

		// add returns the DataObject carrying the EXTWIDGETID values the database generated.
		dobj = ResourcesUtil.getInstance().add(dobj);

		// Each removed widget is stored as a row under view+"_rm" so getUrlInfo can return it as
		// RemovedExtUrlInfo.
		DataObject dobjRmdExtWidgets = DataAccessUtil.getInstance().constructDataObject();
		int removedExternalWidgetsCount = removedExternalWidgets.length();
		for(i =0; i < removedExternalWidgetsCount; i++ ) {
			Row r = new Row("ExternalWidgetDetail");
			r.set("USERID", userid);
			r.set("VIEWNAME", view+"_rm");
			r.set("URLINFO", removedExternalWidgets.get(i).toString());
			dobjRmdExtWidgets.addRow(r);
		}
		dobjRmdExtWidgets = ResourcesUtil.getInstance().add(dobjRmdExtWidgets);

		JSONObject dummyVsActualId = new JSONObject();
		it = extUrlInfo.keys();
		Iterator rowIt = dobj.getRows("ExternalWidgetDetail");

		JSONObject urlInfoToBeInsertedTmp = new JSONObject();
		JSONObject dimInfoToBeInsertedExternalTmp = new JSONObject();

		// Pairs keys and inserted rows by position, relying on rows coming back in insertion
		// order. For example, keys ["dummy1","12"] with new ids 40 and 41 map dummy1 to 40 and 12
		// to 41. Existing widgets also get new ids, because their old rows were deleted before
		// this call.
		while(it.hasNext() && rowIt.hasNext()) {
			Row r = (Row) rowIt.next();
			String dummyKey = (String) it.next();

			//Associate dummy widget ID with actual ID after adding external widget details into database
			urlInfoToBeInsertedTmp.put((r.get("EXTWIDGETID")).toString(), (extUrlInfo.optJSONObject(dummyKey)));
			dimInfoToBeInsertedExternalTmp.put((r.get("EXTWIDGETID")).toString(), (externalWidgets.opt(dummyKey)));

			dummyVsActualId.put(dummyKey, r.get("EXTWIDGETID"));
		}

		extUrlInfo = urlInfoToBeInsertedTmp;
		externalWidgets = dimInfoToBeInsertedExternalTmp;
		diminfo.put("ExternalWidgets",externalWidgets);
		dimInfoToBeInsertedExternalTmp = null;
		extUrlInfo = null;

		// Properties are stored inside diminfo as "props"; getWidgetsInfo splits them back out.
		diminfo.put("props", new_configuration.getJSONObject("properties"));

		// saveExternalOnly is set when the caller kept the dimension row, so no new dimension row
		// is added.
		if(!saveExternalOnly) {
			DataObject dimensionObject = DataAccessUtil.getInstance().constructDataObject();
			Row dimensionRow = new Row("WidgetDimensionDetail");
			
			// "DashboardView_12" stores DASHBOARDID 12, and a non-numeric suffix throws. Other
			// views store their default dashboard id unless the lookup gives -1.
			if(view.startsWith("DashboardView_")){
				dimensionRow.set("DASHBOARDID", Long.valueOf(StringUtils.replace(view, "DashboardView_","")));
				
			}
			else {
				long dashboardId = ManagerialDashBoardUtil.getInstance().getDefaultDashboardId(view);
				if(dashboardId != -1L) {
					dimensionRow.set("DASHBOARDID", dashboardId);
				}
			}
			
			dimensionRow.set("USERID", userid);
			dimensionRow.set("VIEWNAME", view);
			dimensionRow.set("DIMINFO", diminfo.toString());
			dimensionObject.addRow(dimensionRow);
			ResourcesUtil.getInstance().add(dimensionObject);
			
			try{
				
				// Rewrites the report mappings for the view's DVDID: existing rows are deleted,
				// then one row is added per DefaultWidgets key. "custom_7" gives widget 7 as
				// CustomWidget, "3_55" gives widget 3 with report 55 as CustomReport, and "4"
				// gives widget 4 with the module name looked up by that number. MODULEID is the
				// moduleIds entry at the position of the module name in moduleNames.
				if(view.startsWith("DashboardView_")) {
					String viewId = view.replace("DashboardView_","");
					String dvdid = ManagerialDashBoardUtil.getInstance().getDVDID(viewId);

					Criteria crit1 = new Criteria(new Column("DashboardViewToReportMapping", "DVDID"),dvdid,QueryConstants.EQUAL);
					ResourcesUtil.getInstance().delete(crit1);

					//Widget Association with Report
					it = defaultWidgets.keys();
					while (it.hasNext()){
						String reportId = null;
						String widgetId = (String)it.next();
						boolean isCustomWidget = false;
						if(widgetId.indexOf('_') != -1){
							String ids[] = widgetId.split("_");
							if(ids[0].equals("custom")){
								widgetId = ids[1];
								reportId = null;
								isCustomWidget = true;
							}else{
								widgetId = ids[0];
								reportId = ids[1];
							}

						}
						DataObject dObj=DataAccessUtil.getInstance().constructDataObject();
						Row row = new Row("DashboardViewToReportMapping");
						row.set("WIDGETID",widgetId);
						row.set("DVDID",dvdid);
						String moduleName = "";
						if(reportId != null){
							row.set("REPORTID",reportId);
							moduleName = "CustomReport";
						}else if(isCustomWidget){
							moduleName = "CustomWidget";
						}else{
							moduleName = (String)ManagerialDashBoardUtil.getInstance().dashboardwidgetIdVsModuleName.get(Integer.parseInt(widgetId));
						}
						Number moduleId = (Number) ManagerialDashBoardUtil.getInstance().moduleIds.get(ManagerialDashBoardUtil.getInstance().moduleNames.indexOf(moduleName));
						row.set("MODULEID",moduleId.longValue());

						dObj.addRow(row);
						// Each mapping row is added in its own call, so a failure part way leaves
						// the earlier rows stored.
						ResourcesUtil.getInstance().add(dObj);
					}
					// The dashboard view cache is cleared so later reads see the new mappings.
					ManagerialDashBoardUtil.getInstance().emptyDashboardViewCache();
				}

			}catch(Exception ex){
				// A mapping failure is logged and swallowed; the dimension row added above stays
				// stored.
				logger.log(Level.SEVERE,"Error in updating the DASHBOARDVIEWTOREPORTMAPPING table");
				ex.printStackTrace();
			}

		}

		JSONObject response = new JSONObject();
		// A full save reads the stored configuration back through getWidgetsInfo. An external-only
		// save returns the merged diminfo and fresh url info instead.
		if(!saveExternalOnly) {
			String configuration = getWidgetsInfo(userid, view);
			response.put("configuration", new JSONObject(configuration));
		} else {
			response.put("diminfo", diminfo);
			response.put("urlinfo", getUrlInfo(userid, view));
		}
		response.put("externalWidgetsIDMapping", dummyVsActualId);
		return response.toString();
	}

	/**
	 * synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized SelfServiceUtil getInstance() throws Exception {
		if(ssUtil == null) {
			ssUtil = new SelfServiceUtil();
		}
		return ssUtil;
	}

	/**
	 * Moves the user's uploaded temp file into custom/widgets/SSP, SSP_<id> or esm and returns its
	 * path without "..". ESM means an MDH setup with a negative helpdesk id, and it also selects
	 * the widget_esm upload category. On a name clash the file goes through the temp folder and is
	 * saved as <name>_1.html up to <name>_99.html, using the first free name.
	 */
	public String moveAttachmentToCustom(String uniqueId) throws Exception {	
		boolean isDefaultHelpdesk = MDHSettings.getInstance().isDefaultHelpdesk(null);
		long helpdeskId = MDHThreadLocal.getHelpdesk();
		String destPath = File.separator+"custom"+File.separator+"widgets"+File.separator+ (isDefaultHelpdesk? "SSP" : ("SSP_"+helpdeskId) );
		boolean isEsm = MDHSettings.getInstance().isMDHSetup() && (helpdeskId < 0L);
		if(isEsm) {
			destPath = File.separator+"custom"+File.separator+"widgets"+File.separator+"esm" ;
		}

		String url = "";
		File attachFile = null;
		AttachmentAPIUtil attachmentAPIUtil = AttachmentAPIUtil.getInstance();
		try {
			attachFile = attachmentAPIUtil.getUploadedTmpFile(Long.parseLong(uniqueId), ServiceDeskUtil.getInstance().getUserId(), isEsm ? "widget_esm" :"widget_dashboard", false);

			File moveFile = new File(".."+destPath+File.separator+attachFile.getName());

			if(moveFile.exists()) {
				String tempPath = File.separator + "custom" + File.separator + "widgets" + File.separator + "temp";
				File tempFolder = new File(".."+tempPath);
				if(!tempFolder.exists()) tempFolder.mkdirs();

				File tempFile = new File(".."+tempPath+File.separator+attachFile.getName());
				Files.move(Paths.get(attachFile.getCanonicalPath()),Paths.get(tempFile.getCanonicalPath()),StandardCopyOption.REPLACE_EXISTING);

				String filename = attachFile.getName().substring(0, attachFile.getName().lastIndexOf("."));
				for(int i=1; i<100; i++) {
					moveFile = new File(".."+destPath+File.separator+filename+"_"+i+".html");

					if(!moveFile.exists()) {
						Files.move(Paths.get(tempFile.getCanonicalPath()),Paths.get(moveFile.getCanonicalPath()),StandardCopyOption.REPLACE_EXISTING);

						url = destPath+File.separator+moveFile.getName();

						return url;
					}
				}
			}
			else {
				moveFile.getParentFile().mkdirs();
				Files.move(Paths.get(attachFile.getCanonicalPath()),Paths.get(moveFile.getCanonicalPath()),StandardCopyOption.REPLACE_EXISTING);
				url = destPath+File.separator+attachFile.getName();
			}
		}
		finally {
			// The temp upload is deleted whether the move succeeded or threw.
			if(attachFile != null)
				AttachmentAPIUtil.deleteTmpFile(attachFile);
		}
		return url;
	}

	/**
	 * For ssp_published and esm_published the argument is an upload id whose file is moved; for
	 * other views it is taken as an existing path. The entry is stored as an Attach widget owned
	 * by the current user. Returns the new id, title and url.
	 */
	public JSONObject addWidgetEntryZC(String uniqueIdOrFilepath, String title, String view) throws Exception {	
		String url = "";
		if(view.equals("ssp_published") || view.equals("esm_published")) {
			url = moveAttachmentToCustom(uniqueIdOrFilepath);
		}
		else {
			url = uniqueIdOrFilepath;
		}
		long userid = ServiceDeskUtil.getInstance().getUserId();
		JSONObject zcWidget = new JSONObject();
		zcWidget.put("url", url);
		zcWidget.put("type", "Attach");
		zcWidget.put("title", title);
		// The file name is the last element of the url, so "/custom/widgets/SSP/a.html" gives
		// "a.html".
		String path=java.nio.file.Paths.get(url).getFileName().toString();
		zcWidget.put("filename", path);
		if(view.equals("esm_published")) {
			Criteria viewCrit = new Criteria(Column.getColumn("ExternalWidgetDetail","VIEWNAME"),view,QueryConstants.EQUAL);
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("ExternalWidgetDetail"));
			// The count column is aliased as EXTWIDGETID so getFirstValue can read it under that
			// name.
			Column countColumn = Column.getColumn("ExternalWidgetDetail","EXTWIDGETID").count();
			countColumn.setColumnName("EXTWIDGETID");
			countColumn.setTableAlias("ExternalWidgetDetail");	
			sqImpl.addSelectColumn(countColumn);
			sqImpl.setCriteria(viewCrit);
			DataObject viewDO=DataAccessUtil.getInstance().get(sqImpl);
			Integer count=(Integer)viewDO.getFirstValue("ExternalWidgetDetail","EXTWIDGETID");
			// esm_published allows at most 30 widgets; the 31st add throws before anything is
			// inserted.
			if(count>=30) {
				throw new Exception("You have reached maximum limit 30");
			}
		}
		
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();

		Row r = new Row("ExternalWidgetDetail");

		r.set("USERID", userid);
		r.set("VIEWNAME", view);
		r.set("URLINFO", zcWidget.toString());
		dobj.addRow(r);

		dobj = ResourcesUtil.getInstance().add(dobj);

		JSONObject response = new JSONObject();
		Iterator rowIt = dobj.getRows("ExternalWidgetDetail");
		if(rowIt.hasNext()) {
			Row row = (Row) rowIt.next();
			response.put("widgetId", row.get("EXTWIDGETID"));
			response.put("widgetTitle", title);
			response.put("url", url);
		}

		return response;
	}

	/**
	 * A null uniqueIdOrFilepath updates only the title. Otherwise the new file is moved into
	 * place, or for HtmlSnippet the given path is used as is. The old .html or .htm file is
	 * deleted, and url and filename are replaced. When no row has the id, nothing changes and the
	 * returned url is "".
	 */
	public JSONObject updateWidgetEntryZC(String uniqueIdOrFilepath, String newTitle, String widgetId, String widgetFolder) throws Exception {	
		widgetFolder = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(widgetFolder);
		boolean updateTitleOnly = uniqueIdOrFilepath == null;
		String fileUrl = "";

		SelectQuery query = new SelectQueryImpl(new Table("ExternalWidgetDetail"));
		Criteria idCriteria = new Criteria(new Column("ExternalWidgetDetail","EXTWIDGETID") , widgetId ,QueryConstants.EQUAL, false);
		query.addSelectColumn(Column.getColumn("ExternalWidgetDetail", "*"));
		query.setCriteria(idCriteria);

		DataObject dobj = ResourcesUtil.getInstance().get(query);

		if(dobj.containsTable("ExternalWidgetDetail")) {
			Row row = dobj.getFirstRow("ExternalWidgetDetail");
			JSONObject urlInfo = new JSONObject(row.getString("URLINFO"));
			if(!updateTitleOnly) {
				String newFilepath = "";
				if (!widgetFolder.equals("HtmlSnippet")) {
					newFilepath = moveAttachmentToCustom(uniqueIdOrFilepath);
				} else {
					newFilepath = uniqueIdOrFilepath;
				}
				// Splits on "/" only, so the new filename is the text after the last forward
				// slash.
				String[] urlArr = newFilepath.split("/");

				String newFilename = urlArr[urlArr.length - 1];
				String oldFilename = urlInfo.optString("filename");

				if (oldFilename != null && !oldFilename.equals("")) {
					if (oldFilename.endsWith(".html") || oldFilename.endsWith(".htm")) {
						oldFilename = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(oldFilename);
						String filePath = "";
						if(!MDHSettings.getInstance().isDefaultHelpdesk(null)) {
							filePath = ".." + File.separator + "custom" + File.separator + "widgets" + File.separator + "SSP_" + MDHThreadLocal.getHelpdesk() + File.separator + widgetFolder;
						}
						else {
							filePath = ".." + File.separator + "custom" + File.separator + "widgets" + File.separator + "SSP" + File.separator + widgetFolder;
						}

						// For ESM helpdesks the esm folder is used whatever widgetFolder says.
						if(MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.getHelpdesk() < 0L ) {
							filePath=".."+File.separator+"custom"+File.separator+"widgets"+File.separator+ "esm" + File.separator;
						}
						
						File oldFile = new File(filePath + File.separator + oldFilename);
						if (oldFile.exists()) {
							oldFile.delete();
						}
					}
				}
				urlInfo.put("url", newFilepath);
				urlInfo.put("filename", newFilename);
			}
			urlInfo.put("title", newTitle);

			row.set("URLINFO", urlInfo.toString());
			dobj.updateRow(row);
			ResourcesUtil.getInstance().update(dobj);

			fileUrl = urlInfo.optString("filename");
		}

		JSONObject response = new JSONObject();
		response.put("widgetId", widgetId);
		response.put("widgetTitle", newTitle);
		response.put("url", fileUrl);

		return response;
	}

	/**
	 * Reads the widget's filename and view, deletes the database row even when no row was found,
	 * then deletes the .html or .htm file from the folder matching the view. The audit entry is
	 * written only when a file was deleted.
	 */
	public JSONObject deleteWidgetEntryZC(String widgetId) throws Exception {	
		String fileToDelete = "";
        String viewName = "";

		SelectQuery query = new SelectQueryImpl(new Table("ExternalWidgetDetail"));
		Criteria idCriteria = new Criteria(new Column("ExternalWidgetDetail","EXTWIDGETID") , widgetId ,QueryConstants.EQUAL, false);
		query.addSelectColumn(Column.getColumn("ExternalWidgetDetail", "*"));
		query.setCriteria(idCriteria);

		DataObject dobj = ResourcesUtil.getInstance().get(query);

		if(dobj.containsTable("ExternalWidgetDetail")) {
			Row row = dobj.getFirstRow("ExternalWidgetDetail");
			JSONObject urlInfo = new JSONObject(row.getString("URLINFO"));

			fileToDelete = urlInfo.optString("filename");
			viewName = row.getString("VIEWNAME");
		}

		ResourcesUtil.getInstance().delete(idCriteria);

		if(fileToDelete != null && !fileToDelete.equals("")) { 
			if (fileToDelete.endsWith(".html") || fileToDelete.endsWith(".htm")) {
				fileToDelete = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(fileToDelete);
				String filePath = "..".concat(File.separator).concat("custom").concat(File.separator)
						.concat("widgets").concat(File.separator).concat("SSP");

				// Snippets on a non-default helpdesk 7 live in SSP_7/HtmlSnippet_7, matching the
				// folder SaveContent writes to.
				if ("ssp_html_snippet".equals(viewName)) {
					long deskId = MDHThreadLocal.getHelpdesk();
					if (!MDHSettings.getInstance().isDefaultHelpdesk(null)) {
						filePath = filePath.concat("_").concat(String.valueOf(deskId)).concat(File.separator)
								.concat("HtmlSnippet_").concat(String.valueOf(deskId));
					} else {
						filePath = filePath.concat(File.separator).concat("HtmlSnippet");
					}
				} else if ("esm_published".equals(viewName)) {
					filePath = "..".concat(File.separator).concat("custom").concat(File.separator).concat("widgets")
							.concat(File.separator).concat("esm");
				}
				File oldFile = new File(filePath.concat(File.separator).concat(fileToDelete));
				if (oldFile.exists()) {
					oldFile.delete();
					DashBoardUtil.getInstance().addUserAuditLog("Widget", "Requester Homepage - Advanced", "Delete","ID - " + widgetId, null);
				}
				
			}
		}

		JSONObject response = new JSONObject();
		response.put("widgetId", widgetId);

		return response;
	}

	/**
	 * Returns only the Attach widgets of the published view, keyed by widget id: esm_published on
	 * ESM helpdesks, otherwise ssp_published.
	 */
	public JSONObject fetchWidgets() throws Exception {	
		String view = (MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.getHelpdesk()<0)? "esm_published" : "ssp_published";
		DataObject dobj = getSSPDataObjectFromCache();
		Criteria criteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL);
		Iterator itr = dobj.getRows("ExternalWidgetDetail", criteria);
		int i=0;
		JSONObject response = new JSONObject();
		while(itr.hasNext())
		{
			Row r = (Row)itr.next();
			String urlInfo = (String)r.get("URLINFO");
			JSONObject info = new JSONObject(urlInfo);
			String type = info.optString("type");
			if("Attach".equals(type))
			{
				String wid = (r.get("EXTWIDGETID")).toString();
				response.put(""+wid, new JSONObject(urlInfo));
			}
		}
		return response;
	}

	/**
	 * Looks up the widget id among cached ssp_published rows only and returns just its title.
	 */
	public JSONObject fetchWidgetName(Long widId) throws Exception {	
		String view = "ssp_published";
		
		DataObject dobj = getSSPDataObjectFromCache();

		Criteria criteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(new Column("ExternalWidgetDetail", "EXTWIDGETID"), widId, QueryConstants.EQUAL));
		Row row = dobj.getRow("ExternalWidgetDetail", criteria);
		String urlInfo = (String)row.get("URLINFO");
		
		JSONObject info = new JSONObject(urlInfo);
		return new JSONObject().put("title", info.getString("title"));
	}
	
	/**
	 * Returns "{}" when the view has no dimension row. Otherwise it returns diminfo without props,
	 * the url info, and props as "properties", the layout persistWidgetInfo accepts. Stored
	 * dimensions without "props" throw.
	 */
	public String getWidgetsInfo(long userid, String view) throws Exception {

		String dimensions = getDimensionInfo(userid,view);

		if(dimensions.length() == 0 ) {
			return "{}";
		}

		JSONObject urlinfo = getUrlInfo(userid,view);
		JSONObject diminfo = new JSONObject(dimensions);

		JSONObject properties = diminfo.getJSONObject("props");
		diminfo.remove("props");

		JSONObject response = new JSONObject();
		response.put("diminfo", diminfo);
		response.put("urlinfo", urlinfo);
		response.put("properties", properties);

		return response.toString();
	}

	/**
	 * Layouts saved without a user belong to the system user.
	 */
	public String getWidgetsInfo(String view) throws Exception { 
		long defaultWidgetUserID = ServiceDeskUtil.getInstance().getSystemUser();
		return getWidgetsInfo(defaultWidgetUserID,view);
	}

	public void removeWidgetInfo(long userid, String view) throws Exception {
		removeWidgetInfo(userid, view, true);
	}

	/**
	 * With removeDimension false the dimension row is kept and only the external widget rows are
	 * deleted.
	 */
	public void removeWidgetInfo(long userid, String view, boolean removeDimension) throws Exception{
		if(removeDimension) removeDimensionInfo(userid,view);
		removeUrlInfo(userid,view);
	}

	public String saveConfiguration(HttpServletRequest request,String view,String json) throws Exception{
		long defaultWidgetUserID = ServiceDeskUtil.getInstance().getSystemUser();
		return saveConfiguration(request, defaultWidgetUserID, view, json);
	}

	/**
	 * The request must be a SecurityRequestWrapper because of the cast. The "view" parameter picks
	 * the folder for moved attachments, and the dimension row is always replaced.
	 */
	public String saveConfiguration(HttpServletRequest request, long userid, String view, String json) throws Exception {
		String reqPath = ((SecurityRequestWrapper) request).getValidatedRequestPath(); 
		return saveConfiguration(userid, view, json, request.getParameter("view"), reqPath, true, SDPAPIUtil.getClientIP(request));
	}
	
	/**
	 * Validation and attachment moves run before the stored rows are deleted, so an invalid URL
	 * leaves the saved layout untouched. The new rows are then written with saveExternalOnly set
	 * to the opposite of removeDimension.
	 */
	public String saveConfiguration(long userid, String view,String json, String reqView, String reqPath, boolean removeDimension, String clientIp) throws Exception{

		checkExternalURL(json);
		json = updateAttachURLs(json,reqView,reqPath);
		
		removeWidgetInfo(userid,view,removeDimension);
		return persistWidgetInfo(userid,view,json, reqPath, clientIp, !removeDimension);
		
	}

	private void checkExternalURL(String json) throws Exception{
		String scheme = new SDClientUtil().getRequestScheme();
		
		JSONObject config = new JSONObject(json);
		JSONObject urlinfo = config.getJSONObject("urlinfo");
		JSONObject extUrlInfo = urlinfo.getJSONObject("ExtUrlInfo");

		Iterator it = extUrlInfo.keys();	
		while(it.hasNext()) {
			String widgetId = (String)it.next();
			JSONObject widget = extUrlInfo.getJSONObject(widgetId);
			String widgetType = widget.getString("type");

			if("URL".equals(widgetType)) {
				String url= widget.getString("url")  ;
				if(url.equals("") || (scheme.equals("https") && !url.startsWith("https"))) {
					throw new Exception("Invalid url provided");
				}
			}
		}
	}
	
	/**
	 * Same check for an array of entries; non-object entries and entries without type are skipped.
	 */
	public void checkExternalURL(JSONArray json) throws Exception{
		String scheme = new SDClientUtil().getRequestScheme();
		int jsonLen = json.length();
		for(int i=0;i<jsonLen;i++) {
			JSONObject detailJson = json.optJSONObject(i);
			if(detailJson != null) {
				String type = detailJson.optString("type");
				if(type.equals("URL")) {
					String url = detailJson.optString("url");
					if(url.equals("") || (scheme.equals("https") && !url.startsWith("https"))) {
						throw new Exception("Invalid url provided");
					}
				}
			}
		}
	}
	
	/**
	 * Attach and Editor entries that carry an upload "id" have the file moved into the view's
	 * folder, their url set to the new path and the id removed. Stored widgets without a new
	 * upload get their url reset from the cached row, so a url sent by the client for them is not
	 * kept. Returns the JSON re-serialized.
	 */
	private String updateAttachURLs(String json, String view, String reqPath) throws Exception{
		JSONObject config = new JSONObject(json);
		JSONObject urlinfo = config.getJSONObject("urlinfo");
		JSONObject extUrlInfo = urlinfo.getJSONObject("ExtUrlInfo");

		Iterator it = extUrlInfo.keys();	
		while(it.hasNext()) {
			String widgetId = (String)it.next();
			JSONObject widget = extUrlInfo.getJSONObject(widgetId);
			String widgetType = widget.getString("type");

			boolean isUpdated = false;
			if("Attach".equals(widgetType) || "Editor".equals(widgetType)){ // if it has id, move its uploaded file into the widgets folder of the view
				if(widget.has("id")) {
					String uniqueId =  widget.get("id").toString();
					String destPath = "";
					String filSep=File.separator;
					if(view != null) {
						view = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(view);
					}
					boolean isDefaultHelpdesk = MDHSettings.getInstance().isDefaultHelpdesk(null);
					long helpdeskId = MDHThreadLocal.getHelpdesk();
					String viewFolder = view;

					// The request path picks the folder. For example, /DashBoardView.do with view
					// "12" on helpdesk 7 gives DashBoard_7/DashboardView_12. Unknown paths use the
					// view name itself as the folder.
					if(reqPath.equals("/DashBoardView.do")){
						viewFolder = (isDefaultHelpdesk? "DashBoard" : ("DashBoard_"+helpdeskId))+filSep+"DashboardView_"+view;
					}else if (reqPath.equals("/DashBoard.do")){
						viewFolder = (isDefaultHelpdesk? "DashBoard" : ("DashBoard_"+helpdeskId))+filSep+view;

					}else if(reqPath.equals("/SSCustomizeView.do")){
						viewFolder = "SSP"+(isDefaultHelpdesk? "" : "_"+helpdeskId);
					}
					else if(reqPath.startsWith("/ui/home") || reqPath.startsWith("/dashboard")){
						viewFolder = "HomePage"+(isDefaultHelpdesk? "" : "_"+helpdeskId)+filSep+view;
					}
					destPath = filSep+"custom"+filSep+"widgets"+filSep+viewFolder;
					File destFolder = new File(".."+destPath);
					if(!destFolder.exists()) destFolder.mkdirs();

					AttachmentAPIUtil attachmentAPIUtil = AttachmentAPIUtil.getInstance();
					File attachFile = null;
					try {
						// Uploads here are always fetched from the widget_dashboard category,
						// unlike moveAttachmentToCustom.
						attachFile = attachmentAPIUtil.getUploadedTmpFile(Long.parseLong(uniqueId), ServiceDeskUtil.getInstance().getUserId(), "widget_dashboard", false);

						File moveFile = new File(".."+destPath+File.separator+attachFile.getName());

						// Name clashes are handled as in moveAttachmentToCustom: via the temp
						// folder to the first free <name>_1.html up to <name>_99.html.
						if(moveFile.exists()) {
							String tempPath = File.separator + "custom" + File.separator + "widgets" + File.separator + "temp";
							File tempFolder = new File(".."+tempPath);
							if(!tempFolder.exists()) tempFolder.mkdirs();

							File tempFile = new File(".."+tempPath+File.separator+attachFile.getName());
							Files.move(Paths.get(attachFile.getCanonicalPath()),Paths.get(tempFile.getCanonicalPath()),StandardCopyOption.REPLACE_EXISTING);

							String filename = attachFile.getName().substring(0, attachFile.getName().lastIndexOf("."));
							for(int i=1; i<100; i++) {
								moveFile = new File(".."+destPath+File.separator+filename+"_"+i+".html");

								if(!moveFile.exists()) {
									Files.move(Paths.get(tempFile.getCanonicalPath()),Paths.get(moveFile.getCanonicalPath()),StandardCopyOption.REPLACE_EXISTING);

									widget.put("url", destPath+File.separator+moveFile.getName());
									break;
								}
							}
						}
						else {
							Files.move(Paths.get(attachFile.getCanonicalPath()),Paths.get(moveFile.getCanonicalPath()),StandardCopyOption.REPLACE_EXISTING);
							widget.put("url", destPath+File.separator+attachFile.getName());
						}
						isUpdated = true;
						widget.remove("id");
					}
					finally {
						if(attachFile != null)
							AttachmentAPIUtil.deleteTmpFile(attachFile);
					}
				}
			} else {
				continue;
			}
			// Keys starting with "dummy" have no stored row, so only stored widgets are looked up.
			if(!widgetId.startsWith("dummy") && !isUpdated) {

				DataObject dobj = getSSPDataObjectFromCache();
				Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail","EXTWIDGETID") , widgetId  ,QueryConstants.EQUAL, false);

				Iterator itr = dobj.getRows("ExternalWidgetDetail",viewCriteria);
				if(itr.hasNext()) {
					Row r = (Row)itr.next();
					String urlInfo = (String)r.get("URLINFO");
					String widgetUrl = (new JSONObject(urlInfo)).optString("url");

					widget.put("url", widgetUrl);
				}
			}
		}

		return config.toString();

	}

	/**
	 * Adds a new dimension row that holds only props: max_cols always, and min_height only on MSP
	 * or SCP. Existing rows are not deleted, and getDimensionInfo concatenates all rows, so the
	 * caller must remove the old row first. The DASHBOARDID taken from the view name is
	 * overwritten by dashboardId.
	 */
	public void saveNumberOfColumns(Long dashboardId, Long userid, String view , int max_cols, int min_height) throws Exception {

		JSONObject properties = new JSONObject();
		JSONObject propJson = new JSONObject();

		propJson.put("max_cols", max_cols);

		if(ServiceDeskUtil.isMSPOrSCP()){
			propJson.put("min_height", min_height);
		}
		properties.put("props", propJson);


		DataObject dimensionObject = DataAccessUtil.getInstance().constructDataObject();
		Row dimensionRow = new Row("WidgetDimensionDetail");
		if(view.startsWith("DashboardView_")){
			dimensionRow.set("DASHBOARDID", Long.valueOf(StringUtils.replace(view, "DashboardView_","")));

		}

		dimensionRow.set("USERID", userid);
		dimensionRow.set("VIEWNAME", view);
		dimensionRow.set("DIMINFO", properties.toString());
		dimensionRow.set("DASHBOARDID", dashboardId); 

		dimensionObject.addRow(dimensionRow);
		ResourcesUtil.getInstance().add(dimensionObject);

	}   


	/**
	 * True only when the user's row exists and DIMINFO has a key besides "props". For example,
	 * {"props":{}} gives false and {"props":{},"DefaultWidgets":{}} gives true. Errors are printed
	 * and give false.
	 */
	public boolean isDimensionInfoExist(Long userId,String view) throws Exception{
		boolean hasDimensionInfo = false;
		try {
			DataObject dobj = WidgetUtil.getInstance().getWidgetDimensionDObjFromCache();
			Criteria useridCriteria = new Criteria(new Column("WidgetDimensionDetail", "USERID"), userId, QueryConstants.EQUAL);
			Criteria viewCriteria = new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), view, QueryConstants.EQUAL);
			Row dimensionRow = dobj.getRow("WidgetDimensionDetail", useridCriteria.and(viewCriteria));
			boolean hasCustomization = (dimensionRow != null);
			if(hasCustomization){
				JSONObject dimensionJSON = new JSONObject((String)dimensionRow.get("DIMINFO"));
				int size = dimensionJSON.length();

				if (dimensionJSON.has("props")){  
                    if(size > 1)  
                        hasDimensionInfo = true; 
				}else if(size > 0){ 
					hasDimensionInfo = true;
				}
			}
		}catch(Exception ee) {
			ee.printStackTrace();
		}

		return hasDimensionInfo;
	}

	/**
	 * Defaults to 2 when there is no row, no props or no max_cols.
	 */
	public int getNumberOfColumnsForView(Long userId,String view) throws Exception {

		String dimensionInfo = getDimensionInfo(userId,view);
		int numberOfColumns = 2;
		if ( dimensionInfo.length() == 0) return numberOfColumns;
		JSONObject dimensionJSON = new JSONObject(dimensionInfo);
		if (dimensionJSON.has("props")) {
			JSONObject properties = dimensionJSON.getJSONObject("props");
			if (properties.has("max_cols"))
				numberOfColumns = properties.getInt("max_cols");
		}

		return numberOfColumns;
	}

	/**
	 * Defaults to 300 when there is no row, no props or no min_height.
	 */
	public int getDashboardMinHeight(Long userId,String view) throws Exception {

		String dimensionInfo = getDimensionInfo(userId,view);
		int minheight = 300;
		if ( dimensionInfo.length() == 0) return minheight;
		JSONObject dimensionJSON = new JSONObject(dimensionInfo);
		if (dimensionJSON.has("props")) {
			JSONObject properties = dimensionJSON.getJSONObject("props");
			if (properties.has("min_height"))
				minheight = properties.getInt("min_height");
		}

		return minheight;
	}

	/**
	 * Number of external widget rows of the user in that view.
	 */
	public int getExternalWidgetCount(long userId,String dashboardViewName) throws Exception {
		return getUrlInfoForDashboard(userId,dashboardViewName).length();
	}
	/**
	 * -1 when the view has no dimension row, 0 when DefaultWidgets is missing or null, otherwise
	 * the number of DefaultWidgets keys.
	 */
	public int getDefaultAndCustomWidgetsCount(long userId,String dashboardViewName) throws Exception {

		String diminfoString = getDimensionInfo(userId,dashboardViewName);
		if(diminfoString.length() == 0) return -1;

		JSONObject diminfoJSON = new JSONObject(diminfoString);
		if(diminfoJSON.isNull("DefaultWidgets")) return 0;

		JSONObject defaultWidgets = diminfoJSON.getJSONObject("DefaultWidgets");
		return defaultWidgets.length();

	}
}
