/*
 * Holds a year-month interval as a signed month count, built from years, months or a scaled
 * double. The type-aware constructor rejects counts at or above the type's limit with error 3406
 * and, for one type code, drops the leftover months. The single-argument constructor does neither.
 * Equality, hashing and ordering all use the month count.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.types;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;

/**
 * IntervalYearMonth.
 */
public class IntervalYearMonth {
    public final int months;

    public static IntervalYearMonth fromDouble(double interval, int unit) {
        int u = TimeUnits.UNIT_INDEX.get(unit);
        interval *= TimeUnits.UNIT_SCALE[u];
        // The cast truncates the scaled value toward zero, and no limit check applies.
        return new IntervalYearMonth((long) interval);
    }

    public static IntervalYearMonth ofYears(long y, IntervalTypeInfo type) {
        return new IntervalYearMonth(y * 12, type);
    }

    public static IntervalYearMonth ofMonths(long m, IntervalTypeInfo type) {
        return new IntervalYearMonth(m, type);
    }

    public IntervalYearMonth(long months, IntervalTypeInfo type) {
        if (months >= type.getLimit())
            throw ErrorFactory.error(3406);
        // Round down to whole years for a year-only interval type
        switch (type.typeCode) {
            case 101:
                // Java's remainder keeps the sign, so 27 becomes 24 and -27 becomes -24.
                months -= (months % 12);
                break;
        }

        this.months = (int) months;
    }

    public IntervalYearMonth(long months) {
        this.months = (int) months;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntervalYearMonth ? months == ((IntervalYearMonth) obj).months : false;
    }

    @Override
    public int hashCode() {
        return months;
    }

    public int compareTo(IntervalYearMonth o) {
        return months > o.months ? 1 : months < o.months ? -1 : 0;
    }

    public long getMonths() {
        return months;
    }

    public String toString() {
        return ColumnType.YEAR_MONTH_FORMATTER.toStringValue(this);
    }

}
