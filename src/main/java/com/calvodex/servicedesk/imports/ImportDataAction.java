/*
 * Handles the administrator's import page. It checks the role, reads the module, mappings and CSV
 * parameters, and hands them to ProcessMappedFields with a RequestImportAgent running as the
 * current user. Every exception raised while reading input or importing is logged and turned into
 * the "failure" forward, with its message stored as importError.
 */
package com.calvodex.servicedesk.imports;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

/**
 * The data import page (an administrator's): parameters module (request, the module with an
 * import agent), csv (the spreadsheet as CSV text, headers first) and mappings (JSON: field name
 * to column header). Forward "success" with the attribute importResult, "AuthError" for a user
 * who is not an administrator, "failure" with importError for a bad input.
 */
public class ImportDataAction {

    private static final Logger LOGGER = Logger.getLogger(ImportDataAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // The role check comes before any parameter is read, so a user who is not an administrator
        // gets AuthError without the input being parsed.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) { //NO I18N
            return mapping.findForward("AuthError"); //NO I18N
        }
        try {
            // A missing module parameter means "request", and any other module ends in "failure".
            String module = request.getParameter("module") == null ? "request" : request.getParameter("module"); //NO I18N
            if (!"request".equals(module)) { //NO I18N
                throw new IllegalArgumentException("No import for the module " + module); //NO I18N
            }
            // A missing or malformed mappings parameter throws here and ends in "failure".
            JSONObject fields = new JSONObject(request.getParameter("mappings")); //NO I18N
            Properties mappings = new Properties();
            for (String field : fields.keySet()) {
                mappings.setProperty(field, fields.getString(field));
            }
            String csv = request.getParameter("csv"); //NO I18N
            // A missing csv parameter counts as empty text, which gives a result with no added and
            // no failed rows.
            request.setAttribute("importResult", new ProcessMappedFields().process(new RequestImportAgent(module), csv == null ? "" : csv, mappings, //NO I18N
                    ServiceDeskUtil.getInstance().getUserId()));
            return mapping.findForward("success"); //NO I18N
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Import failed", ex); //NO I18N
            // String.valueOf turns a null exception message into the text "null", so the attribute
            // is always set.
            request.setAttribute("importError", String.valueOf(ex.getMessage())); //NO I18N
            return mapping.findForward("failure"); //NO I18N
        }
    }
}
