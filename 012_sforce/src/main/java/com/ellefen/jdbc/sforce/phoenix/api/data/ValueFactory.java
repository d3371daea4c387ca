/*
 * Builds Value instances through the single INSTANCE from Java objects, from typed inputs or from
 * column metadata. Nulls, true values and false values are cached per name in WeakHashMaps, and
 * unnamed strings are cached by content, so repeated requests can return the same object. Other
 * scalars are created anew on each call. The of* helpers turn a null input into the cached
 * NullValue for that name. ofTyped dispatches on a ValueType2, ofObject dispatches on the runtime
 * class, and fromMetaAttribute builds an empty container for a list, map or UDT column.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath;
import com.ellefen.jdbc.sforce.phoenix.api.type.BinaryData;
import com.ellefen.jdbc.sforce.phoenix.api.type.DateTime;
import com.ellefen.jdbc.sforce.phoenix.api.type.TimeOfDay;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

import java.math.BigDecimal;
import java.util.Map;
import java.util.WeakHashMap;

public class ValueFactory {
    public static final ValueFactory INSTANCE = new ValueFactory();

    /**
     * Per-name caches: nullCache holds NullValue, simpleCache holds the true BooleanValue, and
     * falseCache holds BooleanValue2.
     */
    private final Map<String, Value> nullCache = new WeakHashMap<String, Value>();
    private final Map<String, Value> simpleCache = new WeakHashMap<String, Value>();
    private final Map<String, Value> falseCache = new WeakHashMap<String, Value>();

    /**
     * Keyed by string content rather than by name, because every entry here has the empty name.
     */
    private final Map<String, Value> unnamedStringCache = new WeakHashMap<String, Value>();

    private ValueFactory() {}

    /**
     * Creates the value on the first request and reuses it afterwards, so two calls with "Id"
     * return the same NullValue object.
     */
    public Value getNullValue(String name) {
        Value nv = nullCache.get(name);
        if(nv == null) {
            nv = new com.ellefen.jdbc.sforce.phoenix.api.data.NullValue(name);
            nullCache.put(name, nv);
        }
        return nv;
    }

    public Value ofBoolean(String name, Boolean value) {
        if(value == null) return getNullValue(name);
        // True maps to the cached BooleanValue and false to the cached BooleanValue2, each shared
        // per name.
        return value ? getSimpleValue(name) : getFalseValue(name);
    }

    public Value getSimpleValue(String name) {
        Value nv = simpleCache.get(name);
        if(nv == null) {
            nv = new com.ellefen.jdbc.sforce.phoenix.api.data.BooleanValue(name);
            simpleCache.put(name, nv);
        }
        return nv;
    }

    public Value getFalseValue(String name) {
        Value nv = falseCache.get(name);
        if(nv == null) {
            nv = new BooleanValue2(name);
            falseCache.put(name, nv);
        }
        return nv;
    }

    public Value ofGuid(String name, String value) {
        // This helper and the next four wrap a non-null input in a new object on every call. Only
        // a null input goes through a cache.
        return value == null ? getNullValue(name) : new GuidValue(name, value);
    }

    public Value ofDouble(String name, Double value) {
        return value == null ? getNullValue(name) : new DoubleValue(name, value);
    }

    public Value ofInteger(String name, Integer value) {
        return value == null ? getNullValue(name) : new IntegerValue(name, value);
    }

    public Value ofLong(String name, Long value) {
        return value == null ? getNullValue(name) : new LongValue(name, value);
    }

    public Value ofDecimal(String name, BigDecimal value) {
        return value == null ? getNullValue(name) : new DecimalValue(name, value);
    }

    public Value ofString(String name, CharSequence value) {
        if(value == null) return getNullValue(name);
        // A null or empty name routes to the content cache, so ofString("", "x") called twice
        // returns one object. Named strings get a new VarCharValue each time.
        return name == null || name.isEmpty()
                ? ofUnnamedString(value)
                : new VarCharValue(name, value.toString());
    }

    public Value ofUnnamedString(CharSequence value) {
        // A null input still yields the shared NullValue with the empty name.
        if(value == null) return getNullValue(Value.EMPTY);
        String s = value.toString();
        Value v = unnamedStringCache.get(s);
        if(v == null) {
            // The cached value gets its own String object, separate from the key the map holds
            // weakly.
            v = new VarCharValue(Value.EMPTY, new String(s));
            unnamedStringCache.put(s, v);
        }
        return v;
    }

    public Value ofBinary(String name, BinaryData value) {
        return value == null ? getNullValue(name) : new RawValue(name, value);
    }

    public Value ofText(String name, CharSequence value) {
        return value == null ? getNullValue(name) : new TextValue(name, value.toString());
    }

    public Value ofTyped(String name, ValueType2 valueType, Object value) {
        // A null input overrides the requested type. Boolean true is redirected to Simple, so the
        // Boolean case below only builds false: (Boolean, TRUE) returns the cached BooleanValue
        // and (Boolean, FALSE) the cached BooleanValue2.
        if(value == null) valueType = ValueType2.Null;
        else if(valueType == ValueType2.Boolean && (Boolean)value) valueType = ValueType2.Simple;

        switch(valueType) {
            // Uses the same maps as getSimpleValue, getFalseValue and getNullValue, so both paths
            // return one shared instance per name.
            case Simple: return simpleCache.computeIfAbsent(name, n -> new BooleanValue(name));
            case Boolean: return falseCache.computeIfAbsent(name, n -> new BooleanValue2(name));
            // TinyInt, SmallInt and Integer all accept any Number and narrow it to an int.
            case TinyInt:
            case SmallInt:
            case Integer: return new IntegerValue(name, (Number)value);
            // The remaining cases cast value directly, so a mismatched Java type throws
            // ClassCastException: BigInt given an Integer fails here.
            case Position: return new PositionField(name, (Integer)value);
            case BigInt: return new LongValue(name, (Long)value);

            case Timestamp: return new TimestampValue(name, (DateTime)value);
            case TimestampWithTimeZone: return new ScalarField<DateTime>(name, valueType, (DateTime)value);
            case Date: return new DateValue(name, (DateTime)value);
            case Time: return new TimeField(name, (TimeOfDay)value);
            case TimeWithTimeZone: return new ScalarField<TimeOfDay>(name, valueType, (TimeOfDay)value);

            // All five binary kinds build a BinaryValue and pass it the requested type.
            case Binary:
            case Bit:
            case Blob: case LongVarBinary:
            case VarBinary: return new BinaryValue(name, valueType, (BinaryData) value);

            case Numeric:
            case Decimal: return new DecimalValue(name, (BigDecimal)value);

            case Real:
            case Float:
            // Real and Float also require a Double object; a Float input fails the cast.
            case Double: return new DoubleValue(name, (Double)value);

            case Clob:
            case LongVarChar:
            case NVarChar:
            case VarCharIgnoreCase:
            // These character types become a ScalarField tagged with their own type. VarChar,
            // Hierarchy and Guid have dedicated classes instead.
            case Char: return new ScalarField<String>(name, valueType, (String)value);
            case Hierarchy: return new HierarchyValue(name, (String)value);
            case VarChar: return new VarCharValue(name, (String)value);
            case Guid: return new GuidValue(name, (String)value);

            case Null: return nullCache.computeIfAbsent(name, n -> new NullValue(name));
            // Any type without a case here throws.
            default: throw new RuntimeException("Cannot force value " + valueType + " into a primitive type");
        }
    }

    public Value ofObject(Object value) {
        // Checks run in order and the first match wins. A DateTime always becomes a Timestamp, and
        // a Value is returned unchanged. Any other class falls back to its toString as an unnamed
        // string, so a Short 5 becomes the string "5". Every result gets the empty name, so
        // strings land in the unnamed cache.
        if(value == null) return INSTANCE.getNullValue(Value.EMPTY);
        else if(value instanceof String) return INSTANCE.ofString(Value.EMPTY, (String)value);
        else if(value instanceof Integer) return INSTANCE.ofInteger(Value.EMPTY, (Integer)value);
        else if(value instanceof Boolean) return INSTANCE.ofBoolean(Value.EMPTY, (Boolean)value);
        else if(value instanceof BigDecimal) return INSTANCE.ofDecimal(Value.EMPTY, (BigDecimal)value);
        else if(value instanceof Double) return INSTANCE.ofDouble(Value.EMPTY, (Double)value);
        else if(value instanceof Long) return INSTANCE.ofLong(Value.EMPTY, (Long)value);
        else if(value instanceof DateTime) return INSTANCE.ofTyped(Value.EMPTY, ValueType2.Timestamp, value);
        else if(value instanceof TimeOfDay) return INSTANCE.ofTyped(Value.EMPTY, ValueType2.Time, value);
        else if(value instanceof BinaryData) return INSTANCE.ofTyped(Value.EMPTY, ValueType2.VarBinary, (BinaryData)value);
        else if(value instanceof Value) return (Value)value;
        else return INSTANCE.ofString(Value.EMPTY, value.toString());
    }


    public Value fromMetaAttribute(MetaPath.ColumnDefinition c) {
        Value value = null;
        // Only the List, Map and UDT kinds are handled. Any other kind trips the assertion, or
        // returns null when assertions are off.
        switch(c.kind) {
            case List: value = new ListField(c.name); break;
            case Map: value = new MapField(c.name); break;
            case UDT: value = new UdtValue(c.name); break;
            default: assert(false);
        }
        return value;
    }
}
