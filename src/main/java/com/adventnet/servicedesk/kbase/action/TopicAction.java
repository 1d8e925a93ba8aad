/*
 * Dispatches the knowledge-base topic operations. Every handler wraps the servlet request in an
 * SDRequestWrapper and hands it to the shared TopicUtil instance. It then turns the forward name
 * that TopicUtil returns into an ActionForward through the mapping. Nothing is stored here, and
 * the form and response arguments are never read. Every outcome, including which page follows, is
 * decided inside TopicUtil, and its exceptions reach the caller unchanged.
 */
package com.adventnet.servicedesk.kbase.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

/**
 * The topic pages of the knowledge base: each method (named by the request parameter of the
 * action table) lets TopicUtil do the work and goes to the page it names.
 */
public class TopicAction {

    /**
     * The forward name comes wholly from TopicUtil.addTopic, and this handler adds no check of its
     * own. A fresh SDRequestWrapper is built on each call, so no request data is carried from one
     * call to the next.
     */
    public ActionForward addTopic(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return mapping.findForward(TopicUtil.getInstance().addTopic(new SDRequestWrapper(request)));
    }

    /**
     * Pairs with deleteTopic below, and the same holds for the other initiate handlers and their
     * partners. Both methods of a pair pass the same kind of wrapped request and differ only in
     * which TopicUtil method they call. Any state between the two steps must travel in the
     * request.
     */
    public ActionForward initiateDeleteTopic(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return mapping.findForward(TopicUtil.getInstance().initiateDeleteTopic(new SDRequestWrapper(request)));
    }

    public ActionForward deleteTopic(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return mapping.findForward(TopicUtil.getInstance().deleteTopic(new SDRequestWrapper(request)));
    }

    public ActionForward initiateRenameTopic(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return mapping.findForward(TopicUtil.getInstance().initiateRenameTopic(new SDRequestWrapper(request)));
    }

    public ActionForward renameTopic(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return mapping.findForward(TopicUtil.getInstance().renameTopic(new SDRequestWrapper(request)));
    }

    public ActionForward initiateChangeParent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return mapping.findForward(TopicUtil.getInstance().initiateChangeParent(new SDRequestWrapper(request)));
    }

    public ActionForward changeTopicParent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return mapping.findForward(TopicUtil.getInstance().changeTopicParent(new SDRequestWrapper(request)));
    }
}
