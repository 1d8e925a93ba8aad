/*
 * Adapts the announcement API entity to the caller's role and license. A GET by a technician
 * without the ViewAnnouncements role is refused before the parent's permission check runs. For
 * requesters, list queries and single-record queries both pass through updateQueryForRequesters.
 * That method narrows them to public announcements that the caller's user groups may see. A
 * single-record GET that then comes back without an Announcement row is reported as error 4001.
 * The rest maps list filter names to AnnounceCriteria presets, hides fields from "sdp_action"
 * metainfo, and builds the REST path and a UI link that carries the current helpdesk portal id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.home.util.AnnounceCriteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {

    private static Logger logger = Logger.getLogger(AnnouncementHandler.class.getName());

    public AnnouncementHandler(Entity entity) {
        super(entity);
    }

    /**
     * Only a GET by a technician is checked against the role here. Every other operation, and
     * every requester, goes straight to the parent check, which still applies when this check
     * passes.
     */
    public boolean isAuthorized(AuthInfo authInfo, JSONArray permissionArray, EntityBeanObject inputBeanObj, APIRequest requestInfo) throws Exception {
        if(requestInfo.operation.equals(EntityOperation.GET) && ServiceDeskUtil.getInstance().isTechnician() && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements", (requestInfo.userId))) {
            return false;
        }
        return super.isAuthorized(authInfo, permissionArray, inputBeanObj, requestInfo);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery sq, APIRequest requestInfo) throws Exception {
        super.applyScopingRulesForSelectQuery(sq, requestInfo);
        if(!ServiceDeskUtil.getInstance().isTechnician()){
            sq = updateQueryForRequesters(sq);
        }
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long entityID) throws Exception {
        SelectQuery sq = super.getSelectQueryForEntityGet(entityID);
        if(!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isTechnician()){
            sq = updateQueryForRequesters(sq);
        }
        return sq;
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery selectQuery, ListInfo listInfo, NavigationInfo navigationInfo) {
        String filterby = listInfo.getFilterBy();
        Criteria fc = null;
        try{
            if (filterby != null) {
                JSONObject rec = new JSONObject(listInfo.getFilterBy());
                String filterName = rec.getString("name");
                new AnnounceCriteria();

                if ("already_shown".equals(filterName)) {
                        fc = AnnounceCriteria.getCriteria("alreadyShown");
                } else if ("currently_showing".equals(filterName)){
                    fc = AnnounceCriteria.getCriteria("currentlyShowing");
                } else if ("to_be_shown".equals(filterName)){
                    fc = AnnounceCriteria.getCriteria("toBeShown");
                }

            }
        }catch (Exception exception){
            logger.log(Level.SEVERE,"Error in getting filter criteria",exception);
        }
        return fc;
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest requestInfo, DataObject dobj) throws Exception {
        // When a GET's data object has no Announcement table, the caller gets error 4001 naming
        // the identifier field instead of an empty body. This can happen when the requester
        // conditions exclude the record.
        if(requestInfo.operation.equals(EntityOperation.GET) && !dobj.containsTable("Announcement")){
            throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
        }
        return super.convertToJSON(requestInfo, dobj);
    }

    /**
     * Changes sq in place and returns it. The result is the existing criteria AND the ISPUBLIC
     * condition AND a group condition. Without an MSP license, that group condition is
     * (UserGroups.ID among the caller's groups) OR (HAS_USER_GROUP false). With an MSP license, it
     * is (group match) OR (ALL_ACCOUNTS true).
     */
    private SelectQuery updateQueryForRequesters(SelectQuery sq) throws Exception{
        // Each join is added only when its table is missing, so a query that already joins these
        // tables does not get duplicate joins.
        if(!sq.getTableList().contains(new Table("AnnouncementUGMapping"))) {
            sq.addJoin(new Join("Announcement", "AnnouncementUGMapping", new String[]{"ANNOUNCEID"}, new String[]{"ANNOUNCEID"}, 1));
        }
        if(!sq.getTableList().contains(new Table("UserGroups"))) {
            sq.addJoin(new Join("AnnouncementUGMapping", "UserGroups", new String[]{"USERGROUPID"}, new String[]{"ID"}, 1));
        }
        Criteria crit = sq.getCriteria();
        Criteria criteriaIsPublic = new Criteria(Column.getColumn("Announcement", "ISPUBLIC"), true, 0);
        // With no prior criteria, the ISPUBLIC condition becomes the whole criteria, so the later
        // calls to crit.and always have a non-null receiver.
        crit = crit == null ? criteriaIsPublic : crit.and(criteriaIsPublic);

        Criteria criteriaUser = null;
        // Under an SCP license, or when the caller belongs to no groups, criteriaUser stays null.
        // Non-MSP callers then see only announcements with HAS_USER_GROUP false. MSP callers get
        // no group condition at all.
        if(!ServiceDeskUtil.isSCPLicense()) {
            ArrayList usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
            if (usergp != null && !usergp.isEmpty()) {
                if(!ServiceDeskUtil.isMSPLicense()){
                    criteriaUser = new Criteria(Column.getColumn("UserGroups", "ID"), usergp.toArray(), 8);
                } else {
                    Criteria criteriaUser1 = new Criteria(Column.getColumn("UserGroups", "ID"), usergp.toArray(), 8);
                    criteriaUser1 = criteriaUser1.or(new Criteria(Column.getColumn("Announcement", "ALL_ACCOUNTS"), true, 0));
                    crit = crit.and(criteriaUser1);
                }
            }
        }
        if (!ServiceDeskUtil.isMSPLicense()) {//since criteriaUser is null in all cases if MSP is enabled
            // The HAS_USER_GROUP condition lets announcements that are not tied to any group
            // through, alongside those that match the caller's groups.
            Criteria criteriaUser2 = new Criteria(Column.getColumn("Announcement", "HAS_USER_GROUP"), false, 0);
            criteriaUser = criteriaUser == null ? criteriaUser2 : criteriaUser.or(criteriaUser2);
            crit = crit.and(criteriaUser);
        }
        sq.setCriteria(crit);
        return sq;
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData listData, NavigationInfo info) {
        String forStr = listData.getContextParam();
        if (forStr != null && "sdp_action".equals(forStr)) {
            if (field.isReadOnly() || ! field.isEditable() || field.isIdentifier() || "display_in_dc".equals(field.getName()) || "user_groups".equals(field.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, an object with id 5 and METAINFO gives the announcement path plus
     * "/5/_metainfo". A null object or null id leaves out the id segment.
     */
    public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject obj, String groupColumnValue) {
        String url = Entity.getByName("announcement").getPath();
        if (obj != null && obj.getId() != null) {
            url = url + "/" + obj.getId();
        }
        if (ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
            url = url + "/_metainfo";
        }
        return url;
    }

    @Override
    protected String generateLink(Long entityId, String value, EntityBeanObject jsonObj) {
        try {
            return CommonUtil.getInstance().getBaseServerURL() + "/ui/home?view_type=allAnnouncement&announcementId=" + entityId + "&portal_id=" + MDHThreadLocal.getHelpdesk();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching the Announcement link. {0}", ex);
        }
        return "/ui/home?view_type=allAnnouncement&announcementId="+entityId + "&portal_id="+MDHThreadLocal.getHelpdesk();
    }

    /**
     * Nulls are passed because generateLink uses only entityId.
     */
    public String getLink(Long entityId) {
        return this.generateLink(entityId, null, null);
    }
}
