// Stand-in for the list-view host's ViewContext: one run of a view for a request.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

/**
 * A view being shown for a request: its model, the request, its state parameters (the request's
 * parameters) and, once the query ran, its table view model.
 */
public class ViewContext {

    private final WebViewModel model;
    private final HttpServletRequest request;
    private final String referenceId;
    private Object viewModel;

    public ViewContext(WebViewModel model, HttpServletRequest request, String referenceId) {
        this.model = model;
        this.request = request;
        this.referenceId = referenceId;
    }

    public WebViewModel getModel() {
        return model;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** A state value of the view: the request parameter of this name, or null. */
    public Object getStateParameter(String name) {
        return request.getParameter(name);
    }

    /** The table view model of the run, once the query ran. */
    public Object getViewModel() {
        return viewModel;
    }

    public void setViewModel(Object viewModel) {
        this.viewModel = viewModel;
    }

    /** The id of this run among the views of the response. */
    public String getReferenceId() {
        return referenceId;
    }

    /** The view's name, unique among the views. */
    public String getUniqueId() {
        return model.getViewName();
    }

    @Override
    public String toString() {
        return "ViewContext[" + model.getViewName() + ", " + referenceId + "]"; //NO I18N
    }
}
