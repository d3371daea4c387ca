/*
 * Singleton converter that adds nothing to BinaryConverter and uses all of its conversions as they
 * are.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

public class BooleanConverter2 extends BinaryConverter
{
	public static final BooleanConverter2 instance = new BooleanConverter2();
}
