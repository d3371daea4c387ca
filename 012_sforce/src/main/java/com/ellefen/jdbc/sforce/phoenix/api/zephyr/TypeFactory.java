/*
 * Builds the column-type registry from settings: every entry whose key starts with *type. is
 * parsed into a type registered under the uppercased rest of the key. parseType reads the
 * description's native name, kind, length and attribute fields, and derives length, scale and
 * collation from them. It then hands these to the matching inherited newXxx factory method, using
 * getCount() as the data type number. The registry's createType hook routes back through
 * createColumnType, which wraps each TypeEntry in a TypeDefinition. Attribute letters can also
 * claim the first default string, integer and JSON types.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.core.Settings;
import com.ellefen.jdbc.sforce.phoenix.api.type.CollationRegistry;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.TextCollation;
import com.ellefen.jdbc.sforce.phoenix.api.type.TypeEntry;
import com.ellefen.jdbc.sforce.phoenix.api.type.TypeRegistry;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.AbstractTypeConverter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.BinaryConverter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.BinaryConverter2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.BinaryType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.BitConverter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.BooleanConverter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.BooleanConverter2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.ByteType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.CharType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.DateConverter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.DateConverter2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.DateTimeType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.DecimalType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.DecimalType2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.DoubleType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.DoubleType2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.FungibleDateType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.IntType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.LongType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.PhpDateTimeType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.PhpTimeType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.ShortType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.StringConverter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.StringConverter2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.StringConverter3;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.StringType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.TextType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.TimeConverter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.TimeConverter2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.TimestampConverter;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.UnsignedByteType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.UnsignedIntType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.UnsignedShortType;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.UuidConverter;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;
import com.ellefen.jdbc.sforce.phoenix.sql.types.DateTimeTypeInfo;
import com.ellefen.jdbc.sforce.util.NumberUtil;

import java.util.Map;

public class TypeFactory extends TypeRegistry
{

    /**
     * These names are accepted in a description's second field, each tied to the converter
     * instance passed to the registry. DATETIME and TIMESTAMP share TimestampConverter.INSTANCE,
     * and the switch in parseType, not this table, picks the SQL type that gets built.
     */
    private enum SqlTypeKind
    {

        BCD(DecimalType.DECIMAL),
        BINARY(BinaryConverter.INSTANCE),
        BIT(BitConverter.INSTANCE),
        BOOLEAN(BooleanConverter.INSTANCE),
        CHAR(StringConverter2.INSTANCE),
        DATE(DateConverter.INSTANCE),
        DATETIME(TimestampConverter.INSTANCE),
        DECIMAL(DecimalType2.INSTANCE),
        ELOQUADATETIME(DateTimeType.INSTANCE),
        ENUM(StringType.INSTANCE),
        FLOAT32(DoubleType.INSTANCE),
        FLOAT64(DoubleType2.instance),
        FUNGIBLEDATE(FungibleDateType.INSTANCE),
        GUID(UuidConverter.instance),
        JSON(BinaryConverter2.instance),
        LONGSTRING(StringConverter3.instance),
        LONGVARBINARY(BooleanConverter2.instance),
        LONGVARCHAR(TimeConverter2.instance),
        PHPDATE(DateConverter2.instance),
        PHPDATETIME(PhpDateTimeType.INSTANCE),
        PHPTIME(PhpTimeType.INSTANCE),
        SIGNED8(ByteType.INSTANCE),
        SIGNED16(ShortType.INSTANCE),
        SIGNED32(IntType.INSTANCE),
        SIGNED64(LongType.INSTANCE),
        STRING(StringConverter.INSTANCE),
        TIME(TimeConverter.INSTANCE),
        TIMESTAMP(TimestampConverter.INSTANCE),
        UNSIGNED8(UnsignedByteType.UNSIGNED_BYTE),
        UNSIGNED16(UnsignedShortType.UNSIGNED_SHORT),
        UNSIGNED32(UnsignedIntType.UNSIGNED_INT),
        VARBINARY(CharType.CHAR_TYPE),
        VARCHAR(TextType.TEXT_TYPE),
        VARCHAR_IGNORECASE(BinaryType.BINARY_TYPE);

        private final AbstractTypeConverter<?> zephyrType;

        SqlTypeKind(AbstractTypeConverter<?> zephyrType)
        {
            this.zephyrType = zephyrType;
        }

        /**
         * @return the zephyrType
         */
        public AbstractTypeConverter<?> getZephyrType()
        {
            return zephyrType;
        }

    }

    /**
     * Reading a static field of ColumnType makes the JVM initialize that class during
     * TypeFactory's own class initialization, before any constructor runs.
     */
    static
    {
        //forces static load
        DateTimeTypeInfo info = ColumnType.dateTimeInfo;
    }

    public TypeFactory(Settings settings)
    {
        // The *casesensitive setting, read as a boolean through NumberUtil, becomes the default
        // for ic in parseType, where true selects the zero collation; a value that is not a
        // CharSequence fails the cast.
        boolean caseInsensitive = NumberUtil.toBoolean((CharSequence) settings.get("*casesensitive"));
        // Every key is cast to String, so settings must hold String keys only. Types are parsed in
        // the map's iteration order, which decides their data type numbers and which type becomes
        // each default.
        for (Map.Entry<?, ?> e : settings.entrySet())
            if (((String) e.getKey()).startsWith("*type."))
            {
                // substring(6) strips the *type. prefix, so *type.myint is parsed under the key
                // MYINT.
                parseType(caseInsensitive, ((String) e.getKey()).substring(6).toUpperCase(), (String) e.getValue());
            }
    }

    /**
     * Also the target of createType, so every type the registry creates through that hook is a
     * TypeDefinition.
     */
    public TypeDefinition createColumnType(TypeEntry entry)
    {
        return new TypeDefinition(this, entry);
    }

    private TypeDefinition parseType(boolean caseInsensitive, String key, String value)
    {
        // The fields are native name, kind, length, attributes, then formatting or enum values. A
        // missing kind field throws ArrayIndexOutOfBoundsException, and an unknown or lowercase
        // kind makes valueOf throw IllegalArgumentException, since the kind is trimmed but not
        // uppercased.
        String[] flags = value.trim().replace("\t", "").split(",", 8);
        String nativeName = flags[0].trim().toUpperCase(); // Convert the name to uppercase
        SqlTypeKind sqlKind = SqlTypeKind.valueOf(flags[1].trim());
        boolean ic = caseInsensitive;
        String attributes = flags.length > 3 ? flags[3] : "";
        if (attributes.contains("i"))
        {
            ic = false;
        }
        else if (attributes.contains("I"))
        {
            ic = true;
        }
        boolean l = attributes.contains("l"); // l - long type, a column of the type gets the maximum length
        int length;
        final Integer scale;
        // -2 marks a description with no length field, distinct from the -1 that indexOf returns
        // for a length without a dot; a missing length and a blank one both fall to the defaults
        // below.
        int dotIndex = flags.length > 2 ? flags[2].indexOf('.') : -2;
        if (dotIndex != -2 && flags[2].trim().length() != 0)
        {
            if (dotIndex == -1)
            {
                // Without a dot the field is a plain number or MAX in any case, giving 16777215; a
                // non-numeric value throws NumberFormatException.
                length = flags[2].trim().equalsIgnoreCase("MAX") ? 16777215 : Integer.parseInt(flags[2].trim());
                switch (sqlKind)
                {
                    // Time values with the declared scale
                    case DATETIME:
                    case ELOQUADATETIME:
                    case PHPDATETIME:
                    case TIMESTAMP:
                        // For these kinds the number is taken as the scale and the length grows
                        // from 19, e.g. 3 gives scale 3 and length 23, while 0 gives length 19.
                        scale = length;
                        length = length == 0 ? 19 : 20 + length;
                        break;
                    case PHPTIME:
                    case TIME:
                        // Times work the same way from 8: 6 gives scale 6 and length 15, while 0
                        // gives length 8.
                        scale = length;
                        length = length == 0 ? 8 : 9 + length;
                        break;
                    default:
                        // Other kinds keep the number as the length with no scale.
                        scale = null;
                }
            }
            else
            {
                // With a dot, the text before it is the length and the text after it is the scale,
                // which is kept only for BCD and DECIMAL. For example, 10.2 gives length 10 and
                // scale 2, while a dotted value on a time kind leaves scale null, so the default
                // of 3 applies.
                length = Integer.parseInt(flags[2].substring(0, dotIndex).trim());
                scale = sqlKind == SqlTypeKind.BCD || sqlKind == SqlTypeKind.DECIMAL ? Integer.parseInt(flags[2].substring(dotIndex + 1).trim()) : null;
            }
        }
        else
        {
            // 0xFF is 255, the length used when none is given and the type lacks l.
            length = l ? 16777215 : 0xFF; // l - long type (maximum length)
            scale = null;
        }
        TextCollation collation = ic ? CollationRegistry.getZeroCollation() : CollationRegistry.getOneCollation();
        // The registry's current count is passed as the new type's data type number.
        final int dataType = getCount();
        TypeDefinition result;
        switch (sqlKind)
        {
            case DATETIME:
                // Each time-kind branch falls back to a scale of 3 when the length field gave
                // none, and DATETIME alone is built with a time zone.
                result = (TypeDefinition) newTimestampWithTimeZone(dataType, key, nativeName, sqlKind.getZephyrType(), scale == null ? 3 : scale.intValue(), value);
                break; // DATETIME -> TIMESTAMP WITH TIME ZONE
            case ELOQUADATETIME:
                result = (TypeDefinition) newTimestamp(dataType, key, nativeName, sqlKind.getZephyrType(), scale == null ? 3 : scale.intValue(), value);
                break; // ELOQUADATETIME -> TIMESTAMP
            case PHPDATETIME:
                result = (TypeDefinition) newTimestamp(dataType, key, nativeName, sqlKind.getZephyrType(), scale == null ? 3 : scale.intValue(), value);
                break; // PHPDATETIME -> TIMESTAMP
            case TIMESTAMP:
                result = (TypeDefinition) newTimestamp(dataType, key, nativeName, sqlKind.getZephyrType(), scale == null ? 3 : scale.intValue(), value);
                break;
            case PHPTIME:
                result = (TypeDefinition) newTime(dataType, key, nativeName, sqlKind.getZephyrType(), scale == null ? 3 : scale.intValue(), value);
                break; // PHPTIME -> TIME
            case TIME:
                result = (TypeDefinition) newTime(dataType, key, nativeName, sqlKind.getZephyrType(), scale == null ? 3 : scale.intValue(), value);
                break;
            case BCD:
                // BCD and DECIMAL pass the boxed scale, which is null unless the length field had
                // a dot.
                result = (TypeDefinition) newDecimal(dataType, key, nativeName, sqlKind.getZephyrType(), length, scale, value);
                break;
            case DECIMAL:
                result = (TypeDefinition) newDecimal(dataType, key, nativeName, sqlKind.getZephyrType(), length, scale, value);
                break;
            case BINARY:
                result = (TypeDefinition) newBinary(dataType, key, nativeName, sqlKind.getZephyrType(), length, value);
                break;
            case LONGVARBINARY:
                result = (TypeDefinition) newBinary(dataType, key, nativeName, sqlKind.getZephyrType(), length, value);
                break; // LONGVARBINARY -> BINARY
            case VARBINARY:
                result = (TypeDefinition) newVarBinary(dataType, key, nativeName, sqlKind.getZephyrType(), length, value);
                break;
            case BIT:
                result = (TypeDefinition) newBit(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break;
            case BOOLEAN:
                result = (TypeDefinition) newBoolean(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break;
            case CHAR:
                result = (TypeDefinition) newChar(dataType, key, nativeName, sqlKind.getZephyrType(), collation, length, value);
                break;
            case DATE:
                result = (TypeDefinition) newDate(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break;
            case FUNGIBLEDATE:
                result = (TypeDefinition) newDate(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break; // FUNGIBLEDATE -> DATE
            case PHPDATE:
                result = (TypeDefinition) newDate(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break; // PHPDATE -> DATE
            case ENUM:
                result = (TypeDefinition) newVarChar(dataType, key, nativeName, sqlKind.getZephyrType(), collation, length, value);
                break; // ENUM -> VARCHAR
            case JSON:
                result = (TypeDefinition) newVarChar(dataType, key, nativeName, sqlKind.getZephyrType(), CollationRegistry.getZeroCollation(), length, value);
                break; // JSON -> VARCHAR - collation is always zero
            case LONGSTRING:
                result = (TypeDefinition) newVarChar(dataType, key, nativeName, sqlKind.getZephyrType(), collation, length, value);
                break; // LONGSTRING -> VARCHAR
            case LONGVARCHAR:
                result = (TypeDefinition) newLongVarChar(dataType, key, nativeName, sqlKind.getZephyrType(), collation, length, value);
                break;
            case STRING:
                result = (TypeDefinition) newVarChar(dataType, key, nativeName, sqlKind.getZephyrType(), collation, length, value);
                break;
            case VARCHAR:
                result = (TypeDefinition) newVarChar(dataType, key, nativeName, sqlKind.getZephyrType(), collation, length, value);
                break;
            case FLOAT32:
                result = (TypeDefinition) newDouble(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break; // FLOAT -> DOUBLE
            case FLOAT64:
                result = (TypeDefinition) newDouble(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break; // DOUBLE
            case GUID:
                // GUID ignores the parsed length and always gets length 16.
                result = (TypeDefinition) newBinary(dataType, key, nativeName, sqlKind.getZephyrType(), 16L, value);
                break; // GUID -> BINARY(16)
            case SIGNED8:
                result = (TypeDefinition) newTinyInt(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break; // INT8
            case SIGNED16:
                result = (TypeDefinition) newSmallInt(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break; // INT16
            case UNSIGNED8:
                // Unsigned kinds are widened one size so that their full range fits: 255 exceeds a
                // TINYINT, 65535 a SMALLINT and 4294967295 an INT.
                result = (TypeDefinition) newSmallInt(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break; // UINT8 -> SMALLINT
            case SIGNED32:
                result = (TypeDefinition) newInteger(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break; // INT
            case UNSIGNED16:
                result = (TypeDefinition) newInteger(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break; // UINT16 -> INT
            case SIGNED64:
                result = (TypeDefinition) newBigInt(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break; // INT64 -> BIGINT
            case UNSIGNED32:
                result = (TypeDefinition) newBigInt(dataType, key, nativeName, sqlKind.getZephyrType(), value);
                break; // UINT32 -> BIGINT
            case VARCHAR_IGNORECASE:
                result = (TypeDefinition) newVarCharIgnoreCase(dataType, key, nativeName, sqlKind.getZephyrType(), length, value);
                break;
            default:
                // Every SqlTypeKind constant has a case above, so default is reached only by a
                // constant added without one.
                result = null;
        }
        // Set default string column type
        if (defaultString == null && attributes.contains("z"))
            defaultString = result;
        // Set default numeric column type
        if (defaultInteger == null && attributes.contains("y"))
            defaultInteger = result;
        // Set default JSON column type
        if (defaultJSON == null && attributes.contains("j"))
            defaultJSON = result;
        // The first type with z, y or j in its attributes becomes the default string, integer or
        // JSON type, and any later one leaves that default unchanged.
        return result;
    }

    @Override
    public FormattingStyle createType(TypeEntry entry)
    {
        // Routes the registry's generic creation hook to createColumnType.
        return createColumnType(entry);
    }
}
