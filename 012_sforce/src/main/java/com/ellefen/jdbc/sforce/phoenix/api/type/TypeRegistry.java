/*
 * Builds, caches and indexes descriptors of native column types, each joining a native id and
 * names with an accessor, a value kind and SQL type info. The new* methods fix per-kind precision,
 * scale or collation and delegate to one synchronized getOrCreate method per category, which keys
 * a cache by native id, the kind's SQL type and the distinguishing parameters, so repeated
 * requests return one instance. On a miss the built type goes to put, which also indexes the first
 * type for each non-negative native id by id and name. Lookups, getBySqlType and the default
 * pickers read only those indexes; copyType reuses the factories.
 */
package com.ellefen.jdbc.sforce.phoenix.api.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetadataKind;
import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.sql.types.BinaryTypeInfo;
import com.ellefen.jdbc.sforce.phoenix.sql.types.BooleanTypeInfo;
import com.ellefen.jdbc.sforce.phoenix.sql.types.CharacterTypeInfo;
import com.ellefen.jdbc.sforce.phoenix.sql.types.CharsetFamily;
import com.ellefen.jdbc.sforce.phoenix.sql.types.DateTimeTypeInfo;
import com.ellefen.jdbc.sforce.phoenix.sql.types.IntervalTypeInfo;
import com.ellefen.jdbc.sforce.phoenix.sql.types.LobBinaryTypeInfo;
import com.ellefen.jdbc.sforce.phoenix.sql.types.NullType;
import com.ellefen.jdbc.sforce.phoenix.sql.types.NumberTypeInfo;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TypeRegistry<T extends FormattingStyle> {

	/**
	 * Holds the first type put for each non-negative native id; getType, getCount, getBySqlType
	 * and every default picker read this map, so variants kept only in typeCache stay invisible to
	 * them.
	 */
	protected final HashMap<Integer, T> typesById;
	/**
	 * Keyed by the lower-cased internal name, which getTypeByInternalNativeName matches by
	 * lower-casing its argument.
	 */
	private final HashMap<String, T> typesByInternalName;
	/**
	 * Keyed by the upper-cased external name; when a factory gets a null external name, the
	 * internal name is stored here instead.
	 */
	private final HashMap<String, T> typesByExternalName;
	private final HashMap<Integer, Integer> ranks;

	Map<Integer, Integer> ranks() {
		return ranks;
	}

	public TypeRegistry() {
		this.typesById = new HashMap<Integer, T>();
		this.typesByInternalName = new HashMap<String, T>();
		this.typesByExternalName = new HashMap<String, T>();
		this.ranks = new HashMap<Integer, Integer>();
	}

	/**
	 * The cast to T is unchecked, so a registry whose T is a narrower subclass of FormattingStyle
	 * must override this, or the mismatch surfaces only where a caller uses the result as that
	 * subclass.
	 */
	public T createType(TypeEntry x) {
		return (T) new FormattingStyle(this, x);
	}

	public T getTypeByInternalNativeName(String internalNativeName) {
		// Matching is case-insensitive because put stores lower-cased keys; an unknown name gives
		// null and a null name throws NullPointerException.
		return (T) this.typesByInternalName.get(internalNativeName.toLowerCase());
	}

	public T getTypeByExternalNativeName(String externalNativeName) {
		// Same rule with upper-cased keys, matching how put stores external names.
		return (T) this.typesByExternalName.get(externalNativeName.toUpperCase());
	}

	/**
	 * Returns null for ids never indexed, including every negative id.
	 */
	public T getType(int nativeTypeID) {
		return (T) this.typesById.get(nativeTypeID);
	}

	/**
	 * Counts distinct indexed native ids, not cached variants, so copies made under an already
	 * indexed id leave it unchanged.
	 */
	public int getCount() {
		return this.typesById.size();
	}

	/**
	 * Linear scan over the indexed types; the result is a fresh list, empty when nothing matches,
	 * in HashMap order rather than registration order.
	 */
	public List<T> getBySqlType(int sqlType) {
		List<T> result = new LinkedList<T>();
		for (FormattingStyle type : this.typesById.values()) {
			if (type.getSqlType() == sqlType) {
				result.add((T) type);
			}
		}
		return result;
	}

	/**
	 * The base id must be indexed; otherwise baseType is null and the next line throws
	 * NullPointerException. A null precision or scale keeps the base type's value.
	 */
	public T copyType(int baseTypeNativeID, int newTypeNativeID, Long precision, Integer scale, String comment) {
		FormattingStyle baseType = this.typesById.get(baseTypeNativeID);
		
		// Example: a number base with precision 10 and scale 2, called with precision 20 and scale
		// null, yields a number type of precision 20 and scale 2 under the new id.
		Long newPrecision = precision == null ? baseType.sqlTypeInfo.precision : precision.longValue();
		Integer newScale = scale == null ? baseType.sqlTypeInfo.scale : scale.intValue();

		// Categories are tested in this order, and each branch passes only what its factory keys
		// on: number and interval take precision and scale, character and binary take precision
		// (character also keeps the base collation), date-time takes scale, and boolean takes
		// neither and always uses the Boolean kind. Names and accessor come from the base; only
		// the comment is new.
		if (baseType.sqlTypeInfo.isNumber()) {
			return getOrCreateNumberType(newTypeNativeID, baseType.getInternalNativeName(),
					baseType.getExternalNativeName(), baseType.getAccessor(), baseType.kind, newPrecision, newScale,
					comment);
		} else if (baseType.sqlTypeInfo.isCharacter()) {
			return getOrCreateCharacterType(newTypeNativeID, baseType.getInternalNativeName(),
					baseType.getExternalNativeName(), baseType.getAccessor(), baseType.kind,
					baseType.sqlTypeInfo.getCollation(), newPrecision, comment);
		} else if (baseType.sqlTypeInfo.isDateTime()) {
			return getOrCreateDateTimeType(newTypeNativeID, baseType.getInternalNativeName(),
					baseType.getExternalNativeName(), baseType.getAccessor(), baseType.kind, newScale, comment);
		} else if (baseType.sqlTypeInfo.isBoolean()) {
			return getOrCreateBooleanType(newTypeNativeID, baseType.getInternalNativeName(),
					baseType.getExternalNativeName(), baseType.getAccessor(), comment);
		} else if (baseType.sqlTypeInfo.isBinary()) {
			return getOrCreateBinaryType(newTypeNativeID, baseType.getInternalNativeName(),
					baseType.getExternalNativeName(), baseType.getAccessor(), baseType.kind, newPrecision, comment);
		} else if (baseType.sqlTypeInfo.isInterval()) {
			return getOrCreateIntervalType(newTypeNativeID, baseType.getInternalNativeName(),
					baseType.getExternalNativeName(), baseType.getAccessor(), baseType.kind, newPrecision, newScale, comment);
		}

		// Reached when the base info reports none of the six categories; the error carries code
		// 201 and the base id.
		throw ErrorFactory.runtimeError(201, "TypeInfo.copyType no base type " + baseTypeNativeID);
	}

	/**
	 * Defaults chosen on first request and then kept; a choice is not revisited when types are
	 * registered later.
	 */
	protected T defaultString = null;
	protected T defaultInteger = null;
	protected T defaultJSON = null;
	protected T defaultRaw = null;
	/**
	 * Lets getDefaultRaw remember a null result, so a registry with no binary-like types is
	 * scanned only once.
	 */
	protected boolean defaultRawResolved = false;

	/**
	 * The scan runs only while no default is cached. Within each group a later type replaces the
	 * pick only when its precision is strictly larger, so among equals the first in HashMap
	 * iteration order wins.
	 */
	public T getDefaultString(AbstractRestSession session) {
		if (this.defaultString == null) {
			// Prefer the widest variable-length string type, then the widest fixed-length one
			FormattingStyle defaultLargest = null;
			FormattingStyle defaultSmallest = null;
			for (FormattingStyle type : this.typesById.values()) {
				if (type.getSqlType() == 12 || type.getSqlType() == -9) {
					if (defaultLargest == null || type.getJDBCPrecision() > defaultLargest.getJDBCPrecision()) {
						defaultLargest = type;
					}
				} else if (type.getSqlType() == 1 || type.getSqlType() == -8) {
					if (defaultSmallest == null || type.getJDBCPrecision() > defaultSmallest.getJDBCPrecision()) {
						defaultSmallest = type;
					}
				}
			}
			// Example: a type of SQL type 12 with precision 255 is chosen over one of SQL type 1
			// with precision 4000, because the second group is used only when the first is empty.
			if (defaultLargest != null) {
				this.defaultString = (T) defaultLargest;
			} else if (defaultSmallest != null) {
				this.defaultString = (T) defaultSmallest;
			}
		}
		// When nothing qualifies the field stays null, so with assertions disabled null is
		// returned and every later call scans again.
		assert this.defaultString != null : "PxTypeFactory: No default STRING type is available";
		return this.defaultString;
	}

	/**
	 * The first type of SQL type 4 met in HashMap iteration order is cached and returned at once;
	 * only when none exists does the first type of SQL type 25 become the default.
	 */
	public T getDefaultInteger(AbstractRestSession session) {

		if (this.defaultInteger == null) {
			FormattingStyle defaultIntegerToReturn = null;
			for (FormattingStyle type : this.typesById.values()) {
				if (type.getSqlType() == 4) {
					this.defaultInteger = (T) type;
					return (T) type;
				} else if (type.getSqlType() == 25) {
					if (defaultIntegerToReturn == null){
						defaultIntegerToReturn = type;
					}					
				}
			}
			 
			// May store null when neither SQL type exists, which leaves the next call to scan
			// again.
			this.defaultInteger = (T) defaultIntegerToReturn;
		}
		assert this.defaultInteger != null : "PxTypeFactory: No default INT64/INT32 type is available";
		return this.defaultInteger;
	}

	/**
	 * A type reporting isJSON wins immediately. Otherwise the fallbacks rank as the first type of
	 * SQL type -1 or -10, then the widest of SQL types 12 and -9, then the widest of 1 and -8;
	 * width ties keep the earlier type in HashMap order.
	 */
	public T getDefaultJSON(AbstractRestSession session) {
		if (this.defaultJSON == null) {
			FormattingStyle defaultLargest = null;
			FormattingStyle defaultSmallest = null;
			FormattingStyle defaultSmall = null;
			for (FormattingStyle type : this.typesById.values()) {
				if (type.isJSON()) {
					this.defaultJSON = (T) type;
					return (T) type;
				} else if (type.getSqlType() == -1 || type.getSqlType() == -10
						|| type.getSqlType() == -1) {
					// first long string type found wins
					if (defaultLargest == null) {
						defaultLargest = type;
					}
				} else if (type.getSqlType() == 1 || type.getSqlType() == -8) {
					if (defaultSmallest == null || type.getJDBCPrecision() > defaultSmallest.getJDBCPrecision()) {
						defaultSmallest = type;
					}
				} else if (type.getSqlType() == 12 || type.getSqlType() == -9) {
					if (defaultSmall == null || type.getJDBCPrecision() > defaultSmall.getJDBCPrecision()) {
						defaultSmall = type;
					}
				}
			}
			// Example: with no JSON, -1 or -10 type, a 12-type of precision 100 beats a 1-type of
			// precision 5000, because the 12/-9 group is checked before the 1/-8 group.
			if (defaultLargest != null) {
				this.defaultJSON = (T) defaultLargest;
			} else if (defaultSmall != null) {
				this.defaultJSON = (T) defaultSmall;
			} else if (defaultSmallest != null) {
				this.defaultJSON = (T) defaultSmallest;
			}
		}
		assert this.defaultJSON != null : "PxTypeFactory: No default JSON type is available";
		return this.defaultJSON;
	}

	/**
	 * Preference runs: the first type of SQL type -4, else the widest of SQL type 61, else the
	 * widest of 60. Unlike the other pickers this can return null, and that null is cached through
	 * defaultRawResolved.
	 */
	public T getDefaultRaw(AbstractRestSession session) {
		if (!this.defaultRawResolved) {
			FormattingStyle defaultRaw = null;
			FormattingStyle defaultBitVarying = null;
			FormattingStyle defaultBit = null;
			for (FormattingStyle type : this.typesById.values()) {
				if (type.getSqlType() == -4) {
					if (defaultRaw == null) {
						defaultRaw = type;
					}
				} else if (type.getSqlType() == 61) {
					if (defaultBitVarying == null || type.getJDBCPrecision() > defaultBitVarying.getJDBCPrecision()) {
						defaultBitVarying = type;
					}
				} else if (type.getSqlType() == 60) {
					if (defaultBit == null || type.getJDBCPrecision() > defaultBit.getJDBCPrecision()) {
						defaultBit = type;
					}
				}
			}
			if (defaultRaw != null) {
				this.defaultRaw = (T) defaultRaw;
			} else if (defaultBitVarying != null) {
				this.defaultRaw = (T) defaultBitVarying;
			} else if (defaultBit != null) {
				this.defaultRaw = (T) defaultBit;
			}
			this.defaultRawResolved = true;
		}
		return this.defaultRaw;
	}

	public String getComplexTypeName(MetadataKind kind) {
		return kind.toString();
	}
	
	/**
	 * Fixes precision 19 and scale 0, so every call with the same native id shares one cached
	 * number type.
	 */
	public T newBigInt(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		return getOrCreateNumberType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.BigInt, 19, 0, remarks);
	}

	public T newBinary(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, long precision, String remarks) {
		return getOrCreateBinaryType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Binary, precision, remarks);
	}

	public T newBit(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		// Single-bit form with precision 1; the overload below takes an explicit precision and
		// keys a separate cache entry when it differs from 1.
		return getOrCreateBinaryType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Bit, 1, remarks);
	}

	public T newBit(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, long precision, String remarks) {
		return getOrCreateBinaryType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Bit, precision, remarks);
	}

	public T newBoolean(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		return getOrCreateBooleanType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor, remarks);
	}

	public T newChar(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, TextCollation collation, long length, String remarks) {
		return getOrCreateCharacterType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Char, collation, length, remarks);
	}

	public T newDate(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		return getOrCreateDateTimeType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Date, 0, remarks);
	}

	public T newDecimal(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, long precision, int scale, String remarks) {
		return getOrCreateNumberType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Decimal, precision, scale, remarks);
	}

	/**
	 * Precision given to newDouble; newReal passes the same value as a literal.
	 */
	public static final int DOUBLE_PRECISION = 53;

	public T newDouble(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		return getOrCreateNumberType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Double, DOUBLE_PRECISION, 0, remarks);
	}

	public static final int FLOAT_PRECISION = 24;

	public static final int RANK_0 = 0;
	public static final int RANK_1 = 1;
	public static final int RANK_2 = 2;
	public static final int RANK_3 = 3;
	public static final int RANK_4 = 4;
	public static final int RANK_5 = 5;
	public static final int RANK_6 = 6;
	public static final int RANK_7 = 7;
	public static final int RANK_8 = 8;
	public static final int RANK_9 = 9;
	public static final int RANK_10 = 10;
	public static final int RANK_11 = 11;

	public T newFloat(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		return getOrCreateNumberType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Float, FLOAT_PRECISION, 0, remarks);
	}

	public T newGUID(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		// Fixed length 36 with the GUID collation, so all GUID requests for one native id share
		// one cache entry.
		return getOrCreateCharacterType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Guid, CharsetFamily.GUID_COLLATION, 36, remarks);
	}

	public T newInteger(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		// Precision 10 with scale 0; the overload below replaces only the precision.
		return getOrCreateNumberType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Integer, 10, 0, remarks);
	}

	public T newInteger(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, long precision, String remarks) {
		return getOrCreateNumberType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Integer, precision, 0, remarks);
	}

	public T newLongVarBinary(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, long maxLength, String remarks) {
		return getOrCreateBinaryType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.LongVarBinary, maxLength, remarks);
	}

	public T newLongVarChar(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, TextCollation collation, long maxLength, String remarks) {
		return getOrCreateCharacterType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.LongVarChar, collation, maxLength, remarks);
	}

	public T newNVarChar(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, TextCollation collation, long maxLength, String remarks) {
		return getOrCreateCharacterType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.NVarChar, collation, maxLength, remarks);
	}

	public T newNumeric(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, long precision, int scale, String remarks) {
		return getOrCreateNumberType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Numeric, precision, scale, remarks);
	}

	public T newReal(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		return getOrCreateNumberType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Real, 53, 0, remarks);
	}

	public T newSmallInt(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		return getOrCreateNumberType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.SmallInt, 5, 0, remarks);
	}

	public T newTime(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, int scale, String remarks) {
		return getOrCreateDateTimeType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Time, scale, remarks);
	}

	public T newTimeWithTimeZone(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, int scale, String remarks) {
		return getOrCreateDateTimeType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.TimeWithTimeZone, scale, remarks);
	}

	public T newTimestamp(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, int scale, String remarks) {
		return getOrCreateDateTimeType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.Timestamp, scale, remarks);
	}

	public T newTimestampWithTimeZone(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, int scale, String remarks) {
		return getOrCreateDateTimeType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.TimestampWithTimeZone, scale, remarks);
	}

	public T newTinyInt(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		return getOrCreateNumberType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.TinyInt, 3, 0, remarks);
	}

	public T newVarBinary(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, long maxLength, String remarks) {
		return getOrCreateBinaryType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.VarBinary, maxLength, remarks);
	}

	public T newVarChar(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, TextCollation collation, long maxLength, String remarks) {
		return getOrCreateCharacterType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.VarChar, collation, maxLength, remarks);
	}

	public T newVarCharIgnoreCase(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, long maxLength, String remarks) {
		// Always uses CollationRegistry.getOneCollation(), which TypeKey labels IC, so callers
		// cannot choose the collation.
		return getOrCreateCharacterType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor,
				ValueType2.VarCharIgnoreCase, CollationRegistry.getOneCollation(), maxLength, remarks);
	}

	public T newNull(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		// All null types share the NullType singleton as their info and are cached one per native
		// id.
		return getNullType(nativeTypeId, internalNativeTypeName, externalNativeTypeName, accessor, remarks);
	}

	/**
	 * Builds the cache key string. Every form starts with the native id, '/', and the kind's SQL
	 * type; precision follows ':', scale follows '.', and a collation code follows '$', so keys of
	 * different shapes for one id stay distinct.
	 */
	private static class TypeKey {
		final String key;

		TypeKey(int nativeTypeId, ValueType2 valueKind) {
			// Only the kind's SQL type enters the key, so two kinds with the same SQL type and
			// equal parameters map to one key, and whichever was built first is returned for both.
			this.key = Integer.toString(nativeTypeId) + '/' + Integer.toString(valueKind.getSqlType());
		}

		TypeKey(int nativeTypeId, ValueType2 valueKind, long precision) {
			this.key = Integer.toString(nativeTypeId) + '/' + Integer.toString(valueKind.getSqlType()) + ':'
					+ Long.toString(precision);
		}

		TypeKey(int nativeTypeId, ValueType2 valueKind, int scale) {
			this.key = Integer.toString(nativeTypeId) + '/' + Integer.toString(valueKind.getSqlType()) + '.'
					+ Integer.toString(scale);
		}

		TypeKey(int nativeTypeId, ValueType2 valueKind, long precision, int scale) {
			// Example: native id 7, a kind with SQL type 3, precision 18 and scale 2 give
			// "7/3:18.2".
			this.key = Integer.toString(nativeTypeId) + '/' + Integer.toString(valueKind.getSqlType()) + ':'
					+ Long.toString(precision) + '.' + Integer.toString(scale);
		}

		TypeKey(int nativeTypeId, ValueType2 valueKind, long precision, TextCollation collation) {
			// Collations are compared by identity: null becomes NL and the three registry
			// collations get fixed codes; any other collation is keyed by its toString, so two
			// such collations printing the same text share a cached type.
			String cName = "";
			if (collation == null) {
				cName = "NL";
			} else if (collation == CollationRegistry.getOneCollation()) {
				cName = "IC";
			} else if (collation == CollationRegistry.getDefaultCollation()) {
				cName = "UN";
			} else if (collation == CollationRegistry.getZeroCollation()) {
				cName = "DF";
			} else {
				cName = collation.toString();
			}
			this.key = Integer.toString(nativeTypeId) + '/' + Integer.toString(valueKind.getSqlType()) + ':'
					+ Long.toString(precision) + '$' + cName;
		}

		public String toString() {
			return this.key;
		}
	}

	/**
	 * Every built type by key, including variants and negative ids that put leaves out of the
	 * indexes; entries are never removed.
	 */
	private HashMap<String, T> typeCache = new HashMap<String, T>();

	/**
	 * Keyed by native id, kind and precision. On a hit the cached instance returns without
	 * touching the indexes; on a miss the new type is built and passed to put.
	 */
	private synchronized T getOrCreateBinaryType(int nativeTypeId, String internalNativeTypeName,
			String externalNativeTypeName, Accessor<?, ?, ?> accessor, ValueType2 kind, long precision, String remarks) {
		final TypeKey key = new TypeKey(nativeTypeId, kind, precision);
		FormattingStyle value = this.typeCache.get(key.toString());
		if (value != null) {
			return (T) value;
		} else {
			BinaryTypeInfo typeInfo;
			switch (kind.getSqlType()) {
			// Kinds whose SQL type is 14 get LOB binary info; every other binary kind gets plain
			// BinaryTypeInfo.
			case 14:
				typeInfo = new LobBinaryTypeInfo(kind.getSqlType(), precision, nativeTypeId);
				break;
			default:
				typeInfo = new BinaryTypeInfo(kind.getSqlType(), precision, nativeTypeId);
			}
			// A null external name falls back to the internal name, so the external-name index
			// gets the internal name upper-cased; every factory applies the same fallback.
			String extNative = externalNativeTypeName == null ? internalNativeTypeName : externalNativeTypeName;
			value = createType(new TypeEntry(nativeTypeId, internalNativeTypeName, extNative, accessor, kind, typeInfo, remarks));
		}
		put(key, (T) value);
		return (T) value;
	}

	private synchronized T getOrCreateBooleanType(int nativeTypeId, String internalNativeTypeName,
			String externalNativeTypeName, Accessor<?, ?, ?> accessor, String remarks) {
		// The key has no precision or scale, so there is one boolean type per native id.
		final TypeKey key = new TypeKey(nativeTypeId, ValueType2.Boolean);
		FormattingStyle value = (FormattingStyle) this.typeCache.get(key.toString());
		if (value != null) {
			return (T) value;
		} else {
			BooleanTypeInfo typeInfo = new BooleanTypeInfo(nativeTypeId);
			String extNative = externalNativeTypeName == null ? internalNativeTypeName : externalNativeTypeName;
			value = createType(new TypeEntry(nativeTypeId, internalNativeTypeName, extNative, accessor, ValueType2.Boolean,
					typeInfo, remarks));
		}
		put(key, (T) value);
		return (T) value;
	}

	private synchronized T getOrCreateIntervalType(int nativeTypeId, String internalNativeTypeName,
			String externalNativeTypeName, Accessor<?, ?, ?> accessor, ValueType2 kind, long precision, int scale,
			String remarks) {
		// Keyed like number types, by precision and scale; IntervalTypeInfo.create builds the info
		// from the kind's SQL type, precision and scale.
		final TypeKey key = new TypeKey(nativeTypeId, kind, precision, scale);
		FormattingStyle value = (FormattingStyle) this.typeCache.get(key.toString());
		if (value != null) {
			return (T) value;
		} else {
			IntervalTypeInfo numberTypeInfo = IntervalTypeInfo.create(kind.getSqlType(), precision, scale, nativeTypeId);
			String extNative = externalNativeTypeName == null ? internalNativeTypeName : externalNativeTypeName;
			value = createType(new TypeEntry(nativeTypeId, internalNativeTypeName, extNative, accessor, kind,
					numberTypeInfo, remarks));
		}
		put(key, (T) value);
		return (T) value;
	}

	private synchronized T getOrCreateNumberType(int nativeTypeId, String internalNativeTypeName,
			String externalNativeTypeName, Accessor<?, ?, ?> accessor, ValueType2 kind, long precision, int scale,
			String remarks) {
		// Precision and scale are both in the key, so one native id can cache many number
		// variants, while only the first is indexed by put.
		final TypeKey key = new TypeKey(nativeTypeId, kind, precision, scale);
		FormattingStyle value = (FormattingStyle) this.typeCache.get(key.toString());
		if (value != null) {
			return (T) value;
		} else {
			NumberTypeInfo numberTypeInfo = new NumberTypeInfo(kind.getSqlType(), precision, scale, nativeTypeId);
			String extNative = externalNativeTypeName == null ? internalNativeTypeName : externalNativeTypeName;
			value = createType(new TypeEntry(nativeTypeId, internalNativeTypeName, extNative, accessor, kind, numberTypeInfo,
					remarks));
		}
		put(key, (T) value);
		return (T) value;
	}

	private synchronized T getOrCreateCharacterType(int nativeTypeId, String internalNativeTypeName,
			String externalNativeTypeName, Accessor<?, ?, ?> accessor, ValueType2 kind, TextCollation collation,
			long precision, String remarks) {
		// Precision and collation form the key, so one native id can hold a variant per length and
		// collation.
		final TypeKey key = new TypeKey(nativeTypeId, kind, precision, collation);
		FormattingStyle value = (FormattingStyle) this.typeCache.get(key.toString());
		if (value != null) {
			return (T) value;
		} else {
			// The collation must be a CharsetFamily or null; any other TextCollation throws
			// ClassCastException, but only on a cache miss.
			CharacterTypeInfo characterTypeInfo = new CharacterTypeInfo((CharsetFamily) collation, kind.getSqlType(),
					precision, nativeTypeId);
			String extNative = externalNativeTypeName == null ? internalNativeTypeName : externalNativeTypeName;
			value = createType(new TypeEntry(nativeTypeId, internalNativeTypeName, extNative, accessor, kind,
					characterTypeInfo, remarks));
		}
		put(key, (T) value);
		return (T) value;
	}

	private synchronized T getOrCreateDateTimeType(int nativeTypeId, String internalNativeTypeName,
			String externalNativeTypeName, Accessor<?, ?, ?> accessor, ValueType2 kind, int scale, String remarks) {

		// dates carry no fractional seconds
		if(kind.getSqlType() == 91) scale = 0;
		
		// Because the date scale is zeroed before keying, a copyType of a date with any scale
		// returns the cached scale-0 instance for that id.
		final TypeKey key = new TypeKey(nativeTypeId, kind, scale);
		FormattingStyle value = this.typeCache.get(key.toString());
		if (value != null) {
			return (T) value;
		} else {
			// Maps the kind's SQL type to a base type: 91, 93 and 95 use 93, while 92 and 94 use
			// 92; the initial -1 never survives because every other case throws.
			int baseSqlType = -1;
			switch (kind.getSqlType()) {
			case 91:
				baseSqlType = 93;
				break;
			case 92:
				baseSqlType = 92;
				break;
			case 94:
				baseSqlType = 92;
				break;
				
			case 93:
				baseSqlType = 93;
				break;
			case 95:
				baseSqlType = 93;
				break;
				
			default:
				// Thrown only on a cache miss, and the unknown kind leaves no entry in the cache.
				throw new RuntimeException("Unknown DateTimeType with SQL Type = " + kind.getSqlType());
			}
			
			final DateTimeTypeInfo dateTimeTypeInfo = new DateTimeTypeInfo(baseSqlType, kind.getSqlType(), scale, nativeTypeId);
			String extNative = externalNativeTypeName == null ? internalNativeTypeName : externalNativeTypeName;
			value = createType(new TypeEntry(nativeTypeId, internalNativeTypeName, extNative, accessor, kind,
					dateTimeTypeInfo, remarks));
		}
		put(key, (T) value);
		return (T) value;
	}

	private synchronized T getNullType(int nativeTypeId, String internalNativeTypeName, String externalNativeTypeName,
			Accessor<?, ?, ?> accessor, String remarks) {
		final TypeKey key = new TypeKey(nativeTypeId, ValueType2.Null);
		FormattingStyle value = (FormattingStyle) this.typeCache.get(key.toString());
		if (value != null) {
			return (T) value;
		} else {
			NullType nullTypeInfo = NullType.getInstance();
			String extNative = externalNativeTypeName == null ? internalNativeTypeName : externalNativeTypeName;
			value = createType(new TypeEntry(nativeTypeId, internalNativeTypeName, extNative, accessor, ValueType2.Null,
					nullTypeInfo, remarks));
		}
		put(key, (T) value);
		return (T) value;
	}

	/**
	 * Called only from the synchronized factories, so the four maps change under the registry
	 * lock; the lookup methods read them without it.
	 */
	private void put(TypeKey key, T value) {
		this.typeCache.put(key.toString(), value);
		// Only the first type with a given non-negative id enters the id and name indexes; later
		// variants under that id, and all negative ids, stay reachable only through typeCache. A
		// new id whose name equals an indexed one replaces that name entry.
		if ((value.getNativeTypeId() >= 0) && (this.typesById.containsKey(value.getNativeTypeId()) == false)) {
			this.typesById.put(value.getNativeTypeId(), value);
			this.typesByInternalName.put(value.getInternalNativeName().toLowerCase(), value);
			this.typesByExternalName.put(value.getExternalNativeName().toUpperCase(), value);
		}
	}

}
