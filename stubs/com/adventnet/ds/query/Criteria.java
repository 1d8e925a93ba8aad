// Stand-in for the query framework's Criteria: conditions on columns, combined with AND / OR.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * A condition: a column compared with a value, or two criteria joined by AND / OR. Comparator
 * codes: 0 equal, 1 not equal, 2 like, 3 not like ('*' is the wildcard of both), 4 greater or
 * equal, 5 greater, 6 less or equal, 7 less, 8 in, 9 not in, 10 starts with, 11 ends with,
 * 12 contains, 13 does not contain, 14 between, 15 not between. A null value with 0 / 1 means
 * IS NULL / IS NOT NULL. The value may be a single value, an array or collection, a Column or a
 * DerivedColumn (sub-query). Strings compare case-sensitively unless the criteria says otherwise.
 */
public class Criteria implements Serializable, Cloneable {

    public static final int LIKE = 2;
    public static final int NOT_LIKE = 3;
    public static final int GREATER_EQUAL = 4;
    public static final int GREATER_THAN = 5;
    public static final int LESS_EQUAL = 6;
    public static final int LESS_THAN = 7;
    public static final int STARTS_WITH = 10;
    public static final int ENDS_WITH = 11;
    public static final int CONTAINS = 12;
    public static final int NOT_CONTAINS = 13;
    public static final int BETWEEN = 14;
    public static final int NOT_BETWEEN = 15;

    private static final String AND = "AND";
    private static final String OR = "OR";

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria leftCriteria;
    private final Criteria rightCriteria;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.leftCriteria = null;
        this.rightCriteria = null;
        this.operator = null;
    }

    private Criteria(Criteria left, Criteria right, String operator) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.leftCriteria = left;
        this.rightCriteria = right;
        this.operator = operator;
    }

    /** This criteria AND the other; a null other leaves this criteria as it is. */
    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other, AND);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    /** This criteria OR the other; a null other leaves this criteria as it is. */
    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, other, OR);
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** "AND" or "OR" for a combined criteria, null for a single condition. */
    public String getOperator() {
        return operator;
    }

    /** The columns this criteria reads, in order. */
    public List<Column> getColumns() {
        List<Column> cols = new ArrayList<>();
        collectColumns(cols);
        return cols;
    }

    private void collectColumns(List<Column> cols) {
        if (operator != null) {
            leftCriteria.collectColumns(cols);
            rightCriteria.collectColumns(cols);
        } else {
            cols.add(column);
            if (value instanceof Column && !(value instanceof DerivedColumn)) {
                cols.add((Column) value);
            }
        }
    }

    /**
     * Whether the values (looked up by column) meet this criteria, the way the database would
     * decide it: a comparison with a missing (null) value fails.
     */
    public boolean matches(Function<Column, Object> values) {
        if (operator != null) {
            return AND.equals(operator) ? leftCriteria.matches(values) && rightCriteria.matches(values)
                    : leftCriteria.matches(values) || rightCriteria.matches(values);
        }
        if (value instanceof DerivedColumn) {
            throw new UnsupportedOperationException("A sub-query criteria runs only in the database: " + this); //NO I18N
        }
        Object actual = values.apply(column);
        Object expected = value instanceof Column ? values.apply((Column) value) : value;
        List<Object> list = asList(expected);
        if (expected == null) {
            if (comparator == QueryConstants.EQUAL || comparator == QueryConstants.IN) {
                return actual == null;
            }
            if (comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN) {
                return actual != null;
            }
            return false;
        }
        if (actual == null) {
            return false;
        }
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                return anyMatch(actual, list, QueryConstants.EQUAL);
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                return !anyMatch(actual, list, QueryConstants.EQUAL);
            case NOT_LIKE:
                return !anyMatch(actual, list, LIKE);
            case NOT_CONTAINS:
                return !anyMatch(actual, list, CONTAINS);
            case BETWEEN:
            case NOT_BETWEEN:
                if (list.size() != 2) {
                    throw new IllegalArgumentException("BETWEEN takes two values: " + this); //NO I18N
                }
                boolean in = compare(actual, list.get(0)) >= 0 && compare(actual, list.get(1)) <= 0;
                return comparator == BETWEEN ? in : !in;
            default:
                return anyMatch(actual, list, comparator);
        }
    }

    private boolean anyMatch(Object actual, List<Object> expected, int cmp) {
        for (Object e : expected) {
            if (e != null && matchOne(actual, e, cmp)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchOne(Object actual, Object expected, int cmp) {
        switch (cmp) {
            case QueryConstants.EQUAL:
                return compare(actual, expected) == 0;
            case LIKE:
                return likePattern(String.valueOf(expected)).matcher(String.valueOf(actual)).matches();
            case GREATER_EQUAL:
                return compare(actual, expected) >= 0;
            case GREATER_THAN:
                return compare(actual, expected) > 0;
            case LESS_EQUAL:
                return compare(actual, expected) <= 0;
            case LESS_THAN:
                return compare(actual, expected) < 0;
            case STARTS_WITH:
                return text(actual).startsWith(text(expected));
            case ENDS_WITH:
                return text(actual).endsWith(text(expected));
            case CONTAINS:
                return text(actual).contains(text(expected));
            default:
                throw new IllegalArgumentException("Comparator " + cmp + " does not apply to one value"); //NO I18N
        }
    }

    private String text(Object o) {
        String s = String.valueOf(o);
        return caseSensitive ? s : s.toLowerCase();
    }

    private Pattern likePattern(String pattern) {
        String[] parts = pattern.split("\\*", -1);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                re.append(".*");
            }
            re.append(Pattern.quote(parts[i]));
        }
        int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return Pattern.compile(re.toString(), flags);
    }

    /** Compares two values as the database would: numbers by value, booleans and text by their form. */
    private int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.parseBoolean(String.valueOf(a)), Boolean.parseBoolean(String.valueOf(b)));
        }
        if (a instanceof String || b instanceof String) {
            return text(a).compareTo(text(b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.equals(b) ? 0 : text(a).compareTo(text(b));
    }

    private static BigDecimal toNumber(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        try {
            return new BigDecimal(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The value as a list: the elements of an array or collection, or the value alone. */
    public static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** Whether the value is a list of values (an array or a collection). */
    public static boolean isList(Object value) {
        return value instanceof Collection || (value != null && value.getClass().isArray() && !(value instanceof byte[]));
    }

    /** The criteria as text; a list of values is written the way SQL writes it: ('a','b'). */
    @Override
    public String toString() {
        if (operator != null) {
            return "(" + leftCriteria + " " + operator + " " + rightCriteria + ")";
        }
        Object v = value;
        if (isList(value)) {
            StringBuilder sb = new StringBuilder("(");
            for (Object item : asList(value)) {
                sb.append(sb.length() == 1 ? "'" : ",'").append(item).append('\'');
            }
            v = sb.append(')');
        }
        return column + " <" + comparator + (caseSensitive ? "" : ",ci") + "> " + v;
    }
}
