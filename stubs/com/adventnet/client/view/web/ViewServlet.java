// Stand-in for the list-view host's view servlet: runs a table view of the list-view table.
package com.adventnet.client.view.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
 * Serves {@code /views/<view name>}: takes the view's entry of the list-view table
 * (listviews.json), gets its query from the view's controller, runs it, renders each column
 * through its transformer and writes the table as JSON: the view, its title, the headers of the
 * columns shown and, per row, the rendered attributes of each cell.
 */
public class ViewServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(ViewServlet.class.getName());

    private static final String VIEW_TABLE = "/listviews.json"; //NO I18N

    private final Map<String, JSONObject> views = new HashMap<>();

    @Override
    public void init() throws ServletException {
        try (InputStream in = ViewServlet.class.getResourceAsStream(VIEW_TABLE)) {
            JSONArray table = new JSONObject(new JSONTokener(in)).getJSONArray("views"); //NO I18N
            for (int i = 0; i < table.length(); i++) {
                views.put(table.getJSONObject(i).getString("name"), table.getJSONObject(i)); //NO I18N
            }
        } catch (IOException ex) {
            throw new ServletException(ex);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        JSONObject config = views.get(name);
        if (config == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            JSONObject view = render(new ViewContext(new WebViewModel(config), request, name));
            response.setContentType("application/json"); //NO I18N
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.getWriter().write(view.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "View " + name + " failed", ex); //NO I18N
            throw new ServletException(ex);
        }
    }

    /** Runs the view and returns it rendered. */
    public static JSONObject render(ViewContext viewCtx) throws Exception {
        JSONObject config = viewCtx.getModel().getConfig();
        TableRetrieverAction controller = (TableRetrieverAction) Class.forName(config.optString("controller", //NO I18N
                TableRetrieverAction.class.getName())).getDeclaredConstructor().newInstance();
        controller.processPreRendering(viewCtx);
        SelectQuery query = controller.fetchAndCacheSelectQuery(viewCtx);
        CVTableModelImpl model = (CVTableModelImpl) LookUpUtil.getCVManagerForTable().getData(new CustomViewRequest(query)).getModel();
        viewCtx.setViewModel(new TableViewModel(model));
        JSONArray columns = config.optJSONArray("columns"); //NO I18N
        if (columns == null) {
            columns = new JSONArray();
            for (int i = 0; i < model.getColumnCount(); i++) {
                columns.put(new JSONObject().put("alias", model.getColumnName(i))); //NO I18N
            }
        }
        JSONArray headers = new JSONArray();
        JSONArray rows = new JSONArray();
        for (int r = 0; r < model.getRowCount(); r++) {
            rows.put(new JSONObject());
        }
        for (int c = 0; c < columns.length(); c++) {
            JSONObject col = columns.getJSONObject(c);
            String alias = col.getString("alias"); //NO I18N
            DataObject colDO = new WritableDataObject();
            Row colRow = new Row("ACColumnConfiguration"); //NO I18N
            colRow.set("VIEWNAME", viewCtx.getModel().getViewName()); //NO I18N
            colRow.set("COLUMNALIAS", alias); //NO I18N
            colRow.set("DISPLAYNAME", col.optString("header", alias)); //NO I18N
            colDO.addRow(colRow);
            DefaultTransformerContext ctx = new DefaultTransformerContext(viewCtx, model, colDO, col.optString("property", null), alias, c); //NO I18N
            ctx.setDisplayName(col.optString("header", alias)); //NO I18N
            DefaultTransformer transformer = (DefaultTransformer) Class.forName(col.optString("transformer", //NO I18N
                    DefaultTransformer.class.getName())).getDeclaredConstructor().newInstance();
            if (!transformer.canRenderColumn(ctx)) {
                continue;
            }
            transformer.renderHeader(ctx);
            headers.put(new JSONObject().put("name", alias).put("header", String.valueOf(ctx.getRenderedAttributes().get("VALUE")))); //NO I18N
            transformer.initCellRendering(ctx);
            for (int r = 0; r < model.getRowCount(); r++) {
                ctx.setRowIndex(r);
                transformer.renderCell(ctx);
                JSONObject cell = new JSONObject();
                for (Object key : ctx.getRenderedAttributes().keySet()) {
                    Object value = ctx.getRenderedAttributes().get(key);
                    cell.put(String.valueOf(key), value == null ? JSONObject.NULL : String.valueOf(value));
                }
                rows.getJSONObject(r).put(alias, cell);
            }
        }
        JSONObject view = new JSONObject();
        view.put("view", viewCtx.getModel().getViewName()); //NO I18N
        view.put("title", controller.getTitle(viewCtx)); //NO I18N
        view.put("columns", headers); //NO I18N
        view.put("rows", rows); //NO I18N
        controller.processPostRendering(viewCtx, view);
        return view;
    }
}
