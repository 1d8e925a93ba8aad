// Part of the persistence framework's stand-in: turns queries and criteria into H2 SQL with parameters.
package com.adventnet.db.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.h2.util.ParserUtil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.TableDefinition;

/**
 * SQL for H2 from SelectQuery, UpdateQuery and Criteria. Names are written as the code gives
 * them, unquoted, so H2 matches them case-insensitively; a name that is an SQL keyword is
 * quoted in upper case, which H2 matches the same way. Every value is a JDBC parameter.
 */
public final class QuerySQL {

    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*"); //NO I18N

    /** The tables, by alias, of the query whose SQL is being written on this thread. */
    private static final ThreadLocal<Map<String, Table>> ALIASES = new ThreadLocal<>();

    /** An SQL text, its parameter values in order, and for a SELECT the columns it returns. */
    public static final class Statement {
        public final String sql;
        public final List<Object> params;
        public final List<Column> columns;
        public final Map<String, Table> tablesByAlias;

        Statement(String sql, List<Object> params, List<Column> columns, Map<String, Table> tablesByAlias) {
            this.sql = sql;
            this.params = params;
            this.columns = columns;
            this.tablesByAlias = tablesByAlias;
        }
    }

    private QuerySQL() {
    }

    /** A table or column name as H2 reads it. */
    public static String id(String name) {
        if (PLAIN_NAME.matcher(name).matches() && !ParserUtil.isKeyword(name.toUpperCase(), false)) {
            return name;
        }
        return '"' + name.toUpperCase().replace("\"", "\"\"") + '"';
    }

    public static Statement select(SelectQuery query) throws DataAccessException {
        Map<String, Table> aliases = new LinkedHashMap<>();
        for (Table t : query.getTableList()) {
            aliases.put(t.getTableAlias().toUpperCase(), t);
        }
        Map<String, Table> outer = ALIASES.get();
        ALIASES.set(aliases);
        try {
            return select(query, aliases);
        } finally {
            ALIASES.set(outer);
        }
    }

    private static Statement select(SelectQuery query, Map<String, Table> aliases) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        List<Column> columns = expand(query.getSelectColumns(), aliases);
        StringBuilder sb = new StringBuilder("SELECT "); //NO I18N
        boolean distinct = false;
        for (Column c : columns) {
            distinct |= "DISTINCT".equals(c.getFunction()); //NO I18N
        }
        if (distinct) {
            sb.append("DISTINCT "); //NO I18N
        }
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            sb.append(i == 0 ? "" : ", ").append(column(c, params));
            if (c.getColumnAlias() != null) {
                sb.append(" AS ").append(id(c.getColumnAlias())); //NO I18N
            }
        }
        List<Table> tables = query.getTableList();
        sb.append(" FROM ").append(table(tables.get(0))); //NO I18N
        List<String> seen = new ArrayList<>();
        seen.add(tables.get(0).getTableAlias().toUpperCase());
        for (Join j : query.getJoins()) {
            Table joined;
            if (!seen.contains(j.getReferencedTableAlias().toUpperCase())) {
                joined = new Table(j.getReferencedTableName(), j.getReferencedTableAlias());
            } else if (!seen.contains(j.getBaseTableAlias().toUpperCase())) {
                joined = new Table(j.getBaseTableName(), j.getBaseTableAlias());
            } else {
                continue;
            }
            seen.add(joined.getTableAlias().toUpperCase());
            sb.append(j.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT OUTER JOIN ").append(table(joined)).append(" ON "); //NO I18N
            if (j.getCriteria() != null) {
                sb.append(criteria(j.getCriteria(), params));
            } else {
                String[] bc = j.getBaseColumns();
                String[] rc = j.getReferencedColumns();
                for (int i = 0; i < bc.length; i++) {
                    sb.append(i == 0 ? "" : " AND ").append(id(j.getBaseTableAlias())).append('.').append(id(bc[i])) //NO I18N
                            .append(" = ").append(id(j.getReferencedTableAlias())).append('.').append(id(rc[i]));
                }
            }
        }
        if (query.getCriteria() != null) {
            sb.append(" WHERE ").append(criteria(query.getCriteria(), params)); //NO I18N
        }
        if (!query.getGroupByColumns().isEmpty()) {
            sb.append(" GROUP BY "); //NO I18N
            for (int i = 0; i < query.getGroupByColumns().size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(column(query.getGroupByColumns().get(i), params));
            }
        }
        if (!query.getSortColumns().isEmpty()) {
            sb.append(" ORDER BY "); //NO I18N
            for (int i = 0; i < query.getSortColumns().size(); i++) {
                SortColumn s = query.getSortColumns().get(i);
                sb.append(i == 0 ? "" : ", ").append(column(s.getColumn(), params)).append(s.isAscending() ? " ASC" : " DESC"); //NO I18N
            }
        }
        Range range = query.getRange();
        if (range != null) {
            if (range.getNumOfObjects() > 0) {
                sb.append(" LIMIT ").append(range.getNumOfObjects()); //NO I18N
            }
            if (range.getStartIndex() > 1) {
                sb.append(" OFFSET ").append(range.getStartIndex() - 1); //NO I18N
            }
        }
        return new Statement(sb.toString(), params, columns, aliases);
    }

    /**
     * The select columns with "*" spelt out; every column of every table when there are none or
     * for a "*" of no table.
     */
    private static List<Column> expand(List<Column> selectColumns, Map<String, Table> aliases) throws DataAccessException {
        List<Column> given = new ArrayList<>();
        for (Column c : selectColumns) {
            if (c.getTableAlias() != null || !"*".equals(c.getColumnName())) {
                given.add(c);
            }
        }
        if (given.size() < selectColumns.size() || given.isEmpty()) {
            for (Table t : aliases.values()) {
                given.add(Column.getColumn(t.getTableAlias(), "*"));
            }
        }
        List<Column> result = new ArrayList<>();
        for (Column c : given) {
            if (!"*".equals(c.getColumnName()) || c instanceof DerivedColumn) {
                result.add(c);
                continue;
            }
            Table t = aliases.get(c.getTableAlias().toUpperCase());
            String tableName = t == null ? c.getTableAlias() : t.getTableName();
            TableDefinition def = TableDefinition.get(tableName);
            if (def == null) {
                throw new DataAccessException("Table " + tableName + " is not in the database"); //NO I18N
            }
            for (String col : def.getColumnNames()) {
                result.add(Column.getColumn(c.getTableAlias(), col));
            }
        }
        return result;
    }

    private static String table(Table t) {
        String name = id(t.getTableName());
        return t.getTableAlias().equalsIgnoreCase(t.getTableName()) ? name : name + " " + id(t.getTableAlias());
    }

    private static String column(Column c, List<Object> params) throws DataAccessException {
        if (c instanceof DerivedColumn) {
            Statement sub = select(((DerivedColumn) c).getSubQuery());
            params.addAll(sub.params);
            return "(" + sub.sql + ")";
        }
        String s = c.getTableAlias() == null ? id(c.getColumnName()) : id(c.getTableAlias()) + "." + id(c.getColumnName());
        if ("COUNT".equals(c.getFunction())) { //NO I18N
            return "CAST(COUNT(" + s + ") AS INT)"; //NO I18N
        }
        if ("MAX".equals(c.getFunction())) { //NO I18N
            return "MAX(" + s + ")"; //NO I18N
        }
        return s;
    }

    /** The WHERE text of a criteria, adding its values to params. */
    public static String criteria(Criteria c, List<Object> params) throws DataAccessException {
        if (c.getOperator() != null) {
            return "(" + criteria(c.getLeftCriteria(), params) + " " + c.getOperator() + " " + criteria(c.getRightCriteria(), params) + ")";
        }
        int cmp = c.getComparator();
        if (cmp < QueryConstants.EQUAL || cmp > Criteria.NOT_BETWEEN) {
            throw new DataAccessException("Unknown comparator " + cmp + " in " + c); //NO I18N
        }
        Object value = typed(c.getColumn(), c.getValue());
        boolean upper = !c.isCaseSensitive() && isText(value);
        String lhs = column(c.getColumn(), params);
        if (upper) {
            lhs = "UPPER(" + lhs + ")"; //NO I18N
        }
        String p = upper ? "UPPER(?)" : "?"; //NO I18N
        if (value == null) {
            if (cmp == QueryConstants.EQUAL || cmp == QueryConstants.IN) {
                return lhs + " IS NULL"; //NO I18N
            }
            if (cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_IN) {
                return lhs + " IS NOT NULL"; //NO I18N
            }
            return "FALSE"; //NO I18N
        }
        if (value instanceof DerivedColumn) {
            Statement sub = select(((DerivedColumn) value).getSubQuery());
            String op = cmp == QueryConstants.EQUAL || cmp == QueryConstants.IN ? " IN " //NO I18N
                    : cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_IN ? " NOT IN " : " " + operator(cmp) + " "; //NO I18N
            params.addAll(sub.params);
            return lhs + op + "(" + sub.sql + ")";
        }
        if (value instanceof Column) {
            return lhs + " " + operator(cmp == QueryConstants.IN ? QueryConstants.EQUAL : cmp == QueryConstants.NOT_IN ? QueryConstants.NOT_EQUAL : cmp)
                    + " " + column((Column) value, params);
        }
        List<Object> values = Criteria.asList(value);
        switch (cmp) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                boolean in = cmp == QueryConstants.EQUAL || cmp == QueryConstants.IN;
                if (values.size() == 1 && !Criteria.isList(value)) {
                    params.add(values.get(0));
                    return lhs + (in ? " = " : " <> ") + p;
                }
                if (values.isEmpty()) {
                    return in ? "FALSE" : "TRUE"; //NO I18N
                }
                StringBuilder sb = new StringBuilder(lhs).append(in ? " IN (" : " NOT IN ("); //NO I18N
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "" : ", ").append(p);
                    params.add(values.get(i));
                }
                return sb.append(')').toString();
            case Criteria.BETWEEN:
            case Criteria.NOT_BETWEEN:
                if (values.size() != 2) {
                    throw new DataAccessException("BETWEEN takes two values: " + c); //NO I18N
                }
                params.add(values.get(0));
                params.add(values.get(1));
                return lhs + (cmp == Criteria.BETWEEN ? " BETWEEN " : " NOT BETWEEN ") + p + " AND " + p; //NO I18N
            default:
                StringBuilder any = new StringBuilder();
                boolean negated = cmp == Criteria.NOT_LIKE || cmp == Criteria.NOT_CONTAINS;
                for (Object v : values) {
                    any.append(any.length() == 0 ? "" : negated ? " AND " : " OR "); //NO I18N
                    if (cmp == Criteria.LIKE || cmp == Criteria.NOT_LIKE || cmp >= Criteria.STARTS_WITH) {
                        params.add(likePattern(cmp, String.valueOf(v)));
                        any.append(lhs).append(negated ? " NOT LIKE " : " LIKE ").append(p).append(" ESCAPE '\\'"); //NO I18N
                    } else {
                        params.add(v);
                        any.append(lhs).append(' ').append(operator(cmp)).append(' ').append(p);
                    }
                }
                return values.size() == 1 ? any.toString() : "(" + any + ")";
        }
    }

    /** The value as its column takes it: a text compared with a boolean column is its boolean. */
    private static Object typed(Column column, Object value) {
        if (!(value instanceof String) || column == null || column.getTableAlias() == null) {
            return value;
        }
        Map<String, Table> aliases = ALIASES.get();
        Table t = aliases == null ? null : aliases.get(column.getTableAlias().toUpperCase());
        TableDefinition def = TableDefinition.get(t == null ? column.getTableAlias() : t.getTableName());
        Integer type = def == null ? null : def.getType(column.getColumnName());
        return type != null && type == java.sql.Types.BOOLEAN ? Boolean.valueOf((String) value) : value;
    }

    private static boolean isText(Object value) {
        for (Object v : Criteria.asList(value)) {
            if (v instanceof String || v instanceof Character) {
                return true;
            }
        }
        return false;
    }

    private static String operator(int cmp) throws DataAccessException {
        switch (cmp) {
            case QueryConstants.EQUAL:
                return "=";
            case QueryConstants.NOT_EQUAL:
                return "<>";
            case Criteria.GREATER_EQUAL:
                return ">=";
            case Criteria.GREATER_THAN:
                return ">";
            case Criteria.LESS_EQUAL:
                return "<=";
            case Criteria.LESS_THAN:
                return "<";
            default:
                throw new DataAccessException("Comparator " + cmp + " does not compare two columns"); //NO I18N
        }
    }

    /** The LIKE pattern of a comparator: '*' is the wildcard of LIKE / NOT LIKE; other text is literal. */
    private static String likePattern(int cmp, String value) {
        switch (cmp) {
            case Criteria.STARTS_WITH:
                return escape(value) + "%";
            case Criteria.ENDS_WITH:
                return "%" + escape(value);
            case Criteria.CONTAINS:
            case Criteria.NOT_CONTAINS:
                return "%" + escape(value) + "%";
            default:
                StringBuilder sb = new StringBuilder();
                String[] parts = value.split("\\*", -1);
                for (int i = 0; i < parts.length; i++) {
                    sb.append(i == 0 ? "" : "%").append(escape(parts[i]));
                }
                return sb.toString();
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** UPDATE of the UpdateQuery's table. */
    public static Statement update(UpdateQuery uq) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        StringBuilder sb = new StringBuilder("UPDATE ").append(id(uq.getTableName())).append(" SET "); //NO I18N
        int i = 0;
        for (Map.Entry<String, Object> e : uq.getUpdateColumns().entrySet()) {
            sb.append(i++ == 0 ? "" : ", ").append(id(e.getKey())).append(" = ?");
            params.add(e.getValue());
        }
        if (uq.getCriteria() != null) {
            sb.append(" WHERE ").append(criteria(uq.getCriteria(), params)); //NO I18N
        }
        return new Statement(sb.toString(), params, null, null);
    }

    /** DELETE of the rows of a table that meet the criteria. */
    public static Statement delete(String tableName, Criteria c) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + id(tableName) + (c == null ? "" : " WHERE " + criteria(c, params)); //NO I18N
        return new Statement(sql, params, null, null);
    }
}
