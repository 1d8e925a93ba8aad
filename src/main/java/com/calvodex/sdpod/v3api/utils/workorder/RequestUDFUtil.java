/*
 * Lists the database tables holding request additional fields by reading TABLENAME from the
 * ColumnAliases rows of the request module, keeping each name once in first-seen order.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The additional fields of requests: ColumnAliases rows of the request module (CATEGORY_ID 1).
 */
public class RequestUDFUtil {

    private static final RequestUDFUtil INSTANCE = new RequestUDFUtil();

    /** The additional-field types whose values are picked from a list. */
    public static final Collection<String> selectableUDFTypes = Arrays.asList("Pick List", "MultiSelect", "CheckBox", "Radio"); //NO I18N

    public static RequestUDFUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The tables that hold the requests' additional fields. The flags (which kinds of fields to
     * include) are not used: every table of the request module is given.
     */
    public List<String> getUDFTableList(boolean flag1, boolean flag2, boolean flag3, boolean flag4) throws DataAccessException {
        List<String> tables = new ArrayList<>();
        // A table name comes back once per alias row; the contains check keeps only its first
        // appearance.
        for (Object table : DBUtilities.getInstance().getResultVector("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), 1L, 0), "TABLENAME")) { //NO I18N
            if (!tables.contains(table)) {
                tables.add((String) table);
            }
        }
        return tables;
    }
}
