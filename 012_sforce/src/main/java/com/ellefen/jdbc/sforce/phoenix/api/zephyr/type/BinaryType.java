/*
 * Publishes one shared BinaryType instance; all conversion behavior comes from StringConverter2.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

public class BinaryType extends StringConverter2 {
    static public final BinaryType BINARY_TYPE = new BinaryType();
}
