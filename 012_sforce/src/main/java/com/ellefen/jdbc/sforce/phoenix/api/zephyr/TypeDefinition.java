/*
 * Describes one column type built from a comma-separated description string. The constructor
 * splits that string, reads single-letter flags from the fourth field, and takes either enum
 * values or a formatting pattern from the fifth. The flags answer the is-queries, and encodeFlags
 * writes them back in description form. Enum types translate between values and 1-based indexes
 * through getEnumValue and findEnumIndex. TypeFactory creates instances through createColumnType.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.TypeEntry;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.BinaryConverter2;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.type.StringType;

import java.util.HashMap;

public class TypeDefinition extends FormattingStyle
{

    private final boolean longData;
    private final boolean array;
    private final boolean hash;
    private final boolean errorIgnorable;
    private final String profileString;
    private String[] enumValues;
    private HashMap<String, Integer> enumIndexes;

    public TypeDefinition(TypeFactory factory, TypeEntry entry)
    {
        super(factory, entry);
        // Tabs are removed before splitting, and the limit of 8 keeps any later commas inside the
        // last field; only the fourth and fifth fields are read here.
        String[] flags = entry.getDescription().trim().replace("\t", "").split(",", 8);

        // Flags in the fourth field: 'a' => array, 'g' => error ignorable, 'h' => hash (not with array), 'j' => json, 'l' => longData
        array = flags.length > 3 && flags[3].contains("a");
        errorIgnorable = flags.length > 3 && flags[3].contains("g");
        hash = flags.length > 3 && flags[3].contains("h") && !array;
        // A type whose accessor is the BinaryConverter2 instance counts as JSON even without the j
        // flag.
        json = flags.length > 3 && flags[3].contains("j") || getAccessor() == BinaryConverter2.instance;
        longData = flags.length > 3 && flags[3].contains("l");

        // Enum types carry their values in the fifth field, separated by '|'
        if (getAccessor() == StringType.INSTANCE)
        {
            // Enum descriptions need a fifth field, since it is read without a length check;
            // spaces are dropped, so a | b|c gives {a, b, c}, and each value maps to its 0-based
            // position, e.g. b to 1.
            enumValues = flags[4].trim().replace(" ", "").split("\\|");
            enumIndexes = new HashMap<String, Integer>(enumValues.length);
            for (String enumValue : enumValues)
                enumIndexes.put(enumValue, enumIndexes.size());
        }
        else
        {
            enumValues = null;
            enumIndexes = null;
            // Process formatting string.
            setFormatting(flags.length > 4 ? flags[4] : "");
        }
        profileString = entry.getDescription();
    }

    // Rebuilds the description with empty name, kind and length fields, followed by the flags and the formatting
    public String encodeFlags()
    {
        // Capacity 9 covers the three leading commas, up to five flag letters and the closing
        // comma; e.g. an array, long-data type with formatting x encodes as ,,,al,x.
        StringBuilder builder = new StringBuilder(9 + (getFormatting() == null ? 0 : getFormatting().length()));
        builder.append(",,,");
        if (array)
        {
            builder.append('a');
        }
        if (errorIgnorable)
        {
            builder.append('g');
        }
        if (hash)
        {
            builder.append('h');
        }
        if (json)
        {
            builder.append('j');
        }
        if (longData)
        {
            builder.append('l');
        }
        builder.append(',');
        if (getFormatting() != null)
        {
            builder.append(getFormatting());
        }
        return builder.toString();
    }

    @Override
    public String getProfileString()
    {
        return profileString;
    }

    public int getLength()
    {
        return getJDBCPrecision();
    }

    @Override
    public int getScale()
    {
        return getJDBCScale();
    }

    @Override
    public boolean isNullable()
    {
        return true;
    }

    @Override
    public boolean isLongData()
    {
        return longData;
    }

    @Override
    public boolean isArray()
    {
        return array;
    }

    @Override
    public boolean isHash()
    {
        return hash;
    }

    @Override
    public boolean isJSON()
    {
        return json;
    }

    public String getEnumValue(int index)
    {
        // Enum indexes are 1-based, matching findEnumIndex
        if (index < 1 || index > enumValues.length)
            return null;
        else
            return enumValues[index - 1];
    }

    /**
     * Returns the 1-based position of key, or 0 when it is not an enum value, so with values a|b|c
     * findEnumIndex("c") is 3 and getEnumValue(3) is c; only enum types have the map.
     */
    public int findEnumIndex(String key)
    {
        Integer result = enumIndexes.get(key);
        return result == null ? 0 : result + 1;
    }

    @Override
    public boolean isErrorIgnorable()
    {
        return errorIgnorable;
    }

    @Override
    public String toString()
    {
        // Precision source 0 prints the bare native name. Source 1 prints the precision, plus the
        // scale when one is accepted, e.g. NAME(10,2). Source 2 prints the precision alone,
        // writing (MAX) for 16777215, the length TypeFactory assigns to MAX and long types.
        StringBuilder builder = new StringBuilder(getInternalNativeName());
        switch (getPrecisionSource())
        {
            case 0:
                break;
            case 1:
                builder.append('(').append(getJDBCPrecision());
                if (acceptsScale())
                    builder.append(',').append(getJDBCScale());
                builder.append(')');
                break;
            case 2:
                if (getJDBCPrecision() == 16777215)
                    builder.append("(MAX)");
                else
                    builder.append('(').append(getJDBCPrecision()).append(')');
                break;
        }
        return builder.toString();
    }


}
