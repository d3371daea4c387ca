/*
 * Maps FD:OCA type codes and DB2 catalog type names to java.sql.Types constants, formats code
 * points as hex text for messages, and converts IBM hexadecimal floating-point bit patterns to
 * IEEE bit patterns. The type lookups read only their argument, and the single-precision float
 * conversion widens its input to the double-precision path and then narrows the result.
 */
package com.ellefen.jdbc.db2.drda;

import java.sql.Types;

/**
 * FD:OCA type codes of DRDA data and their JDBC types, names of code points for messages, and
 * conversions of the host float formats.
 */
public class DRDAUtil
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    // FD:OCA data types; the odd code of each pair is the nullable one
    public static final int FDOCA_INTEGER = 0x02;
    public static final int FDOCA_SMALLINT = 0x04;
    public static final int FDOCA_FLOAT = 0x0A;
    public static final int FDOCA_DECIMAL = 0x0E;
    public static final int FDOCA_NUMERIC = 0x10;
    public static final int FDOCA_BIGINT = 0x16;
    public static final int FDOCA_BLOB_LOCATOR = 0x18;
    public static final int FDOCA_CLOB_LOCATOR = 0x1A;
    public static final int FDOCA_DATE = 0x20;
    public static final int FDOCA_TIME = 0x22;
    public static final int FDOCA_TIMESTAMP = 0x24;
    public static final int FDOCA_BINARY = 0x26;
    public static final int FDOCA_VARBINARY = 0x28;
    public static final int FDOCA_LONGVARBINARY = 0x2A;
    public static final int FDOCA_CHAR = 0x30;
    public static final int FDOCA_VARCHAR = 0x32;
    public static final int FDOCA_LONGVARCHAR = 0x34;
    public static final int FDOCA_BLOB = 0xC8;
    public static final int FDOCA_CLOB = 0xCA;

    DRDACommunication comm;

    public DRDAUtil(DRDACommunication comm)
    {
        this.comm = comm;
    }

    /** The JDBC type of an FD:OCA type (either of its pair); OTHER when unknown. */
    public static int Drda2JdbcType(int fdocaType)
    {
        // Clearing the low bit folds each nullable odd code onto its even base, so 0x03 & 0xFE =
        // 0x02 gives INTEGER just like 0x02.
        switch (fdocaType & 0xFE) {
        case FDOCA_INTEGER: return Types.INTEGER;
        case FDOCA_SMALLINT: return Types.SMALLINT;
        case FDOCA_FLOAT: return Types.DOUBLE;
        case 0x0C: return Types.REAL;
        case FDOCA_DECIMAL: return Types.DECIMAL;
        case FDOCA_NUMERIC: return Types.NUMERIC;
        case FDOCA_BIGINT: return Types.BIGINT;
        // A LOB locator and the LOB itself report the same JDBC type, so callers cannot tell them
        // apart by the result.
        case FDOCA_BLOB_LOCATOR: return Types.BLOB;
        case FDOCA_CLOB_LOCATOR: return Types.CLOB;
        case FDOCA_DATE: return Types.DATE;
        case FDOCA_TIME: return Types.TIME;
        case FDOCA_TIMESTAMP: return Types.TIMESTAMP;
        case FDOCA_BINARY: return Types.BINARY;
        case FDOCA_VARBINARY: return Types.VARBINARY;
        case FDOCA_LONGVARBINARY: return Types.LONGVARBINARY;
        case FDOCA_CHAR: return Types.CHAR;
        case FDOCA_VARCHAR: return Types.VARCHAR;
        case FDOCA_LONGVARCHAR: return Types.LONGVARCHAR;
        case FDOCA_BLOB: return Types.BLOB;
        case FDOCA_CLOB: return Types.CLOB;
        default: return Types.OTHER;
        }
    }

    /** The JDBC type of a catalog type name, such as SYSCOLUMNS.COLTYPE holds. */
    public Integer DB2ToJdbcTypeName(String name)
    {
        // Null becomes an empty name, which matches nothing and ends as OTHER; trimming and
        // uppercasing let a padded or lowercase name such as " int " match INTEGER.
        String n = name == null ? "" : name.trim().toUpperCase();
        int t;
        if (n.equals("INTEGER") || n.equals("INT")) t = Types.INTEGER;
        else if (n.equals("SMALLINT")) t = Types.SMALLINT;
        else if (n.equals("BIGINT")) t = Types.BIGINT;
        else if (n.equals("DECIMAL") || n.equals("DEC")) t = Types.DECIMAL;
        else if (n.equals("NUMERIC")) t = Types.NUMERIC;
        else if (n.equals("DOUBLE") || n.equals("FLOAT")) t = Types.DOUBLE;
        else if (n.equals("REAL")) t = Types.REAL;
        else if (n.equals("CHAR") || n.equals("CHARACTER")) t = Types.CHAR;
        else if (n.equals("VARCHAR") || n.equals("CHARACTER VARYING")) t = Types.VARCHAR;
        else if (n.equals("LONG VARCHAR") || n.equals("LONGVAR")) t = Types.LONGVARCHAR;
        else if (n.equals("DATE")) t = Types.DATE;
        else if (n.equals("TIME")) t = Types.TIME;
        else if (n.equals("TIMESTMP") || n.equals("TIMESTAMP")) t = Types.TIMESTAMP;
        else if (n.equals("BLOB")) t = Types.BLOB;
        else if (n.equals("CLOB")) t = Types.CLOB;
        else t = Types.OTHER;
        return new Integer(t);
    }

    /** Name of a code point for messages: its hex value. */
    public String getNameForCPType(int codePoint)
    {
        // Masking to 16 bits keeps a sign-extended value short, so -1 prints as "0xFFFF" and
        // 0x1055 as "0x1055".
        return "0x" + Integer.toHexString(codePoint & 0xffff).toUpperCase();
    }

    /** IBM hexadecimal single float to IEEE bits. */
    public int ibm2IeeeSingleFloat(int ibm)
    {
        // Shifting the 32-bit pattern into the high word makes it a valid IBM double with the same
        // sign, exponent and leading 24 fraction bits; e.g. 0x41100000 becomes 0x4110000000000000,
        // which is 1.0, then is narrowed to float.
        return Float.floatToIntBits((float) Double.longBitsToDouble(ibm2IeeeDoubleFloat(((long) ibm) << 32)));
    }

    /** IBM hexadecimal double float to IEEE bits. */
    public long ibm2IeeeDoubleFloat(long ibm)
    {
        // A zero exponent and fraction is zero whatever the sign bit, so negative zero comes back
        // as positive zero bits.
        if ((ibm & 0x7FFFFFFFFFFFFFFFL) == 0)
            return 0;
        boolean negative = ibm < 0;
        // Seven exponent bits in excess-64 form give a power of sixteen, so 0x41 means 16^1.
        int exponent = (int) ((ibm >>> 56) & 0x7F) - 64;
        long fraction = ibm & 0x00FFFFFFFFFFFFFFL;
        // For 0x4110000000000000 the fraction is 2^52, so 2^52 / 2^56 = 1/16, times 16^1 gives
        // 1.0.
        double value = fraction / Math.pow(2, 56) * Math.pow(16, exponent);
        return Double.doubleToLongBits(negative ? -value : value);
    }
}
