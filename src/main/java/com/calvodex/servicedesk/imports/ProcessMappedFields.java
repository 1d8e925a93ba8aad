/*
 * Imports CSV text one row at a time. It parses the text into cell lists, takes the first line as
 * the headers, and asks the agent for each later row's input. Each row is added through the entity
 * API as the given user, and the new id is collected. A failed add or an exception is recorded
 * against its row number and does not stop the rows after it.
 */
package com.calvodex.servicedesk.imports;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Imports the rows of a spreadsheet (CSV text, its first line the column headers) into a module:
 * each row's input, as the module's import agent makes it, is added through the module entity's
 * API as the importing user.
 */
public class ProcessMappedFields {

    private static final Logger LOGGER = Logger.getLogger(ProcessMappedFields.class.getName());

    /**
     * {"added": [ids], "failed": [{"row", "message"}]}; rows count from 1 after the header line.
     */
    public JSONObject process(DefaultImportAgent agent, String csv, Properties mappings, Long userId) throws Exception {
        List<Vector> lines = parseCSV(csv);
        JSONObject result = new JSONObject().put("added", new JSONArray()).put("failed", new JSONArray()); //NO I18N
        // An empty or blank CSV returns at once, before the entity is looked up.
        if (lines.isEmpty()) {
            return result;
        }
        Entity entity = Entity.getByName(agent.getModule());
        String reqPath = "/" + entity.getPluralName(); //NO I18N
        Vector headers = lines.get(0);
        // The loop index doubles as the reported row number, so row 1 is the first line after the
        // headers.
        for (int i = 1; i < lines.size(); i++) {
            String message;
            try {
                // No parent is passed, so every row is added as a top-level record.
                JSONObject input = agent.getInputData(null, null, entity, mappings, headers, lines.get(i), reqPath);
                APIRequest add = SDPAPIUtil.invokeAPICall(entity.getName(), null, EntityOperation.ADD, new EntityBeanObject(entity, input), null, null,
                        Boolean.FALSE, userId, Boolean.FALSE, null);
                // On success the new record's id is read from the response data, and continue
                // skips the failure entry.
                if (add.er.getFinalStatus() == MessageType.SUCCESS) {
                    result.getJSONArray("added").put(((JSONObject) add.er.getData()).get("id")); //NO I18N
                    continue;
                }
                message = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(add).toString();
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Row " + i + " not imported", ex); //NO I18N
                message = ex.getMessage();
            }
            result.getJSONArray("failed").put(new JSONObject().put("row", i).put("message", message)); //NO I18N
        }
        return result;
    }

    /** The lines of CSV text as cell lists: cells in double quotes may hold commas, quotes ("") and line breaks. */
    static List<Vector> parseCSV(String csv) {
        List<Vector> lines = new ArrayList<>();
        Vector<String> line = new Vector<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                // Inside quotes, a doubled quote gives one literal quote and skips its second
                // character.
                if (c == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                line.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                // CRLF counts as one line break, and a lone CR or LF also ends a line.
                if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') {
                    i++;
                }
                line.add(cell.toString());
                cell.setLength(0);
                lines.add(line);
                line = new Vector<>();
            } else {
                cell.append(c);
            }
        }
        // This adds the last line when the text does not end with a line break. A trailing break
        // leaves nothing pending, so no empty line is added.
        if (cell.length() > 0 || !line.isEmpty()) {
            line.add(cell.toString());
            lines.add(line);
        }
        // Blank lines are removed. For example, "a,b\n\nc" gives [a,b], [""] and [c], and the [""]
        // line is dropped.
        lines.removeIf(l -> l.size() == 1 && l.get(0).toString().trim().isEmpty());
        return lines;
    }
}
