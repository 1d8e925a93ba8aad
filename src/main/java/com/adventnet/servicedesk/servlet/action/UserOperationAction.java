/*
 * Relays user-management requests to the shared UserOperationUtil instance and routes the outcome.
 * deleteTechnician, deleteRequester and resetPassword first check the caller's role through
 * isAdmin and stop at AuthError on refusal. changePassword has no such check. Each allowed call
 * passes the whole request to one UserOperationUtil method, stores that method's return value as
 * the request attribute result, and forwards to the mapping named result. No state is kept between
 * calls.
 */
package com.adventnet.servicedesk.servlet.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.servicedesk.servlet.util.UserOperationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

/**
 * User management by request parameters: delete a technician or a requester, change or reset a
 * password. The outcome (OPERATIONSTATUS Success or Failure, MESSAGE) is the request attribute
 * result. Deleting users and resetting passwords are an administrator's (SDAdmin, or SDSiteAdmin
 * within his sites); others get the forward AuthError.
 */
public class UserOperationAction {

    /**
     * Holding either role name is enough. The check goes only by role name, so it makes no
     * distinction between the sites an SDSiteAdmin covers.
     */
    private static boolean isAdmin() {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"); //NO I18N
    }

    public ActionForward deleteTechnician(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!isAdmin()) {
            // The method returns here before UserOperationUtil is reached, so a refused call never
            // sets the result attribute.
            return mapping.findForward("AuthError"); //NO I18N
        }
        // The true flag picks the technician branch of handleDeleteUser. deleteRequester calls the
        // same method with false.
        request.setAttribute("result", UserOperationUtil.getInstance().handleDeleteUser(request, true)); //NO I18N
        return mapping.findForward("result"); //NO I18N
    }

    public ActionForward deleteRequester(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!isAdmin()) {
            return mapping.findForward("AuthError"); //NO I18N
        }
        // The false flag picks the requester branch of the same handleDeleteUser call that
        // deleteTechnician makes with true.
        request.setAttribute("result", UserOperationUtil.getInstance().handleDeleteUser(request, false)); //NO I18N
        return mapping.findForward("result"); //NO I18N
    }

    public ActionForward changePassword(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unlike the other three actions, this one has no role check, so every caller reaches
        // handlePasswordChange.
        request.setAttribute("result", UserOperationUtil.getInstance().handlePasswordChange(request)); //NO I18N
        return mapping.findForward("result"); //NO I18N
    }

    public ActionForward resetPassword(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!isAdmin()) {
            return mapping.findForward("AuthError"); //NO I18N
        }
        // The reset goes through chngPwdForUser, a different UserOperationUtil method from the one
        // changePassword uses.
        request.setAttribute("result", UserOperationUtil.getInstance().chngPwdForUser(request)); //NO I18N
        return mapping.findForward("result"); //NO I18N
    }
}
