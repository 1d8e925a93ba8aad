/*
 * Tests HdAttachmentUtil against the shared test database and a folder tree created on disk.
 * Attachments are stored with their module link rows through addModuleRow, then found again
 * through the joins added by addModuleJoins. History files are read from a request's range folder,
 * and the tree is deleted afterwards even when an assertion fails.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.Database;

/**
 * The database is opened once, and both tests write to it or to disk.
 */
class HdAttachmentUtilTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        Database.open();
    }

    /** Adds an attachment and links it to the module record through HdAttachmentUtil. */
    private static void attach(String name, String module, Long recordId) throws Exception {
        // The attachment row and the link row built by addModuleRow go into one DataObject, so a
        // single add stores both.
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row att = new Row("SDeskAttachment");
        att.set("ATTACHMENTNAME", name);
        dobj.addRow(att);
        // Going by the assertions, 2L is stored as ATTACHEDBY and "Impact notes" as the link
        // title.
        HdAttachmentUtil.getInstance().addModuleRow(dobj, module, recordId, att, 2L, 5L, "Impact notes", false);
        DataAccessUtil.getInstance().add(dobj);
    }

    private static List<String> attachments(String module, Long recordId) throws Exception {
        // Selects every SDeskAttachment column; addModuleJoins then limits the query to the
        // attachments of one record in one module.
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
        query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
        query = HdAttachmentUtil.getInstance().addModuleJoins(query, module, recordId);
        List<String> names = new ArrayList<>();
        for (Iterator it = DataAccessUtil.getInstance().get(query).getRows("SDeskAttachment"); it.hasNext();) {
            names.add((String) ((Row) it.next()).get("ATTACHMENTNAME"));
        }
        return names;
    }

    @Test
    void attachmentsLinkedToARecordAreFoundThroughIt() throws Exception {
        attach("hda-solution.txt", "Solutions", 701L);
        attach("hda-other-solution.txt", "Solutions", 702L);
        attach("hda-assessment.txt", "ChangeAssess", 701L);
        // Only record 701's solution comes back. The other solution belongs to 702, and the
        // assessment shares id 701 but is in another module.
        assertEquals(List.of("hda-solution.txt"), attachments("Solutions", 701L));
        assertEquals(List.of("hda-assessment.txt"), attachments("ChangeAssess", 701L));
        // A ChangeAssess link is stored in AssessmentFileAttachment, keyed by ASSESSMENTID.
        Row link = DataAccessUtil.getInstance().get("AssessmentFileAttachment", new Criteria(Column.getColumn("AssessmentFileAttachment", "ASSESSMENTID"), 701L, 0)).getRow("AssessmentFileAttachment");
        assertEquals("Impact notes", link.get("TITLE"));
        assertEquals(2L, link.get("ATTACHEDBY"));
    }

    @Test
    void historyFileIsReadFromTheRequestsRangeFolderOnly() throws Exception {
        // The root is resolved from the working directory, one level up.
        Path root = Path.of("..", "fileAttachments");
        // The request id 1234 falls in the range folder 1000-1999, and the file name is the
        // history id 17, an underscore and the given name.
        Path file = root.resolve(Path.of("History", "Resolution", "1000-1999", "1234", "17_old.html"));
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<p>Earlier resolution</p>");
        try {
            HdAttachmentUtil util = HdAttachmentUtil.getInstance();
            // A name written as "../old" still reads 17_old.html inside the request's folder.
            assertEquals("<p>Earlier resolution</p>", util.readHistoryFiles(17L, "../old", 1234L, "RESOLUTION"));
            // No file was written for DESCRIPTION, so an empty string comes back and no exception
            // is raised.
            assertEquals("", util.readHistoryFiles(17L, "old", 1234L, "DESCRIPTION"));
        } finally {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order deletes files before their folders, so each folder is empty when
                // its turn comes. The whole root is removed, including anything else under it.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
