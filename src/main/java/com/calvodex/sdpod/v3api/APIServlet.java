/*
 * Serves the v3 REST API. service builds an APIRequest from the HTTP request (the operation from
 * the method, the entity and ids from the path, the client from X-Requested-With, input_data, the
 * user id and the uploaded parts), runs it through serve, and writes the er's result JSON with a
 * status from getHttpStatus. serve makes the request the thread's APIContext request while the
 * handler runs and turns any exception into a failure response. Failures raised before serve are
 * caught in service and written the same way, so every call is answered with JSON and
 * response_status.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The REST API at /api/v3/*: the path names the entity (EntityLocator), the HTTP method the
 * operation, the input_data parameter (JSON) the record and list_info, the files of a multipart
 * body the files of an upload. The entity's handler serves the call and the result JSON, with
 * response_status, is written back.
 *
 * The web client marks its calls with the header "X-Requested-With: XMLHttpRequest", the mobile
 * client with "X-Requested-With: MobileApp".
 */
public class APIServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(APIServlet.class.getName());

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        EntityOperation operation = EntityOperation.fromHttpMethod(req.getMethod());
        EntityOrRelationshipResponse er;
        try {
            // A method other than GET, POST, PUT or DELETE fails here with 4007, which
            // getHttpStatus maps to 404; operation stays null for the status and the result JSON.
            if (operation == null) {
                throw new SDPAPIException(4007);
            }
            URIParseResult uri = EntityLocator.getURIParseResult(req.getPathInfo() == null ? "" : req.getPathInfo()); //NO I18N
            String requestedWith = req.getHeader("X-Requested-With"); //NO I18N
            // A missing header or any other value leaves the client null.
            String client = "XMLHttpRequest".equals(requestedWith) ? APIRequest.WEB_CLIENT : ("MobileApp".equals(requestedWith) ? APIRequest.MOBILE_CLIENT : null); //NO I18N
            APIRequest apiRequest = new APIRequest(client, false);
            apiRequest.entity = uri.entity;
            apiRequest.entityId = uri.entityId;
            apiRequest.navigationInfo = uri.navigationInfo;
            apiRequest.convenienceOperationName = uri.convenienceOperationName;
            apiRequest.firstTokenInPath = uri.firstTokenInPath;
            apiRequest.operation = operation;
            // A bad input_data fails here with 4001 before any handler runs; InputData also reads
            // list_info and the entity's object, and can fail on them.
            apiRequest.inputData = new InputData(parseInputData(req.getParameter("input_data")), uri.entity); //NO I18N
            apiRequest.userId = ServiceDeskUtil.getInstance().getUserId();
            // Only parts with a submitted file name are kept, so plain form fields of a multipart
            // body are not taken as uploads. getParts throws ServletException on a body it can't
            // read, which is answered as 4001 on files.
            if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) { //NO I18N
                for (Part part : req.getParts()) {
                    if (part.getSubmittedFileName() != null) {
                        apiRequest.files.add(part);
                    }
                }
            }
            serve(apiRequest);
            // serve catches the handler's exceptions into apiRequest.er, so only failures before
            // it reach the catches below.
            er = apiRequest.er;
        } catch (SDPAPIException ex) {
            // No entity is known yet, so the failure has a null name, no data and only
            // response_status.
            er = failure(null, ex);
        } catch (ServletException ex) {
            er = failure(null, new SDPAPIException(4001, "files")); //NO I18N
        }
        resp.setStatus(getHttpStatus(er, operation));
        resp.setContentType("application/json;charset=UTF-8"); //NO I18N
        resp.getWriter().write(er.getResultJSON(operation).toString());
    }

    /**
     * Missing or empty input_data gives null, which InputData treats as an empty object.
     */
    private static JSONObject parseInputData(String inputData) throws SDPAPIException {
        if (inputData == null || inputData.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(inputData);
        } catch (JSONException ex) {
            throw new SDPAPIException(4001, "input_data"); //NO I18N
        }
    }

    /**
     * Serves an API call with its handler, as the current API request of the thread. A failure
     * becomes the call's er: an SDPAPIException with its code, field and message, any other
     * exception (logged) as 4004.
     */
    public static void serve(APIRequest apiRequest) {
        // The previous request is restored in finally, so a call served from inside another
        // handler leaves the outer call as the thread's request again, even when it fails.
        APIRequest previous = APIContext.getAPIRequest();
        APIContext.setAPIRequest(apiRequest);
        try {
            apiRequest.entity.getHandlerInstance().handleAPICall(apiRequest);
        } catch (Exception ex) {
            // An SDPAPIException is an expected failure and is not logged; anything else is logged
            // with its stack trace.
            if (!(ex instanceof SDPAPIException)) {
                LOGGER.log(Level.SEVERE, "API call on " + apiRequest.entity.getName() + " failed", ex); //NO I18N
            }
            apiRequest.er = failure(apiRequest.entity.getName(), ex);
            // The failure replaces any er or result the handler had set, keyed by the entity name.
            apiRequest.result = new APIResult(apiRequest.er);
        } finally {
            APIContext.setAPIRequest(previous);
        }
    }

    private static EntityOrRelationshipResponse failure(String name, Exception ex) {
        EntityMessages em = new EntityMessages();
        em.addFailure(ex);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
        er.addMessages(em);
        return er;
    }

    /**
     * 200 (201 for an add) on success; on failure 403 for 4002, 404 for 4007, 500 for 4004 and
     * 400 for any other code.
     */
    private static int getHttpStatus(EntityOrRelationshipResponse er, EntityOperation operation) {
        if (er.getFinalStatus() == MessageType.SUCCESS) {
            return operation == EntityOperation.ADD ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_OK;
        }
        // The code of the last FAILED message wins: records failing with 4001 and then 4002 give
        // 403. With no FAILED message found, 4000 stays and gives 400.
        int code = 4000;
        for (EntityMessages em : er.getMessages()) {
            for (Message message : em.getMessages()) {
                if (message.getType() == MessageType.FAILED) {
                    code = message.getErrorCode();
                }
            }
        }
        switch (code) {
            case 4002:
                return HttpServletResponse.SC_FORBIDDEN;
            case 4007:
                return HttpServletResponse.SC_NOT_FOUND;
            case 4004:
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            default:
                return HttpServletResponse.SC_BAD_REQUEST;
        }
    }
}
