/*
 * Lists the database URL prefixes as enum constants, each keeping its prefix text. toString
 * returns that text, and fromValue maps an exact, case-sensitive prefix back to its constant:
 * "mem:" gives S_MEM, while "MEM:" gives null.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

public enum DatabaseURLType
{
    S_DOT("."), S_MEM("mem:"), S_FILE("file:"), S_RES("res:"), 
    S_JDBC("jdbc:"), S_ALIAS("alias:"), S_HSQL("hsql://"), 
	S_HSQLS("hsqls://"), S_HTTP("http://"), S_HTTPS("https://");

    private final String value;

    DatabaseURLType(String value)
    {
        this.value = value;
    }

    @Override
	public String toString()
    {
        return value;
    }

    public static DatabaseURLType fromValue(String v)
    {
        for (DatabaseURLType e : values()) {
            if (e.toString().equals(v)) {
                return e;
            }
        }
        return null;
    }
}
