/*
 * Publishes one shared TextType instance; all conversion behavior comes from StringConverter2.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

public class TextType extends StringConverter2 {
    static public final TextType TEXT_TYPE = new TextType();
}
