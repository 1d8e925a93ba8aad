/*
 * Builds self-help suggestions (announcements and solutions) for requesters from a text search,
 * and keeps monthly counts of requests cancelled after suggestions were shown.
 * getSuggestionsForAckMail is the entry point for acknowledgment mail: it checks that Lucene
 * search, the global suggestion setting, the template kind and the creator type all allow
 * suggestions. It then builds search text with getSearchStringForAckMail and passes it to the
 * announcement and solution string builders. Their output replaces the "$AutoSuggestContent" token
 * in a configured template. Except getAnnouncementDetailsAsJSON, each method catches its own
 * exceptions, logs them and returns null, "null" or false instead of throwing.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.action.SettingsAction;
import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SuggestUtil {

    /**
     * Shared by all methods for INFO tracing of inputs, FINE dumps of intermediate results and
     * SEVERE reports from the catch blocks.
     */
    private static Logger logger = Logger.getLogger(SuggestUtil.class.getName());
    /**
     * Single shared instance, created lazily by getInstance; the class keeps no other per-instance
     * state.
     */
    private static SuggestUtil suggestUtil = null;
    /**
     * Separator appended after each term when the search text is assembled, so adjacent fields do
     * not run together.
     */
    private static final String BLANK_SPACE = " ";
    
    public static SuggestUtil getInstance() {
        
        try {
            // Created on the first call and returned unchanged on later calls.
            if (suggestUtil == null)
            {
                suggestUtil = new SuggestUtil();
            }
            return suggestUtil;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception occured while creating an instance of SuggestUtil",e);
            return null;
        }
    }


    /**
     * Returns at most count announcement ids that match searchstr and that userId may view.
     * Returns null, never an empty list, when Lucene search is off, the index finds nothing, none
     * are viewable, or an exception occurs.
     */
    public ArrayList<Long> getAnnouncementIds(String searchstr,int count,Long userId) {
        logger.log(Level.INFO,"Search string: {0}",searchstr);
        ArrayList<Long> searchresult = null;
        try {
            ArrayList<Long> originallist = new ArrayList();
            boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
            if(isEnableLucene) {
                // The module id limits the index search to announcements.
                Long moduleid = LuceneIndexUtil.getInstance().getSearchModuleID("Announcement");
                originallist = LuceneIndexUtil.getInstance().search(moduleid,searchstr);
                logger.log(Level.FINE,"Announcement list: {0}",originallist);
                if(originallist!=null && !originallist.isEmpty()) {
                    // The raw index hits are filtered for the requester, and count is passed along
                    // as the limit, as the "Top" log below reflects.
                    ArrayList validAnnounceList = AnnouncementUtil.getInstance().getViewableAnnounceIdsForRequester(originallist,count,userId);
                    if(validAnnounceList!=null && !validAnnounceList.isEmpty()) {
                        searchresult = validAnnounceList;
                    }
                    logger.log(Level.FINE,"Top {0} of the validSet={1}",new Object[]{count,searchresult});
                }
            }
            return searchresult;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while getting viewable announcement ids for requester",e);
        }
        return searchresult;
    }
    
    /**
     * Thin delegate with no exception handling, so failures in AnnouncementUtil reach the caller.
     * With trimmed true, getAnnouncementStringForAckMail reads entries keyed as "key" plus the id.
     */
    public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> announceids,boolean trimmed) {
        JSONObject announceDetails = AnnouncementUtil.getInstance().getAnnouncementDetails(announceids, trimmed);
        return announceDetails;
    }
    
    /**
     * Returns text rather than a list: the literal "null" when nothing is found or on error. When
     * callfrom is "submit" (case ignored) it returns a set's toString of the ids, such as "[12,
     * 15]". Otherwise it returns the whole JSON object as text, so callers must compare against
     * the string "null".
     */
    public String getSolutionIds(String callfrom,String searchstr,int count,Long userId) {
        logger.log(Level.INFO,"Search string: {0}",searchstr);
        try {
            JSONObject suggestedSolutions = SolutionUtil.getInstance().invokeSearchForSolutionSuggest(searchstr,count,userId);
            logger.log(Level.FINE,"JSON Object received for solutions ids: {0}",suggestedSolutions.keySet());
            if((suggestedSolutions==null) || (suggestedSolutions.length() <= 0)) {
                return "null";
            }
            else {
                Iterator it = suggestedSolutions.keys();
                // A null callfrom throws here and ends in the catch block, which returns "null".
                if(callfrom.equalsIgnoreCase("submit")) {
                    // LinkedHashSet keeps the JSON key iteration order and drops repeated ids.
                    LinkedHashSet topSolutions = new LinkedHashSet();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        JSONObject currentObj = suggestedSolutions.getJSONObject(key);
                        topSolutions.add(currentObj.get("id"));
                    }
                    logger.log(Level.FINE,"Top {0} of the validSet = {1}",new Object[]{count,topSolutions});
                    return topSolutions.toString();
                }
                return suggestedSolutions.toString();
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while getting the Suggested Solution ids",e);
            return "null";
        }
    }
    
    /**
     * Fetches full details for the given solution ids with a -1 count and both flags false. An
     * empty result becomes null, so callers need only a null check.
     */
    public JSONObject getSolutionDetailsAsJSON(ArrayList solnids,Long userId) {
        logger.log(Level.INFO,"Solution ids: {0}",solnids);
        try {
            JSONObject solutions = SolutionUtil.getInstance().suggestedSolutionsAsJsonObject(solnids,-1,false,false,userId);
            if(solutions==null || solutions.length()==0) {
                solutions=null;
            }
            return solutions;
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while getting complete solution details as JSON",e);
        }
        return null;
    }
    /**
     * Adds one cancelled request to the AutoSuggestInfo row for the calendar month of time. A
     * module of "announcement" or "solution" (case ignored) picks the counter. Returns true once
     * the update or insert has run, false on any exception.
     */
    public boolean setRequestCancellationTime(Long time,String module) {
        try {
            logger.log(Level.INFO,"REQUEST CANCELLED DUE TO AUTO SUGGEST from module={0} at {1}", new Object[]{module, new Date(time).getTime()});
            // The default-zone Calendar decides the month. Calendar.MONTH is zero-based, so a time
            // in March gives 2 + 1 = 3 for the MONTH column.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(time));
            Integer year = cal.get(Calendar.YEAR);
            Integer month = cal.get(Calendar.MONTH)+1;
            SelectQuery squery = new SelectQueryImpl(Table.getTable("AutoSuggestInfo"));
            squery.addSelectColumn(Column.getColumn("AutoSuggestInfo", "ID"));
            squery.addSelectColumn(Column.getColumn("AutoSuggestInfo", "ANNOUNCEMENT_COUNT"));
            squery.addSelectColumn(Column.getColumn("AutoSuggestInfo", "SOLUTION_COUNT"));
            Criteria c1 = new Criteria(new Column("AutoSuggestInfo","YEAR"), year, QueryConstants.EQUAL);
            Criteria c2 = new Criteria(new Column("AutoSuggestInfo","MONTH"), month, QueryConstants.EQUAL);
            squery.setCriteria(c1.and(c2));
            DataObject dob = DataAccessUtil.getInstance().get(squery);
            // flag becomes 1 when a row already exists for this year and month. If several rows
            // match, the counts from the last row read are the ones used.
            int flag=0;
            Long announcecount = 0L;
            Long solutioncount = 0L;
            if(dob.containsTable("AutoSuggestInfo"))
            {
                for (Iterator it = dob.getRows("AutoSuggestInfo"); it.hasNext();) {
                    flag=1;
                    Row r = (Row) it.next();
                    announcecount = (Long)r.get("ANNOUNCEMENT_COUNT");
                    solutioncount = (Long)r.get("SOLUTION_COUNT");
                    logger.log(Level.INFO,"Present count in database- Announcement Count={0} Solution Count={1}", new Object[]{announcecount, solutioncount});
                }
            }
            // The update writes the value read above plus one, for example ANNOUNCEMENT_COUNT 4
            // becomes 5, and leaves the other counter as stored.
            if(flag==1) {
                UpdateQuery uquery = new UpdateQueryImpl("AutoSuggestInfo");
                c1 = new Criteria(new Column("AutoSuggestInfo","YEAR"), year, QueryConstants.EQUAL);
                c2 = new Criteria(new Column("AutoSuggestInfo","MONTH"), month, QueryConstants.EQUAL);
                uquery.setCriteria(c1.and(c2));
                if (module.equalsIgnoreCase("announcement")) {
                    uquery.setUpdateColumn("ANNOUNCEMENT_COUNT", announcecount+1);
                }
                else if (module.equalsIgnoreCase("solution")){
                    uquery.setUpdateColumn("SOLUTION_COUNT", solutioncount+1);
                }
                ResourcesUtil.getInstance().update(uquery);
                
            }
            else {
                // The first cancellation of a month inserts a row with the chosen counter at 1 and
                // the other at 0.
                Row r = new Row("AutoSuggestInfo");
                r.set("YEAR",year);
                r.set("MONTH",month);
                if (module.equalsIgnoreCase("announcement")) {
                    r.set("ANNOUNCEMENT_COUNT", new Long(1));
                    r.set("SOLUTION_COUNT", new Long(0));
                }
                else if (module.equalsIgnoreCase("solution")){
                    r.set("ANNOUNCEMENT_COUNT", new Long(0));
                    r.set("SOLUTION_COUNT", new Long(1));
                }
                DataObject dob1 = DataAccessUtil.getInstance().constructDataObject();
                dob1.addRow(r);
                dob1 = ResourcesUtil.getInstance().add(dob1);
            }
            return true;
	}
	catch(Exception e) {
             logger.log(Level.SEVERE,"Error occured while persisting AutoSuggest info",e);
        }
        return false;
    }

    /**
     * Returns the filled suggestion template for a new request's acknowledgment mail. Returns null
     * when a gate fails, no suggestions are found, the template lacks the token, or an error
     * occurs.
     */
    public String getSuggestionsForAckMail(DataObject dObject){
        try{
             String result =null;
             boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
             String autoSugg = GlobalConfigUtil.getInstance().getGlobalConfigValue("IsEnabled","ShowSuggestionsToRequesters");
             String isService = NotificationStringParser.getInstance().getParsedString(dObject,"IsCatalogTemplate");
             // The creator id is parsed from the notification; text that is not a number throws
             // and ends in the catch block, which returns null.
             Long userId = Long.parseLong(NotificationStringParser.getInstance().getParsedString(dObject,"CreatedById"));
             String userType = ServiceDeskUtil.getInstance().getUserType(userId);

             if(isEnableLucene && "true".equals(autoSugg) && "false".equals(isService) && "Requester".equalsIgnoreCase(userType) ){  // Suggestions have to be sent only when isService is false(i.e incident workflow) and creator is not technician
                String searchString = getSearchStringForAckMail(dObject);
                 if(searchString !=null && !searchString.equals(""))
                 {
                    // When the request was raised on behalf of another user, visibility filtering
                    // uses that user instead of the creator.
                    String oboUserId = NotificationStringParser.getInstance().getParsedString(dObject,"OBOUserId");
                    if(oboUserId!=null && !oboUserId.equals(""))
                    {
                        userId = Long.parseLong(oboUserId);
                    }
                    Boolean isHtmlEnabled = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
                    String announce = getAnnouncementStringForAckMail(searchString,userId,isHtmlEnabled);
                    String soln=null;
                    // Solutions are searched only when the setting that hides solutions from
                    // requesters is off.
                    if(!(new SettingsAction().getHideSolutionToReq()))
                    {
                        soln = getSolutionStringForAckMail(searchString,userId,isHtmlEnabled);
                    }

                     if((announce !=null) || (soln!=null))
                     {
                         // A missing part becomes an empty string, so the concatenation never
                         // inserts the word "null".
                         announce = (announce ==null)? "" :   announce;
                         soln = (soln ==null)? "" :   soln;

                         String suggestTokenDef = GlobalConfigUtil.getInstance().getGlobalConfigValue("AutoSuggestToken","ShowSuggestionsToRequesters");
                         // Replaces every occurrence of the token with the announcements followed
                         // by the solutions. result is set only inside the loop, so a template
                         // without the token yields null. For example, "See: $AutoSuggestContent"
                         // with announce "A" and soln "S" becomes "See: AS".
                         while(suggestTokenDef.indexOf("$AutoSuggestContent") >=0 ){
                             int suggestindex = suggestTokenDef.indexOf("$AutoSuggestContent");
                             suggestTokenDef = (suggestTokenDef.substring(0, suggestindex)).concat(announce).concat(soln).concat(suggestTokenDef.substring(suggestindex+"$AutoSuggestContent".length(),suggestTokenDef.length()));
                             result = suggestTokenDef ;
                         }
                     }
                 }
              }
            return result;
             }
        catch(Exception e){
         logger.log(Level.SEVERE,"Exception occured while constructing suggestion content for requester acknowledgment mail",e);
         e.printStackTrace();
         }
        return null;
    }

    /**
     * Builds the search text in this order: category, subcategory and item when CSI_Include is
     * "true", then the title, then the description when Description_Include is "true", all joined
     * by spaces, HTML-stripped and trimmed. For example, Hardware, Printer and title "Paper jam"
     * with description off give "Hardware Printer Paper jam". Returns null on error.
     */
    public String getSearchStringForAckMail(DataObject dObject){
        try{
          String searchString=new String();
          String csiEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("CSI_Include","ShowSuggestionsToRequesters");
          String descEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Description_Include","ShowSuggestionsToRequesters");

          if(csiEnabled.equals("true")){
              // Empty fields are skipped, so they add no extra separators.
              String []fields ={"Category","SubCategory","Item"};
              for(String currentField:fields){
                  String temp = NotificationStringParser.getInstance().getParsedString(dObject,currentField).trim();
                  if(temp !=null && !temp.equals("")){
                      searchString = searchString.concat(temp).concat(BLANK_SPACE);
                  }
              }
          }

          searchString = searchString.concat(NotificationStringParser.getInstance().getParsedString(dObject,"Title")).concat(BLANK_SPACE);
          if(descEnabled.equals("true")) {
             searchString = searchString.concat(NotificationStringParser.getInstance().getParsedString(dObject,"Description"));

          }
          // Stripping after concatenation also removes markup carried in the description; the trim
          // drops the trailing separator.
          searchString = ServiceDeskUtil.getInstance().getHTMLStrippedValue(searchString).trim();
          logger.log(Level.INFO,"SearchString for suggestion search:: {0}",searchString);
          return searchString;
        }
        catch(Exception e){
         logger.log(Level.SEVERE,"Exception occured while constructing the search string for Suggestions search",e);
         return null;
         }
    }

    /**
     * Builds mail content for at most three announcements visible to userId. Each becomes an HTML
     * block with an icon, a linked title and a description, or one plain URL per line when HTML is
     * off. Returns null when no ids or details are found, or on error.
     */
    public String getAnnouncementStringForAckMail(String searchString,Long userId,Boolean isHtmlEnabled){
        try{
          String announce =null;
          ArrayList<Long> announceIds = getAnnouncementIds(searchString,new Integer(3),userId);
          logger.log(Level.FINE,"Announceids:{0}",announceIds);
          if(announceIds !=null && !announceIds.isEmpty()){
              JSONObject announceDetails = getAnnouncementDetailsAsJSON(announceIds,true);
              if(announceDetails !=null && announceDetails.length()>0){
                  String proto = HdServiceDeskUtil.getInstance().getScheme();
                  String webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
                  String url = proto+"://"+webAddr;
                  announce = new String();
                  // Walks announceIds rather than the JSON keys, so the mail keeps the order
                  // returned by getAnnouncementIds. Each entry is read under "key" plus the id,
                  // for example "key42".
                  for(int i=0;i<announceIds.size();i++){
                      String key = "key".concat(announceIds.get(i).toString());
                      JSONObject announceObj = (JSONObject) announceDetails.get(key);
                      Long id = (Long) announceObj.get("id");
                      String title = (String) announceObj.get("title");
                      String description = (String) announceObj.get("description");
                      // The announcement's own helpdesk id goes into the link, unlike solution
                      // links, which use the current thread's helpdesk.
                      Long portal_id = (Long) announceObj.get("helpdeskid");
                      if(isHtmlEnabled){
                          announce = announce.concat("<div><table><tr><td><img width='15' height='15' src='cid:AnnounceIcn' style='padding-right:8px;padding-left:8px;'></td><td style='line-height:20px;'><a rel='noopener' href='"+url+"/ui/home?view_type=allAnnouncement&announcementId="+id+"&portal_id="+portal_id+"'>"+title+"</a><br>"+description+"</td></tr></table></div>");
                      }
                      else{
                           announce = announce.concat(url+"/ui/home?view_type=allAnnouncement&announcementId="+id+"&portal_id="+portal_id+"\n");

                      }
                  }
              }
          }

          return announce;
        }
        catch(Exception e){
         logger.log(Level.SEVERE,"Exception while constructing Announcement string for suggestions",e);
         return null;
         }
    }

    /**
     * Builds mail content for at most three suggested solutions, in the same HTML or plain-URL
     * formats used for announcements. Returns null when the search finds nothing, or on error.
     */
    public String getSolutionStringForAckMail(String searchString,Long userId,Boolean isHtmlEnabled){
        try{
            String soln =null;
            // The "keywords:" prefix is added before the search, while announcement searches get
            // the text unchanged.
            searchString = "keywords:".concat(searchString);
            JSONObject solutionDetails = SolutionUtil.getInstance().invokeSearchForSolutionSuggest(searchString,new Integer(3),userId);
            if((solutionDetails !=null) && (solutionDetails.length()>0)){
                // The portal id for every link comes from the helpdesk bound to the current
                // thread.
                long portal_id = MDHThreadLocal.getHelpdesk();
                String proto = HdServiceDeskUtil.getInstance().getScheme();
                String webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
                String url = proto+"://"+webAddr;
                soln = new String();
                // Output order follows the JSON object's key iteration, not a ranking kept here.
                Iterator solutionIds = solutionDetails.keys();
                while(solutionIds.hasNext()){
                    String key = solutionIds.next().toString();
                    JSONObject solutionObj = (JSONObject) solutionDetails.get(key);
                    // Solution ids arrive as strings and are parsed; a non-numeric id throws and
                    // makes the whole method return null.
                    Long id = Long.parseLong((String) solutionObj.get("id"));
                    String title = (String) solutionObj.get("title");
                    String description = (String) solutionObj.get("description");
                    if(isHtmlEnabled){
                        soln = soln.concat("<div><table><tr><td><img width='13' height='15' src='cid:SolnIcn' style='padding-right:8px;padding-left:8px;'></td><td style='line-height:20px;'><a href='"+url+"/ui/solutions?mode=detail&entity_id="+id+"&PORTALID="+portal_id+"'>"+title+"</a><br>"+description+"</td></tr></table></div>");
                    }
                    else{
                         soln = soln.concat(url+"/ui/solutions?mode=detail&entity_id="+id+"&PORTALID="+portal_id+"\n");
                    }
                }
            }
            return soln;
        }
        catch(Exception e){
         logger.log(Level.SEVERE,"Exception occured while constructing Solution content for suggestions::",e);
         return null;
         }
    }
}
