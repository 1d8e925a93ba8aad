/*
 * Tests the requester home customization endpoints through real HTTP calls. The tests cover saving
 * a draft layout, showing it, publishing it and discarding it; storing and deleting HTML snippet
 * widgets and uploaded-file widgets; and the header preference. Each call goes through the call
 * helper, which returns the status code and trimmed body. Layout parameters come from the layout
 * helper. Widget files are written under ../custom/widgets/SSP, relative to the working directory,
 * and the tests check that they are created and removed on disk as well as in the
 * ExternalWidgetDetail table.
 */
package com.adventnet.servicedesk.home.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.server.TestServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The requester home customization (/SSCustomizeView.do) on a running server. */
@ExtendWith(TestServer.class)
class SelfServiceActionTest {

    /** The HTTP status and reply of an operation. */
    private static String[] call(String method, String user, String operation, String params) throws Exception {
        // The operation goes in the query string. Any form parameters are passed to
        // TestServer.open as the request body.
        HttpURLConnection con = TestServer.open(method, user, "/SSCustomizeView.do?operation=" + operation, params);
        // Index 0 holds the status code as a string and index 1 holds the trimmed reply. Callers
        // that check only one of them pick it by index.
        return new String[] {String.valueOf(con.getResponseCode()), TestServer.body(con).trim()};
    }

    /**
     * Parses a base layout, then replaces its urlinfo with one whose new widget "dummy1" has type
     * URL and the given title and url. The result is URL-encoded as the new_config form field.
     * "dummy1" is a placeholder key; the server maps it to a real widget id.
     */
    private static String layout(String title, String url) {
        return "new_config=" + URLEncoder.encode(new JSONObject("{\"diminfo\":{\"ExternalWidgets\":{},\"NewExternalWidgets\":{\"dummy1\":[0,0,1,1]},"
                + "\"DefaultWidgets\":{\"announcements\":[1,0,1,1]}},\"urlinfo\":{\"ExtUrlInfo\":{},\"NewExtUrlInfo\":{\"dummy1\":{\"type\":\"URL\"}},"
                + "\"RemovedExtUrlInfo\":[]},\"properties\":{\"max_cols\":3}}").put("urlinfo", new JSONObject().put("ExtUrlInfo", new JSONObject())
                .put("RemovedExtUrlInfo", new org.json.JSONArray()).put("NewExtUrlInfo", new JSONObject().put("dummy1",
                        new JSONObject().put("type", "URL").put("title", title).put("url", url)))).toString(), StandardCharsets.UTF_8);
    }

    @Test
    void draftIsSavedShownPublishedAndDiscardedByAdministratorsOnly() throws Exception {
        String[] saved = call("POST", "administrator", "saveDraft", layout("Docs", "https://example.org/docs"));
        JSONObject config = new JSONObject(saved[1]).getJSONObject("configuration");
        // externalWidgetsIDMapping gives the real id assigned to "dummy1", and the saved
        // ExtUrlInfo is keyed by that id.
        long widgetId = new JSONObject(saved[1]).getJSONObject("externalWidgetsIDMapping").getLong("dummy1");
        assertEquals("Docs", config.getJSONObject("urlinfo").getJSONObject("ExtUrlInfo").getJSONObject(String.valueOf(widgetId)).getString("title"));
        assertEquals(3, config.getJSONObject("properties").getInt("max_cols"));

        // The administrator sees the draft, with isFromDraft true. A requester's dashboard reply
        // has no widgetDetailsJSON at all.
        JSONObject page = new JSONObject(call("GET", "administrator", "getDashboard", null)[1]).getJSONObject("attributes");
        assertEquals(true, page.get("isFromDraft"));
        assertTrue(page.getString("widgetDetailsJSON").contains("Docs"));
        assertFalse(new JSONObject(call("GET", "requester", "getDashboard", null)[1]).getJSONObject("attributes").has("widgetDetailsJSON"));

        // A requester's save gets an empty reply. A GET on saveDraft is refused with status 400.
        assertEquals("", call("POST", "requester", "saveDraft", layout("Other", "https://example.org"))[1]);
        assertEquals("400", call("GET", "administrator", "saveDraft", null)[0]);
        // A URL widget without a url is refused before the published layout is touched.
        call("POST", "administrator", "publishDraft", layout("Published", "https://example.org/p"));
        String broken = "{\"diminfo\":{\"ExternalWidgets\":{},\"NewExternalWidgets\":{},\"DefaultWidgets\":{}},\"urlinfo\":{\"ExtUrlInfo\":"
                + "{\"7\":{\"type\":\"URL\",\"title\":\"Broken\",\"url\":\"\"}},\"NewExtUrlInfo\":{},\"RemovedExtUrlInfo\":[]},\"properties\":{}}";
        // The broken layout's URL widget 7 has an empty url, and publishing it fails with status
        // 500.
        assertEquals("500", call("POST", "administrator", "publishDraft", "new_config=" + URLEncoder.encode(broken, StandardCharsets.UTF_8))[0]);

        // Discarding the draft returns the published layout. It still contains "Published", so the
        // refused publish changed nothing, and the dashboard now reports isFromDraft false.
        String published = call("POST", "administrator", "removeDraft", "")[1];
        assertTrue(published.contains("Published"), published);
        page = new JSONObject(call("GET", "administrator", "getDashboard", null)[1]).getJSONObject("attributes");
        assertEquals(false, page.get("isFromDraft"));
    }

    @Test
    void htmlSnippetIsCleanedStoredAndDeletedUnlessACanvasUsesIt() throws Exception {
        // The snippet carries an onclick attribute and a script element. The file written to disk
        // holds only "<p>Hello</p>".
        String content = URLEncoder.encode("<p onclick=\"x()\">Hello<script>alert(1)</script></p>", StandardCharsets.UTF_8);
        String widgetId = String.valueOf(new JSONObject(call("POST", "administrator", "saveHTMlWidgetContent", "html_content=" + content)[1]).getLong("widgetId"));
        // The widget row's URLINFO is a JSON object whose "filename" names the snippet file under
        // the HtmlSnippet folder.
        Row widget = DataAccess.get("ExternalWidgetDetail", new Criteria(Column.getColumn("ExternalWidgetDetail", "EXTWIDGETID"), Long.valueOf(widgetId), 0)).getRow("ExternalWidgetDetail");
        File file = new File("../custom/widgets/SSP/HtmlSnippet", new JSONObject((String) widget.get("URLINFO")).getString("filename"));
        assertEquals("<p>Hello</p>", Files.readString(file.toPath()));

        // A canvas whose STRUCTURE refers to the widget through htmlViewId counts as a use. With
        // verifyIsUsed=true the delete is then refused with {"isDeleted":false}.
        Object canvas = TestServer.add(TestServer.row("CreatorDashboard", "STRUCTURE", "<div htmlViewId=\"" + widgetId + "\"></div>"))
                .getFirstValue("CreatorDashboard", "DASHBOARDID");
        try {
            assertEquals("{\"isDeleted\":false}", call("POST", "administrator", "removeHTMlWidgetContent", "verifyIsUsed=true&id=" + widgetId)[1]);
        } finally {
            // Deleting the canvas in finally ensures the second delete below finds no use, even
            // when the assertion above fails.
            DataAccess.delete(new Criteria(Column.getColumn("CreatorDashboard", "DASHBOARDID"), canvas, 0));
        }
        assertTrue(new JSONObject(call("POST", "administrator", "removeHTMlWidgetContent", "verifyIsUsed=true&id=" + widgetId)[1]).getBoolean("isDeleted"));
        assertFalse(file.exists());
        assertTrue(DataAccess.get("ExternalWidgetDetail", new Criteria(Column.getColumn("ExternalWidgetDetail", "EXTWIDGETID"), Long.valueOf(widgetId), 0)).isEmpty());
    }

    @Test
    void uploadedFileBecomesAnAttachWidgetAndHeaderPreferenceIsStored(@org.junit.jupiter.api.io.TempDir Path uploads) throws Exception {
        // A fresh install has no SSP widgets folder.
        try (Stream<Path> paths = Files.walk(Files.createDirectories(Path.of("../custom/widgets/SSP")))) {
            // Reverse order deletes files before the folders that hold them. Creating the folder
            // first keeps Files.walk from failing when it does not exist. The walk also deletes
            // the SSP folder itself.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        Path upload = Files.writeString(uploads.resolve("faq.html"), "<h1>FAQ</h1>");
        // The upload is registered as a temporary attachment of user 4 in the widget_dashboard
        // module. Its id is then passed as dummyId.
        Object uploadId = TestServer.add(TestServer.row("TempAttachment", "USERID", 4L, "MODULE", "widget_dashboard", "FILENAME", "faq.html", "FILEPATH", upload.toString()))
                .getFirstValue("TempAttachment", "ATTACHMENTID");

        JSONObject added = new JSONObject(call("POST", "administrator", "externalWidgetEntryZC", "title=FAQ&dummyId=" + uploadId)[1]);
        // The reply's url is a server path. Prefixing ".." maps it to the file on disk relative to
        // the working directory.
        File stored = new File(".." + added.getString("url"));
        assertEquals("<h1>FAQ</h1>", Files.readString(stored.toPath()));
        // The uploaded file no longer exists at its temporary path once the widget is created.
        assertFalse(Files.exists(upload));
        // getAllwidgets returns an object keyed by widget id as a string.
        JSONObject listed = new JSONObject(call("GET", "administrator", "getAllwidgets", null)[1]).getJSONObject(String.valueOf(added.getLong("widgetId")));
        assertEquals("FAQ", listed.getString("title"));
        // Without verifyIsUsed the delete is not checked for canvases, and the stored file is
        // removed.
        call("POST", "administrator", "removeHTMlWidgetContent", "id=" + added.getLong("widgetId"));
        assertFalse(stored.exists());

        // The reply echoes the preference as the string "false". The same value is stored as
        // ZC_PAGE_HEADER_ENABLED in the HOMEPAGE_CONFIG global config.
        assertEquals("{\"needHeader\":\"false\"}", call("POST", "administrator", "saveHeaderPreferenceZC", "needHeader=false")[1]);
        assertEquals("false", GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_PAGE_HEADER_ENABLED", "HOMEPAGE_CONFIG"));
    }
}
