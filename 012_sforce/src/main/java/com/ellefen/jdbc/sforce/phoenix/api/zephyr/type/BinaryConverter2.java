/*
 * Singleton converter that adds nothing to StringConverter2 and uses all of its conversions as
 * they are.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

public class BinaryConverter2 extends StringConverter2
{
	public static final BinaryConverter2 instance = new BinaryConverter2();
}
