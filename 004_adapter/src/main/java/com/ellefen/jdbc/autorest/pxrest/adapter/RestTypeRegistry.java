/*
 * Registry of the SQL data types this adapter offers, shared through the static instance. The
 * constructor registers each type once with a running index and then marks the JSON type as JSON.
 * Every type the registry creates is a RestJsonType, through newType and createType.
 * findTypeByName resolves names case-insensitively from a separate static map. getJsonType chooses
 * the column type for JSON values from the JSONType option, and getStringColumnType always gives
 * VarChar.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import java.util.HashMap;

import com.ellefen.jdbc.autorest.phoenix.api.ApiContext;
import com.ellefen.jdbc.autorest.phoenix.api.type.Collation;
import com.ellefen.jdbc.autorest.phoenix.api.type.SqlDataType;
import com.ellefen.jdbc.autorest.phoenix.api.type.SqlTypeName;
import com.ellefen.jdbc.autorest.phoenix.api.type.TypeDefinition;

public class RestTypeRegistry extends com.ellefen.jdbc.autorest.phoenix.api.type.SqlTypeRegistry {
	/**
	 * Static fields initialize in textual order, so this instance is built before typeByName
	 * exists; the constructor must not use typeByName or findTypeByName.
	 */
	public final static RestTypeRegistry instance = new RestTypeRegistry();
	public final static long maxIntegerValue = Integer.MAX_VALUE;
	public final static long maxShortValue = Short.MAX_VALUE;
	// Precision of the Decimal type
	final static int maxDecimalPrecision = 1000;
	// Scale of the Decimal type
	final static int defaultDecimalScale = 8;
	final static int defaultTimePrecision = 3;
	public final static String jsonTypeName = "JSON";
	/**
	 * Lower-cased type name to type. It is used only by findTypeByName and does not include the
	 * JSON type.
	 */
	private final static HashMap<String,com.ellefen.jdbc.autorest.phoenix.api.type.SqlTypeName> typeByName = new HashMap<String,com.ellefen.jdbc.autorest.phoenix.api.type.SqlTypeName>();
	static {
		typeByName.put(SqlTypeName.BigInt.name().toLowerCase(),SqlTypeName.BigInt);
		typeByName.put(SqlTypeName.Binary.name().toLowerCase(),SqlTypeName.Binary);
		typeByName.put(SqlTypeName.Bit.name().toLowerCase(),SqlTypeName.Bit);
		typeByName.put(SqlTypeName.Boolean.name().toLowerCase(),SqlTypeName.Boolean);
		typeByName.put(SqlTypeName.Char.name().toLowerCase(),SqlTypeName.Char);
		typeByName.put(SqlTypeName.Date.name().toLowerCase(),SqlTypeName.Date);
		typeByName.put(SqlTypeName.Decimal.name().toLowerCase(),SqlTypeName.Decimal);
		typeByName.put(SqlTypeName.Double.name().toLowerCase(),SqlTypeName.Double);
		typeByName.put(SqlTypeName.Float.name().toLowerCase(),SqlTypeName.Float);
		typeByName.put(SqlTypeName.GUID.name().toLowerCase(),SqlTypeName.GUID);
		typeByName.put(SqlTypeName.Integer.name().toLowerCase(),SqlTypeName.Integer);
		typeByName.put(SqlTypeName.LongVarBinary.name().toLowerCase(),SqlTypeName.LongVarBinary);
		typeByName.put(SqlTypeName.LongVarChar.name().toLowerCase(),SqlTypeName.LongVarChar);
		typeByName.put(SqlTypeName.NVarChar.name().toLowerCase(),SqlTypeName.NVarChar);
		typeByName.put(SqlTypeName.SmallInt.name().toLowerCase(),SqlTypeName.SmallInt);
		typeByName.put(SqlTypeName.Time.name().toLowerCase(),SqlTypeName.Time);
		// Both time-zone variants resolve to the plain Time and Timestamp entries, so
		// "timestampwithtimezone" gives Timestamp.
		typeByName.put(SqlTypeName.TimeWithTimeZone.name().toLowerCase(),SqlTypeName.Time);
		typeByName.put(SqlTypeName.Timestamp.name().toLowerCase(),SqlTypeName.Timestamp);
		typeByName.put(SqlTypeName.TimestampWithTimeZone.name().toLowerCase(),SqlTypeName.Timestamp);
		typeByName.put(SqlTypeName.TinyInt.name().toLowerCase(),SqlTypeName.TinyInt);
		typeByName.put(SqlTypeName.VarBinary.name().toLowerCase(),SqlTypeName.VarBinary);
		typeByName.put(SqlTypeName.VarChar.name().toLowerCase(),SqlTypeName.VarChar);
		typeByName.put(SqlTypeName.VarCharIgnoreCase.name().toLowerCase(),SqlTypeName.VarCharIgnoreCase);
	}
	
	RestTypeRegistry() {
		// Indexes follow call order, from BigInt at 0 to VarChar at 20, with JSON at 11. Inserting
		// a type shifts every index after it.
		int index = 0;

		addBigIntType(index++, SqlTypeName.BigInt.name(), null, null, null);
		addBinaryType(index++, SqlTypeName.Binary.name(), null, null, (long) maxShortValue, null);
		addBitType(index++, SqlTypeName.Bit.name(), null, null, null);
		addBooleanType(index++, SqlTypeName.Boolean.name(), null, null, null);
		addCharType(index++, SqlTypeName.Char.name(), null, null, Collation.getDefault(), 255L, null);
		addDateType(index++, SqlTypeName.Date.name(), null, null, null);
		addDecimalType(index++, SqlTypeName.Decimal.name(), null, null, (long)maxDecimalPrecision, defaultDecimalScale, null);
		addDoubleType(index++, SqlTypeName.Double.name(), null, null, null);
		addFloatType(index++, SqlTypeName.Float.name(), null, null, null);
		addGuidType(index++, SqlTypeName.GUID.name(), null, null, null);
		addIntegerType(index++, SqlTypeName.Integer.name(), null, null, null);
		// JSON is registered as a VarChar-kind type under its own name, with the same length as
		// LongVarChar.
		addVarCharType(index++, jsonTypeName, null, null, Collation.getDefault(), 16777215L, null);
		addLongVarBinaryType(index++, SqlTypeName.LongVarBinary.name(), null, null, 16777215L, null);
		addLongVarCharType(index++, SqlTypeName.LongVarChar.name(), null, null, Collation.getDefault(), 16777215L, null);		
		addNVarCharType(index++, SqlTypeName.NVarChar.name(), null, null, Collation.getDefault(), (long)maxShortValue, null);
		addSmallIntType(index++, SqlTypeName.SmallInt.name(), null, null, null);
		addTimeType(index++, SqlTypeName.Time.name(), null, null, defaultTimePrecision, null);
		addTimestampType(index++, SqlTypeName.Timestamp.name(), null, null, defaultTimePrecision, null);
		addTinyIntType(index++, SqlTypeName.TinyInt.name(), null, null, null);
		addVarBinaryType(index++, SqlTypeName.VarBinary.name(), null, null, 16777215L, null);
		addVarCharType(index++, SqlTypeName.VarChar.name(), null, null, Collation.getDefault(), (long)maxShortValue, null);

		((RestJsonType)findType(jsonTypeName)).setJson(true);
	}

	
	public RestJsonType createType(TypeDefinition descriptor) {
		return new RestJsonType(this, descriptor);
	}

	/**
	 * Lower-cases the name first, so "BIGINT" and "BigInt" both give BigInt. An unknown name such
	 * as "json" returns null, and a null name throws NullPointerException.
	 */
	public static final com.ellefen.jdbc.autorest.phoenix.api.type.SqlTypeName findTypeByName(String name) {
		return typeByName.get(name.toLowerCase());
	}

	// Returns the VarChar data type
	public RestJsonType getVarCharType(ApiContext context) {
		String type = SqlTypeName.VarChar.name();
		return (RestJsonType) getType(type);
	}

	/*
	 * Returns the data type used for JSON values, selected by the JSONType
	 * option: 1 for LongVarChar, 2 for VarChar, otherwise JSON.
	 * "context" can be null here.
	 */

	public RestJsonType getJsonType(ApiContext context) {
		String type = jsonTypeName;
		int jsonTypeNo = 0;
		// With no context, jsonTypeNo stays 0 and the JSON type is returned.
		if (context != null)
			jsonTypeNo = ((ApiContext)context).getConfigOptions().getIntOption("JSONType");
		// For example, JSONType 2 gives VarChar, while an unlisted value such as 5 falls to
		// default and gives JSON.
		switch (jsonTypeNo) {
		case 1: {
			type = SqlTypeName.LongVarChar.name();
			break;
		}
		case 2:
			type = SqlTypeName.VarChar.name();
			break;

		case 0:
		default:
			type = jsonTypeName;
			break;
		}

		// This cast, like those in the constructor and getVarCharType, depends on every registered
		// type being a RestJsonType.
		return (RestJsonType) getType(type);
	}

	@Override
	public SqlDataType getJsonColumnType(ApiContext context) {
		return getJsonType(context);
	}

	@Override
	public SqlDataType getStringColumnType(ApiContext context) {
		return getVarCharType(context);
	}
	
	@Override
	public SqlDataType newType(TypeDefinition descriptor) {
		// Every type created through this override is a RestJsonType.
		return createType(descriptor);
	}
}
