/*
 * Searches announcements and solutions without an index, by querying the database directly. The
 * search text, minus a leading "word:" prefix, is split into lowercase words of at least MIN_WORD
 * characters. Each word runs one query that matches any of the module's text columns. The records
 * found are counted once per word and returned by that count, highest first.
 */
package com.calvodex.servicedesk.lucene.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Full-text search of the modules' records: the words of the search text (a "field:" prefix is
 * dropped) are looked for in the record's text columns, and the ids come back by the number of
 * words each record holds, most first.
 */
public class LuceneIndexUtil {

    private static final LuceneIndexUtil INSTANCE = new LuceneIndexUtil();

    /** Module id to {table, id column, text columns...}. */
    private static final Map<Long, String[]> MODULES = new LinkedHashMap<>();

    static {
        MODULES.put(1L, new String[] {"Announcement", "ANNOUNCEID", "TITLE", "MESSAGE"}); //NO I18N
        MODULES.put(2L, new String[] {"Solution", "SOLUTIONID", "TITLE", "DESCRIPTION", "KEYWORDS"}); //NO I18N
    }

    /** Words shorter than this are not searched for. */
    private static final int MIN_WORD = 3;

    public static LuceneIndexUtil getInstance() {
        return INSTANCE;
    }

    /** Whether full-text search is available: it is, over the database. */
    public boolean isLuceneSearchEnabled() {
        return true;
    }

    /** The id of the module (Announcement, Solution) in the search, or null. */
    public Long getSearchModuleID(String module) {
        for (Map.Entry<Long, String[]> m : MODULES.entrySet()) {
            // The module is matched against the table name, ignoring case.
            if (m.getValue()[0].equalsIgnoreCase(module)) {
                return m.getKey();
            }
        }
        return null;
    }

    /** The ids of the module's records holding words of the text, most words first. */
    public ArrayList<Long> search(Long moduleId, String text) throws DataAccessException {
        String[] module = MODULES.get(moduleId);
        ArrayList<Long> ids = new ArrayList<>();
        if (module == null || text == null) {
            return ids;
        }
        Map<Long, Integer> hits = new LinkedHashMap<>();
        // Only a leading word and colon are removed: "title:Printer jam" becomes "printer jam",
        // giving the words printer and jam.
        for (String word : text.replaceFirst("^\\w+:", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) { //NO I18N
            // This also skips the empty first token that split gives when the text starts with a
            // separator.
            if (word.length() < MIN_WORD) {
                continue;
            }
            Criteria crit = null;
            for (int i = 2; i < module.length; i++) {
                Criteria c = new Criteria(Column.getColumn(module[0], module[i]), "*" + word + "*", 2, false); //NO I18N
                // The columns are joined with OR into one query, so a record counts once per word
                // however many of its columns hold that word.
                crit = crit == null ? c : crit.or(c);
            }
            DataObject dobj = DataAccessUtil.getInstance().get(module[0], crit);
            for (Iterator it = dobj.getRows(module[0]); it.hasNext();) {
                Long id = ((Row) it.next()).getLong(module[1]);
                hits.merge(id, 1, Integer::sum);
            }
        }
        // The sort is stable, so tied records keep the order they were first found in. For
        // example, with "printer jam", record 5 matching both words and record 7 matching only
        // printer gives [5, 7].
        hits.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> ids.add(e.getKey()));
        return ids;
    }
}
