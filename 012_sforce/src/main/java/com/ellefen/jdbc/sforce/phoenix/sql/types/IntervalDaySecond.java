/*
 * Holds a day-to-second interval as whole seconds plus a nanosecond part, built from day, hour,
 * minute or second counts, from a scaled double, or through a rounding constructor that normalizes
 * and truncates to a type's precision. The type-aware constructors reject seconds at or above the
 * type's limit with error 3435. The two-argument constructor and fromDouble skip that check.
 * Equality, hashing and ordering all use the seconds and nanos pair, and the text form comes from
 * the shared day-second formatter.
 */
package com.ellefen.jdbc.sforce.phoenix.sql.types;

import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;

/**
 * IntervalDaySecond.
 */
public class IntervalDaySecond {

    public static final IntervalDaySecond ONE_DAY = ofDays(1, ColumnType.INTERVAL_DAY);

    final long seconds;
    final int nanos;

    public static IntervalDaySecond fromDouble(double interval, int unit) {
        int u = TimeUnits.UNIT_INDEX.get(unit);
        // The unit code is mapped to an index whose scale multiplies the value, and the cast drops
        // any fraction toward zero with nanos fixed at 0, so 1.5 with a scale of 60 gives 90
        // seconds.
        interval *= TimeUnits.UNIT_SCALE[u];
        return new IntervalDaySecond((long) interval, 0);
    }

    public static IntervalDaySecond ofDays(long d, IntervalTypeInfo type) {
        // Converts at 86400 seconds per day, so 2 days gives 172800 seconds.
        return new IntervalDaySecond(d * 24 * 60 * 60, 0, type);
    }

    public static IntervalDaySecond ofHours(long h, IntervalTypeInfo type) {
        return new IntervalDaySecond(h * 60 * 60, 0, type);
    }

    public static IntervalDaySecond ofMinutes(long m, IntervalTypeInfo type) {
        return new IntervalDaySecond(m * 60, 0, type);
    }

    public static IntervalDaySecond ofSeconds(long s, IntervalTypeInfo type) {
        return new IntervalDaySecond(s, 0, type);
    }

    public IntervalDaySecond(long seconds, int nanos, IntervalTypeInfo type) {
        if (seconds >= type.getLimit())
            throw ErrorFactory.error(3435);

        this.seconds = seconds;
        this.nanos = nanos;
    }

    /**
     * Creates a new interval from seconds and nanoseconds without range checking.
     */
    public IntervalDaySecond(long seconds, int nanos) {
        this.seconds = seconds;
        this.nanos = nanos;
    }

    /**
     * Creates a new interval and rounds it according to the type.
     */
    public IntervalDaySecond(long seconds, long nanos, IntervalTypeInfo type, boolean preRounded) {
        // normalize nanos to less than one second
        if (nanos >= 1000000000L) {
            // Moves whole seconds out of nanos: nanos 2500000000 with seconds 3 becomes nanos
            // 500000000 and seconds 5.
            long q = nanos / 1000000000L;
            nanos = nanos % 1000000000L;
            seconds += q;
        } else if (nanos <= -1000000000L) {
            long q = (-nanos) / 1000000000L;
            nanos = -((-nanos) % 1000000000L);
            seconds -= q;
        }

        // Round nanos down to the type's fractional precision
        int scale = TimeUnits.FRACTION_SCALE[type.fractionalUnit];
        // Integer division truncates toward zero, so with a scale of 1000000 nanos 123456789
        // becomes 123000000 and -123456789 becomes -123000000.
        nanos = (nanos / scale) * scale;

        // We must adjust seconds to be compatible with nanos, e.g.
        // seconds 1
        // nanos -1 => same as seconds 0 + nanos nanos_per_second - 1
        // seconds -1
        // nanos 1 => same as seconds 0 + nanos -nanos_per_second + 1
        if (seconds > 0 && nanos < 0) {
            nanos += 1000000000L;
            seconds--;
        } else if (seconds < 0 && nanos > 0) {
            nanos -= 1000000000L;
            seconds++;
        }

        // Truncate seconds to the type's unit
        scale = TimeUnits.UNIT_SCALE[type.unit];
        long sec = seconds;
        // Also truncates toward zero: 125 seconds with a scale of 60 gives 120, and -125 gives
        // -120; the limit check runs on this truncated value.
        sec = (sec / scale) * scale;

        if (sec >= type.getLimit())
            throw ErrorFactory.error(3435);

        this.seconds = sec;
        // The cast keeps the value because the steps above leave nanos under one second in
        // magnitude.
        this.nanos = (int) nanos;

    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntervalDaySecond
            ? seconds == ((IntervalDaySecond) obj).seconds && nanos == ((IntervalDaySecond) obj).nanos : false;
    }

    @Override
    public int hashCode() {
        // Folds the low 32 bits of seconds with nanos, so intervals that are equal share a hash.
        return (int) seconds ^ (int) nanos;
    }

    public int compareTo(IntervalDaySecond o) {
        // Orders by seconds first and uses nanos only to break ties.
        return seconds > o.seconds ? 1 : seconds < o.seconds ? -1 : nanos > o.nanos ? 1 : nanos < o.nanos ? -1 : 0;
    }

    public long getSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }

    public String toString() {
        return ColumnType.DAY_SECOND_FORMATTER.toStringValue(this);
    }
}
