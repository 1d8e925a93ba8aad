/*
 * Renders the cells and headers of a change list view by turning row values into HTML fragments,
 * links and tooltip attributes kept in each cell's rendered-attribute map. initCellRendering runs
 * before the cells of a column. It gathers the change id of every table row and preloads
 * per-change problem counts and pending and completed task counts into instance maps. renderCell
 * later reads those maps by change id, so the init step must come first for the PROBLEMS and TASKS
 * columns. renderCell lets the superclass fill default attributes, overrides them per column
 * alias, and then rewrites any inline javascript link into a nonce-bearing handler attribute.
 * renderHeader adjusts a few header labels, and checkIfColumnRendererable hides columns based on
 * request parameters, permissions, module state and SLA state.
 */
package com.adventnet.servicedesk.change.transformer;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeListTransformer extends SDDefaultTransformer {
    /**
     * Maps change id to the number of ProblemToChangeMapping rows for that change. It is filled
     * only when the PROBLEMS column is initialised and read by the PROBLEMS branch of renderCell,
     * where an id with no entry yields a null cell value.
     */
    private HashMap incidentMapping = null;
    /**
     * Pending and completed task counts keyed by change id. Both maps are replaced with empty maps
     * on every init, so a column other than TASKS never reads counts left over from an earlier
     * column.
     */
    private HashMap pendingTasksMap = null;
    private HashMap completedTasksMap = null;

    private static Logger logger = Logger.getLogger(ChangeListTransformer.class.getName());

    @Override
    public void initCellRendering(TransformerContext context) throws Exception {
        HttpServletRequest request = context.getRequest();
        incidentMapping = new HashMap();
        // The property name can be null, so the column alias from the column configuration is used
        // instead; renderCell, renderHeader and checkIfColumnRendererable repeat this fallback.
        String propName = context.getPropertyName();
        if (propName == null) {
            propName = (String) context.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        ArrayList changeIds = new ArrayList();
        // The cast assumes the view model is a TableViewModel backed by a CVTableModelImpl; any
        // other model throws ClassCastException here.
        CVTableModelImpl tableImpl = (CVTableModelImpl) ((TableViewModel) context.getViewContext().getViewModel()).getTableModel();
        int rowCount = tableImpl.getRowCount();
        int colCount = tableImpl.getColumnCount();
        // Stays 0 when no column is named CHANGEID, in which case the values of the first column
        // are collected as ids.
        int chidPosition = 0;
        // Ids are collected only for the TASKS and PROBLEMS columns; for every other column
        // changeIds stays empty and no lookups are made.
        if ("TASKS".equalsIgnoreCase(propName) || "PROBLEMS".equalsIgnoreCase(propName)) {
            for (int i = 0; i < colCount; i++) {
                String colName = tableImpl.getColumnName(i);
                logger.log(Level.FINE, "Col Name : {0}, position : {1}", new Object[]{colName, i});
                // The name match is exact and case-sensitive, and the first matching column wins.
                if ("CHANGEID".equals(colName)) {
                    chidPosition = i;
                    break;
                }
            }
            if (rowCount > 0) {
                // Adds one entry per row in row order, keeping duplicates and nulls as they appear
                // in the table.
                for (int i = 0; i < rowCount; i++) {
                    Object obj1 = tableImpl.getValueAt(i, chidPosition);
                    changeIds.add(obj1);
                }
            }
        }
        // This test is case-sensitive while the collecting test above ignores case, so an alias
        // such as "problems" collects ids but builds no map.
        if ("PROBLEMS".equals(propName)) {
            // The map is cached on the request, so only the first PROBLEMS column rendered in a
            // request runs the query, and any later one reuses the stored counts.
            if (request.getAttribute("ProblemToChangeMapping") != null) {
                incidentMapping = (HashMap) request.getAttribute("ProblemToChangeMapping");
            }else{
                // Builds a grouped count query: CHANGEID and COUNT(CHANGEID) from
                // ProblemToChangeMapping joined to ChangeDetails on CHANGEID, grouped by CHANGEID
                // and limited by the criteria below to the collected ids. For example, if change 5
                // is linked to two problems, the result holds the row (5, 2).
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToChangeMapping"));
                Column change = Column.getColumn("ProblemToChangeMapping", "CHANGEID");
                sql.addGroupByColumn(change);
                Column problems = change.count();
                sql.addSelectColumn(change);
                sql.addSelectColumn(problems);
                sql.addJoin(new Join("ProblemToChangeMapping", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
                sql.setRange(new Range(1, -1));
                Criteria crit = new Criteria(Column.getColumn("ProblemToChangeMapping", "CHANGEID"), changeIds.toArray(), 8);
                sql.setCriteria(crit);
                CustomViewManager manager = LookUpUtil.getCVManagerForTable();
                CustomViewRequest req = new CustomViewRequest(sql);
                ViewData viewData = manager.getData(req);
                TableNavigatorModel model = (TableNavigatorModel) viewData.getModel();
                // Column 0 of each result row is the change id and column 1 is its count, so
                // change 5 with two problems becomes the entry 5 -> 2.
                for (int i = 0; i < model.getTotalRecordsCount(); i++) {
                    Object id = model.getValueAt(i, 0);
                    Object count = model.getValueAt(i, 1);
                    incidentMapping.put(id, count);
                }
                request.setAttribute("ProblemToChangeMapping",incidentMapping);
            }

        }
        pendingTasksMap = new HashMap();
        completedTasksMap = new HashMap();
        if ("TASKS".equals(propName)) {
            // The boolean argument selects the count: false feeds the pending map and true feeds
            // the completed map, both keyed by change id for the TASKS branch of renderCell.
            pendingTasksMap = TaskSummaryUtils.getInstance().getTaskDataCount(changeIds, "change", false);
            completedTasksMap = TaskSummaryUtils.getInstance().getTaskDataCount(changeIds, "change", true);

        }
        // The superclass init runs only after the lookup maps are ready.
        super.initCellRendering(context);
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        String propName = tableContext.getPropertyName();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        // A request-scoped resource bundle supplies every localized label and tooltip text used
        // below.
        SDResourceBundle bnd = new SDResourceBundle(request);
        // The FROM parameter selects the link targets in the TITLE branch.
        String from = tableContext.getViewContext().getRequest().getParameter("FROM");
        if (propName == null) {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        // The superclass renders first so that defaults such as VALUE, CSSCLASS and LINK already
        // exist; every branch below overwrites or extends them.
        super.renderCell(tableContext);
        if (propName.equals("Notes")) {
            // The anchor id is "N_" plus the change id, so change 42 gets id N_42. This lets the
            // dialog call below be tied to its anchor.
            String hrefId = "N_" + tableContext.getAssociatedPropertyValue("CHANGEID").toString();
            Boolean hasNotes = (Boolean)tableContext.getAssociatedPropertyValue("NOTESPRESENT");
            String addNotesTitle = bnd.getString("sdp.requests.notes.addnotes.title");
            // The class tc-notes or tc-nonotes marks whether the change has notes; the localized
            // title is attribute-encoded in both cases.
            if(hasNotes){
                    columnProperties.put("LINK_ATTR", "title ='"+XSSEncoder.getInstance().encodeHTMLAttribute(addNotesTitle)+" ' class='tc-notes' rel='uitip' id=\"" + hrefId + "\"");
            }
            else
                columnProperties.put("LINK_ATTR", "title ='"+XSSEncoder.getInstance().encodeHTMLAttribute(addNotesTitle)+" ' class='tc-nonotes' rel='uitip' id=\"" + hrefId + "\"");
            // The change id is parsed as a long, so a non-numeric id throws NumberFormatException
            // before the link is built.
            long chId = Long.valueOf(tableContext.getAssociatedPropertyValue("CHANGEID").toString());
            // This javascript: link is not emitted as written; the block at the end of this method
            // moves it into a data-handler attribute.
            columnProperties.put("LINK", "javascript:showConversationInDialog('/common/ViewConversationsFromList.jsp?mode=view&currentView=Open_System&module=changes&id="+chId+"&view=notes','"+chId+"');");
        }
        if (propName.equals("Edit")) {
            String editTitle = bnd.getString("sdp.change.actions.edittext");
            Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
            columnProperties.put("LINK_ATTR", "title='"+editTitle+"' class='tc-edit' rel='uitip'");
            columnProperties.put("LINK", "/ui/changes?mode=edit&entity_id=" + id.toString());
        }
        if (propName.equals("Resolution")) {
            String hrefId = "N_" + tableContext.getAssociatedPropertyValue("CHANGEID").toString();
            columnProperties.put("LINK", "javascript:addNotes('/common/ViewResolution.jsp?MODULE=Change&TYPE=RESOLUTION&ID=" + tableContext.getAssociatedPropertyValue("CHANGEID").toString() + "','" + hrefId + "');");
            columnProperties.put("LINK_ATTR", " id=\"" + hrefId + "\"");
        }
        // The change type cell becomes a small table: a coloured box followed by the encoded type
        // name.
        if (propName.equals("CHANGETYPE")) {
            String changeType = (String) tableContext.getPropertyValue();
            columnProperties.remove("ACTUAL_VALUE");
            // A null change type gets a grey box and the localized "not applicable" label;
            // otherwise the row's COLORCODE supplies the colour.
            String colorCode = "#cccccc";
            if (changeType != null) {
                colorCode = (String) tableContext.getAssociatedPropertyValue("COLORCODE");
            } else {
                changeType = bnd.getString("sdp.common.na");
            }
            String chgTypeColor = "<span style='background:" + colorCode + ";' class='ctypebox'>";
            String content = encodeText(changeType);
            StringBuilder changeTypeHtml = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td>");
            changeTypeHtml.append(chgTypeColor);
            // Reuses the CSSCLASS the superclass set for this cell; if none was set, the text
            // "null" is written into the class attribute.
            changeTypeHtml.append("</td><td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>&nbsp;").append(content).append("</td></tr></table>");
            columnProperties.put("VALUE", changeTypeHtml.toString());
        }
        if (propName.equals("TITLE")) {
            // In the projectChangeAssociation context, the title is shown as plain trimmed text
            // with no link (the else branch below).
            if (!"projectChangeAssociation".equals(from)) {
                // Each rendered title appends its change id to the request and session id list.
                setChangeListToSession(tableContext);
                String desc = (String) tableContext.getAssociatedPropertyValue("RESOLUTION");
                String title = (String) tableContext.getPropertyValue();
                String ownerName = (String) tableContext.getAssociatedPropertyValue("OWNERNAME");
                Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
                String viewlink = (String) tableContext.getViewContext().getStateParameter("viewlink");
                if("Filter".equals(from))// print
                {
                    columnProperties.put("LINK", "/PrintChange.cc?CHANGEID="+id.toString());
                }
                if (ownerName == null) {
                    ownerName = "UnAssigned";
                }
                if (desc == null) {
                    desc = "";
                }
                // The tooltip HTML lists the change id, the deleted time when the row has one,
                // then the title, change type, urgency and description. Each item is a bold label
                // and a value separated by <br>, and missing type or urgency shows the "not
                // applicable" label.
                StringBuilder hoverContent = new StringBuilder();
                hoverContent.append("<b>");
                hoverContent.append(bnd.getString("sdp.change.changeId"));
                hoverContent.append(" : </b>");
                hoverContent.append(id.toString());
                hoverContent.append("<br><b>");

                // DELETEDTIME is cast to Long and formatted through ChangeManagementUtil; rows
                // without it skip this line of the tooltip.
                if (tableContext.getAssociatedPropertyValue("DELETEDTIME") != null) {
                        hoverContent.append(bnd.getString("change.deletedtime"));
                        hoverContent.append(" : </b>");
                        hoverContent.append(ChangeManagementUtil.getInstance().getTimeAsString(null, (Long)tableContext.getAssociatedPropertyValue("DELETEDTIME")));
                        hoverContent.append("<br><b>");
                }
                hoverContent.append(bnd.getString("sdp.common.title"));
                hoverContent.append(" : </b>");
                hoverContent.append(encodeText(title));
                hoverContent.append("<br><b>");
                hoverContent.append(bnd.getString("sdp.itil.common.changetype"));
                hoverContent.append(" : </b>");
                if(tableContext.getAssociatedPropertyValue("CHANGETYPE") == null){
                    hoverContent.append(bnd.getString("sdp.common.na"));
                }else{
                    hoverContent.append(encodeText(tableContext.getAssociatedPropertyValue("CHANGETYPE").toString()));
                }
                hoverContent.append("<br><b>");
                hoverContent.append(bnd.getString("sdp.itil.common.urgency"));
                hoverContent.append(" : </b>");
                if(tableContext.getAssociatedPropertyValue("URGENCY") == null){
                    hoverContent.append(bnd.getString("sdp.common.na"));
                }else{
                    hoverContent.append(encodeText(tableContext.getAssociatedPropertyValue("URGENCY").toString()));
                }
                hoverContent.append("<br><b>");
                hoverContent.append(bnd.getString("sdp.common.description"));
                hoverContent.append(" : </b>");
                String description = (String) tableContext.getAssociatedPropertyValue("DESCRIPTION");
                // A null description is shown as "-"; any other description is normalized by
                // encodeText.
                description = description == null ? "-" : encodeText(description);
                hoverContent.append(description);
                String dispTitle = hoverContent.toString();
                String key = "r" + tableContext.getViewContext().getReferenceId() + "r" + tableContext.getRowIndex() + "c" + tableContext.getColumnIndex();
                // The tooltip is attribute-encoded for the title attribute, while COMP_MESSAGE
                // keeps the same HTML without that extra encoding.
                columnProperties.put("LINK_ATTR", "rel=\"uitip\" mode_html=\"true\" title='"+XSSEncoder.getInstance().encodeHTMLAttribute(dispTitle)+"'");
                columnProperties.put("COMP_MESSAGE", dispTitle);
                columnProperties.put("VALUE", encodeText(title));
                String link = (String) columnProperties.get("LINK");
                link = link + "fromListView=true";
                // The detail page link replaces whatever LINK held before; the Filter and
                // customFunction contexts then switch it to the print view in PreviewFrame.
                link = "/ui/changes?entity_id="+id.toString()+"&mode=detail";
                if ("Filter".equals(from)) {
                    link = "/ui/print?externalframe=true&module=change&entity_id="+id.toString();
                    columnProperties.put("TARGET", "PreviewFrame");
                }
                if ("customFunction".equals(from)) {
                    link = "/ui/print?externalframe=true&module=change&entity_id="+id.toString();
                    columnProperties.put("TARGET", "PreviewFrame");
                }
                columnProperties.put("LINK", link);
                // The print view state parameter takes priority over every link chosen above,
                // because it writes LINK last.
                if ("print".equals(viewlink)) { //print
                    columnProperties.put("LINK", "/ui/print?externalframe=true&module=change&entity_id="+id.toString());
                    columnProperties.put("TARGET", "PreviewFrame");
                }
            } else {
                // Decoding before trimming counts visible characters rather than entity text; the
                // trimmed value is encoded again before it is wrapped in the div.
                String value = XSSEncoder.getInstance().decodeHTML((String) tableContext.getPropertyValue());
                value = StringUtil.getInstance().getTrimmedString(value, getTrimLengthForScreenWidth(tableContext));
                String returnStr = "<div ts-name>" + XSSEncoder.getInstance().encodeHTML(value) + "</div>";
                columnProperties.put("VALUE", returnStr);
                columnProperties.remove("LINK");
            }
            // Views whose unique id starts with ChangesForAsset open the title link in a new
            // window and force the link to start with "/".
            if (tableContext.getViewContext().getUniqueId() != null && tableContext.getViewContext().getUniqueId().startsWith("ChangesForAsset")) {
                columnProperties.put("TARGET", "_blank");
                String link = (String) columnProperties.get("LINK");
                if (link.charAt(0) != '/') {
                    link = "/" + link;
                    columnProperties.put("LINK", link);
                }
            }
        } else if (propName.equals("PROBLEMS")) {
            Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
            // The value comes from the map built in initCellRendering and is null when the change
            // has no linked problems.
            columnProperties.put("VALUE", incidentMapping.get(id));
        } else if (propName.equals("TASKS")) {
            Object id = tableContext.getAssociatedPropertyValue("CHANGEID");
            // Missing counts default to 0.
            Long pendingCount = pendingTasksMap.get(id) != null ? (Long) pendingTasksMap.get(id) : 0L;
            Long completedCount = completedTasksMap.get(id) != null ? (Long) completedTasksMap.get(id) : 0L;
            // The integer division truncates. For example, 1 completed and 2 pending gives 100/3 =
            // 33, shown as a 33% bar with the text 1/3; with no tasks at all, both the percentage
            // and the total are 0.
            Long per = (pendingCount + completedCount) > 0 ? ((completedCount * 100) / (pendingCount + completedCount)) : 0L;
            String valueStr = "<div class='progress'><span><b style='width:"+per+"%'>&nbsp;</b></span><em>" + completedCount + "/" + (pendingCount + completedCount) + "</em></div>";
            columnProperties.put("VALUE", valueStr);
        }else if(propName.equals("PRIORITYNAME") || propName.equals("PRIORITY")){
            // A priority cell is a coloured arrow span plus the encoded priority name, laid out in
            // the same table structure as the change type.
            String priName = (String) tableContext.getPropertyValue();
            if(columnProperties.get("ACTUAL_VALUE")!=null)
                columnProperties.remove("ACTUAL_VALUE");
            String priColor = (String) tableContext.getAssociatedPropertyValue("PRIORITYCOLOR");
            String pri_col = "<span class='arrowBG' style='background:" + priColor + "'><span></span></span>";
            // A null or "-" priority is shown as "-" with a borderless arrow, and an empty colour
            // also yields the borderless form.
            if(priName == null || priName.equals("-"))
            {
                priName = "-";
                pri_col = "<span class='arrowBG' style='background:" + priColor + ";border:none;'></span>";
            }
            if(priColor==null || priColor.equals(""))
                pri_col = "<span class='arrowBG' style='background:" + priColor + ";border:none;'></span>";
            StringBuilder tableFix = new StringBuilder("<table border='0' cellspacing='0' cellpadding='0' id='statusfixtable'><tr><td>");
            tableFix.append(pri_col);
            tableFix.append("</td><td nowrap class='").append(columnProperties.get("CSSCLASS")).append("'>&nbsp;").append(encodeText(priName)).append("</td></tr></table>");
            columnProperties.put("VALUE", tableFix);
        }
        // Under an MSP license, the already rendered initiator name is passed through
        // UserAdminUtil to add the account manager icon; the VIP icon step then runs for every
        // license.
        if (propName.equals("INITIATOR")) {
            if (ServiceDeskUtil.isMSPLicense()) {
                Long userId = (Long) tableContext.getAssociatedPropertyValue("USER_ID");
                String reqName = (String) tableContext.getRenderedAttributes().get("VALUE");
                reqName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(reqName, userId);
                tableContext.getRenderedAttributes().put("VALUE", reqName);
            }
            UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
        }
        // A null flag shows "not applicable"; true shows the localized yes label followed by a
        // warning flag icon span; false shows the localized no label.
        if (propName.equals("ISOVERDUE")) {
                Boolean value = (Boolean)tableContext.getPropertyValue();
                String displayVal = null;
                if(value == null)
                    displayVal = bnd.getString("sdp.common.na");
                else if(value)
                    displayVal = bnd.getString("sdp.change.submission.yes")+"<span class='cspr flag-warning icon-sm mr5 fl'></span>";
                else
                    displayVal = bnd.getString("sdp.change.submission.no");
                columnProperties.put("VALUE", displayVal);
        }
        // This final pass applies to every column, including LINK values the superclass set.
        if(columnProperties.containsKey("LINK"))
        {
            String functionString = (String)columnProperties.get("LINK");
            String linkAttr = (String)columnProperties.get("LINK_ATTR");
            // Inline javascript links are moved into a CSP-safe data-handler attribute
            if (functionString.indexOf("javascript:") == 0) {
                // Every "javascript:" occurrence is stripped. The remaining call text becomes the
                // data-handler value with a per-request nonce, and the href is reduced to "/".
                functionString = functionString.replaceAll("javascript:", "");
                linkAttr += " data-event=\"click\" nonce=\""+ SecurityUtil.getInstance().getCSPNonce(request) +"\" data-handler=\""+functionString+"\"";
                columnProperties.put("LINK", "/");
                columnProperties.put("LINK_ATTR", linkAttr);
            }
        }
    }

    @Override
    public void renderHeader(TransformerContext transCtx) {
        // The superclass renders the header first, so VALUE already holds the default label before
        // it is extended or replaced.
        super.renderHeader(transCtx);
        try {
            HashMap renAttr = transCtx.getRenderedAttributes();
            DataObject colDO = transCtx.getColumnConfiguration();
            String propName = transCtx.getPropertyName();
            if (propName == null) {
                propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            if (propName.equals("TASKS")) {
                // The TASKS header gets a 25-pixel spacer image appended after its label.
                renAttr.put("VALUE", renAttr.get("VALUE").toString() + "<img src=\"/images/spacer.gif\" width=\"25\" height=\"1\">");
            }
            // Display names come from ChangeManagementUtil keyed by property name. Only TECHNICIAN
            // (case-sensitive) and INITIATOR or CHANGEMANAGER (case-insensitive) replace the
            // header text; a missing entry sets a null name.
            HashMap CMCRCODispNames = (HashMap) ChangeManagementUtil.getInstance().getCMCOCRDisplayNames();
            String displayName = (String) CMCRCODispNames.get(propName);
            if ("TECHNICIAN".equals(propName) || "INITIATOR".equalsIgnoreCase(propName) || "CHANGEMANAGER".equalsIgnoreCase(propName)) {
                ((DefaultTransformerContext) transCtx).setDisplayName(displayName);
                renAttr.put("VALUE", displayName);
            }
        } catch (Exception ex) {
            // Any failure is only logged, so the header keeps whatever the superclass and earlier
            // steps rendered.
            logger.log(Level.SEVERE, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
        }
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext transCtx) throws Exception {
        // Starts from the superclass verdict. Most checks below can only hide the column, but
        // ISOVERDUE replaces the verdict outright.
        boolean showColumn = super.checkIfColumnRendererable(transCtx);
        try {
            HttpServletRequest request = transCtx.getViewContext().getRequest();
            String propName = transCtx.getPropertyName();
            DataObject colDO = transCtx.getColumnConfiguration();
            if (propName == null) {
                propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            if ("Edit".equals(propName)) {
                // A trash view is detected either by trashView=true or by the trashed_changes
                // filter; in that case Edit is hidden at once, skipping the other checks.
                boolean trash =
                        "true".equals(request.getParameter("trashView")) || "trashed_changes".equals(request.getParameter("FILTERID"));
                if (trash) {
                    return false;
                }
                // Edit also needs the ModifyChanges permission, and is hidden in the Filter,
                // projectChangeAssociation and customFunction contexts.
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyChanges")) {
                    showColumn = false;
                }
                if ("Filter".equals(request.getParameter("FROM")) || "projectChangeAssociation" .equals(request.getParameter("FROM")) || "customFunction" .equals(request.getParameter("FROM"))) {
                    showColumn = false;
                }

            }
            // Notes is hidden in the projectChangeAssociation and customFunction contexts and in
            // trash views.
            if ("Notes".equals(propName)
                && ("projectChangeAssociation".equals(request.getParameter("FROM")) || "customFunction" .equals(request.getParameter("FROM")))) {
                showColumn = false;
            }
            if ("Notes".equals(propName)
                && ("true".equals(request.getParameter("trashView")) || "trashed_changes".equals(request.getParameter("FILTERID")))) {
                showColumn = false;
            }
            // PROBLEMS returns false at once when the problem module is disabled.
            if ("PROBLEMS".equalsIgnoreCase(propName)) {
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                    return false;
                }
            }
            if(propName.equalsIgnoreCase("ISOVERDUE"))
            {
                // ISOVERDUE is shown only while at least one change SLA is active, regardless of
                // the superclass verdict.
                showColumn = ChangeSLAUtil.getInstance().isAtleastOneSLAActive();
            }
        } catch (Exception ex) {
            // On an exception, the verdict reached so far is returned.
            ex.printStackTrace();
        }
        return showColumn;
    }

    /**
     * Decodes and then encodes HTML, so text that already contains entities is encoded only once;
     * null passes through unchanged.
     */
    private String encodeText(String value) {
        if (value == null) {
            return null;
        }
        return XSSEncoder.getInstance().encodeHTML(XSSEncoder.getInstance().decodeHTML(value));
    }

    /**
     * Accumulates the change ids of rendered titles in the CHID_LIST request attribute and stores
     * the same list in the session under the name MDHSettings gives for CHID_LIST.
     */
    private void setChangeListToSession(TransformerContext tableContext) throws Exception {
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        ArrayList chIdList = (ArrayList) request.getAttribute("CHID_LIST");
        // A missing list, or a request carrying fromListView, starts a new empty list before the
        // id is added.
        if (chIdList == null || request.getParameter("fromListView") != null) {
            chIdList = new ArrayList();
        }
        // The cast requires CHANGEID to be a Long; any other type throws ClassCastException.
        chIdList.add((Long) tableContext.getAssociatedPropertyValue("CHANGEID"));
        request.setAttribute("CHID_LIST", chIdList);
        // The session holds the same list object as the request, so ids added later in this
        // request also appear in the session copy.
        request.getSession().setAttribute(MDHSettings.getInstance().getPortalViewName("CHID_LIST"), chIdList);
    }
}
