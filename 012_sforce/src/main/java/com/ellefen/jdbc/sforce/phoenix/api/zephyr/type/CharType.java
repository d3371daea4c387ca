/*
 * Publishes one shared CharType instance; all conversion behavior comes from BinaryConverter.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

public class CharType extends BinaryConverter {
    static public final CharType CHAR_TYPE = new CharType();
}
