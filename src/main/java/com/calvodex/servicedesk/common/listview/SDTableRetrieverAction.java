/*
 * Wraps table rendering for API calls. Before rendering, it makes sure the request carries an
 * SDPAPIForm under apiForm. After rendering, it copies that form's entity and operation status
 * into the view JSON. The post step relies on the attribute being set, which the pre step
 * guarantees when both run for the same request.
 */
package com.calvodex.servicedesk.common.listview;

import org.json.JSONObject;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

/**
 * The help desk's controller of table views that answer API calls: the request attribute apiForm
 * holds the call (made from the request parameter operation when absent), and the rendered view
 * carries the call's entity and operation statuses.
 */
public class SDTableRetrieverAction extends TableRetrieverAction {

    @Override
    public void processPreRendering(ViewContext viewCtx) throws Exception {
        // A form that earlier code placed on the request is left as it is.
        if (viewCtx.getRequest().getAttribute("apiForm") == null) { //NO I18N
            String operation = viewCtx.getRequest().getParameter("operation"); //NO I18N
            // Without an operation parameter, the call is treated as get_all.
            viewCtx.getRequest().setAttribute("apiForm", new SDPAPIForm(operation == null ? "get_all" : operation)); //NO I18N
        }
    }

    @Override
    public void processPostRendering(ViewContext viewCtx, JSONObject view) throws Exception {
        // The cast needs the attribute to hold an SDPAPIForm, as set before rendering.
        SDPAPIForm apiForm = (SDPAPIForm) viewCtx.getRequest().getAttribute("apiForm"); //NO I18N
        view.put("entity", apiForm.getEntity()); //NO I18N
        view.put("operation_status", apiForm.getOperationStatus()); //NO I18N
    }
}
