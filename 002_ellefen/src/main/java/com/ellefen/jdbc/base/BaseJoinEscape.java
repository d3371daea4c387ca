/*
 * Splits the body of an outer join escape into an ordered list of table references, once, in the
 * constructor. Callers then walk that list with moveToNextTableReference and read each entry
 * through the getCurrent methods.
 */
package com.ellefen.jdbc.base;

import java.util.ArrayList;

/**
 * An outer join escape, {oj table [LEFT|RIGHT|FULL] [OUTER] JOIN table ON condition ...}.
 * moveToNextTableReference steps through the joined tables; each has the join operator that
 * joins it to what comes before (JOIN_NONE for the first), its name and correlation name, and
 * the ON condition that follows it.
 */
public class BaseJoinEscape extends BaseEscape
{
    private static String footprint = "$Revision$";

    /**
     * JOIN_NONE marks the first table, which has nothing before it; the other codes are what
     * getCurrentJoinOperator gives for each later table.
     */
    public static final int JOIN_NONE = 0;
    public static final int JOIN_INNER = 1034;
    public static final int JOIN_LEFT_OUTER = 1035;
    public static final int JOIN_RIGHT_OUTER = 1036;
    public static final int JOIN_FULL_OUTER = 1037;

    private ArrayList tables = new ArrayList();
    /**
     * Starts before the first entry: the getCurrent methods need moveToNextTableReference to have
     * returned true first.
     */
    private int current = -1;

    private static class TableReference
    {
        int operator;
        String name;
        String correlationName;
        String condition;
    }

    BaseJoinEscape(String text, String body)
    {
        super(OUTER_JOIN, text, body);
        parse(body);
    }

    /**
     * Works in two passes: the first splits the body into words at whitespace, and the second
     * sorts each word as a join keyword, table name, correlation name or condition text.
     */
    private void parse(String s)
    {
        ArrayList words = new ArrayList();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            int depth = 0;
            char quote = 0;
            while (i < s.length()) {
                c = s.charAt(i);
                // Inside quotes only the matching quote ends the quoting, and inside parentheses
                // whitespace does not end a word. So in "t1 LEFT JOIN t2 ON (t1.a = t2.a)" the
                // words are t1, LEFT, JOIN, t2, ON and "(t1.a = t2.a)".
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '\'' || c == '"') {
                    quote = c;
                } else if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (Character.isWhitespace(c) && depth == 0) {
                    break;
                }
                i++;
            }
            words.add(s.substring(start, i));
        }
        // Tracing that example: t1 becomes the first reference with JOIN_NONE, and LEFT sets the
        // pending operator. JOIN closes the open reference, t2 becomes a reference with
        // JOIN_LEFT_OUTER, and ON starts its condition.
        TableReference ref = null;
        int operator = JOIN_NONE;
        StringBuffer condition = null;
        for (int w = 0; w < words.size(); w++) {
            String word = (String) words.get(w);
            String u = word.toUpperCase();
            if (u.equals("LEFT")) {
                operator = JOIN_LEFT_OUTER;
            } else if (u.equals("RIGHT")) {
                operator = JOIN_RIGHT_OUTER;
            } else if (u.equals("FULL")) {
                operator = JOIN_FULL_OUTER;
            } else if (u.equals("INNER")) {
                operator = JOIN_INNER;
            } else if (u.equals("OUTER")) {
                // part of the operator
            } else if (u.equals("JOIN")) {
                // The condition gathered so far belongs to the reference before this JOIN; ref is
                // cleared so that the next plain word starts a new table.
                if (ref != null && condition != null) {
                    ref.condition = condition.toString();
                }
                condition = null;
                ref = null;
                // A bare JOIN with no LEFT, RIGHT, FULL or INNER before it counts as an inner
                // join.
                if (operator == JOIN_NONE) {
                    operator = JOIN_INNER;
                }
            } else if (u.equals("ON") && ref != null) {
                condition = new StringBuffer();
            } else if (condition != null) {
                // The words of a condition are put back together with single spaces until the next
                // JOIN, so the original spacing between words is not kept.
                if (condition.length() > 0) {
                    condition.append(' ');
                }
                condition.append(word);
            } else if (ref == null) {
                ref = new TableReference();
                // The first table gets JOIN_NONE whatever operator words come before it; the
                // pending operator is reset so that each later table takes only the operator
                // written before its own JOIN.
                ref.operator = tables.isEmpty() ? JOIN_NONE : operator;
                ref.name = word;
                tables.add(ref);
                operator = JOIN_NONE;
            } else if (ref.correlationName == null && !u.equals("AS")) {
                ref.correlationName = word;
            }
        }
        // The last table has no JOIN after it, so its condition is stored here once the loop ends.
        if (ref != null && condition != null) {
            ref.condition = condition.toString();
        }
    }

    public boolean moveToNextTableReference()
    {
        // At the end of the list this answers false and leaves current on the last entry.
        if (current + 1 < tables.size()) {
            current++;
            return true;
        }
        return false;
    }

    public int getCurrentJoinOperator()
    {
        return ((TableReference) tables.get(current)).operator;
    }

    public String getCurrentTableName()
    {
        return ((TableReference) tables.get(current)).name;
    }

    public String getCurrentCorrelationName()
    {
        return ((TableReference) tables.get(current)).correlationName;
    }

    /** The ON condition after the current table, or null. */
    public String getCurrentSearchCondition()
    {
        return ((TableReference) tables.get(current)).condition;
    }
}
