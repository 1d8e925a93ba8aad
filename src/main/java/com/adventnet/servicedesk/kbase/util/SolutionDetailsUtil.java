/*
 * Reads solution details from the database: status ids and names from Sol_StatusDefinition,
 * problem links from ProblemToSolution, and the newest commented entry from SolutionHistory. Each
 * method builds a criteria or query, runs it through DBUtilities or DataAccessUtil, and turns the
 * rows into plain values. Nothing is cached between calls. getLatestSolutionComment and
 * constructRecentComment work as a pair: the second reads the text slot of the list the first one
 * builds.
 */
package com.adventnet.servicedesk.kbase.util;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Details of solutions: approval statuses (Sol_StatusDefinition), problems and comments.
 */
public class SolutionDetailsUtil {

    /**
     * Created eagerly; the class has no fields, so the shared instance carries no state.
     */
    private static final SolutionDetailsUtil INSTANCE = new SolutionDetailsUtil();

    public static SolutionDetailsUtil getInstance() {
        return INSTANCE;
    }

    /** The id of the approval status of this name, or null. */
    public Long getSolutionStatusId(String statusName) throws DataAccessException {
        // getResultObject fetches one column for the criteria. An unknown name yields null, which
        // the cast to Long passes through unchanged.
        Criteria crit = new Criteria(Column.getColumn("Sol_StatusDefinition", "STATUSNAME"), statusName, 0); //NO I18N
        return (Long) DBUtilities.getInstance().getResultObject("Sol_StatusDefinition", crit, "STATUSID"); //NO I18N
    }

    /** The name of the approval status, or null. */
    public String getSolutionStatusName(Long statusId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("Sol_StatusDefinition", "STATUSID"), statusId, 0); //NO I18N
        return (String) DBUtilities.getInstance().getResultObject("Sol_StatusDefinition", crit, "STATUSNAME"); //NO I18N
    }

    /** The ids of the problems the solution is associated with (ProblemToSolution). */
    public ArrayList<Long> getAssociatedProblems(Long solutionId) throws DataAccessException {
        ArrayList<Long> problems = new ArrayList<>();
        DataObject dobj = DataAccessUtil.getInstance().get("ProblemToSolution", new Criteria(Column.getColumn("ProblemToSolution", "SOLUTIONID"), solutionId, 0)); //NO I18N
        // Each PROBLEMID is added as its row comes, so the list keeps the row order and holds one
        // entry per matching row.
        for (Iterator it = dobj.getRows("ProblemToSolution"); it.hasNext();) { //NO I18N
            problems.add(((Row) it.next()).getLong("PROBLEMID")); //NO I18N
        }
        return problems;
    }

    /**
     * The latest comment on the solution (a history entry with a description): [name of its
     * author, its time, its text]; empty when there is none.
     */
    public ArrayList getLatestSolutionComment(Long solutionId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SolutionHistory")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SolutionHistory", "*")); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("SolutionHistory", "SOLUTIONID"), solutionId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("SolutionHistory", "DESCRIPTION"), null, 1))); //NO I18N
        // The descending sort on OPERATIONTIME is what makes the single row taken below the newest
        // one.
        sq.addSortColumn(new SortColumn(Column.getColumn("SolutionHistory", "OPERATIONTIME"), false)); //NO I18N
        ArrayList comment = new ArrayList();
        Row row = DataAccessUtil.getInstance().get(sq).getRow("SolutionHistory"); //NO I18N
        if (row != null) {
            // The list order is fixed: index 0 holds the author name, 1 the time and 2 the text.
            // constructRecentComment depends on the text being at index 2.
            comment.add(ServiceDeskUtil.getInstance().getUserName(row.getLong("OPERATIONOWNERID"))); //NO I18N
            comment.add(row.getLong("OPERATIONTIME")); //NO I18N
            comment.add(row.get("DESCRIPTION")); //NO I18N
        }
        return comment;
    }

    /** The text of a comment got from getLatestSolutionComment; "-" for none. */
    public String constructRecentComment(ArrayList comment) {
        // A null list, or one with fewer than three entries (as returned when there is no
        // comment), gives "-". Otherwise the third entry is cast to String.
        return comment == null || comment.size() < 3 ? "-" : (String) comment.get(2); //NO I18N
    }
}
