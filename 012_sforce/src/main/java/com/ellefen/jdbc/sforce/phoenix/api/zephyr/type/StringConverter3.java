/*
 * Singleton converter that adds nothing to StringConverter and uses all of its conversions as they
 * are.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

public class StringConverter3 extends StringConverter
{
	public static final StringConverter3 instance = new StringConverter3();

}
