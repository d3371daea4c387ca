/*
 * Data type whose precision and scale limits depend on its numeric type code. Codes not listed
 * fall back to the limits inherited from SqlDataType.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.phoenix.api.type.Integers;
import com.ellefen.jdbc.autorest.phoenix.api.type.SqlDataType;
import com.ellefen.jdbc.autorest.phoenix.api.type.SqlTypeRegistry;
import com.ellefen.jdbc.autorest.phoenix.api.type.TypeDefinition;

public class RestJsonType extends SqlDataType {
	public RestJsonType(SqlTypeRegistry<?> typeRepository, TypeDefinition descriptor) {
		super(typeRepository, descriptor);
	}

	@Override
	public int getMinimumPrecision() {
		// type code 6 uses a fixed minimum precision
		if (getSqlType() == 6) {
			return 24;
		}
		return super.getMinimumPrecision();
	}
	
	/**
	 * Shared boxed bounds returned by both scale methods, so each call does not box a new value.
	 */
	final static private Integer zeroScale = Integers.valueOf(0);
	final static private Integer nineScale = Integers.valueOf(9);
	
	@Override
	public Integer getMinimumScale() {
		switch (getSqlType()) {
		// Codes 6, 7, 8 and 91 report no scale bound at all, as null rather than a number, in both
		// this method and getMaximumScale.
		case 6 :
		case 7 :
		case 8 :
		case 91 :
			return null;
		// Codes 14 and 92 to 95 all have a minimum scale of 0. getMaximumScale also gives 14 a
		// maximum of 0, so its scale is fixed, while 92 to 95 allow 0 to 9.
		case 14 :
		case 92 :
		case 93 :
		case 94 :
		case 95 :
			return zeroScale;
		default:
			return super.getMinimumScale();
		}
	}

	@Override
	public Integer getMaximumScale() {
		switch (getSqlType()) {
		case 6 :
		case 7 :
		case 8 :
		case 91 :
			return null;
		case 14 :
			return zeroScale;
		case 92 :
		case 93 :
		case 94 :
		case 95 :
			return nineScale;
		default:
			return super.getMaximumScale();
		}
	}
}
