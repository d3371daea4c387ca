/*
 * Converts string column values in both directions. Reading goes from toJava to applyFormatting,
 * which picks a transformation from the first character of the field's formatting code: substring,
 * regex group, delimited token or null sentinel. It then clips the result to the field's
 * precision. Writing goes from toNative or toStringValue to truncate, while toQuery and
 * formatForQuery both reach quoteString, whose quoting depends on the formatting style of the
 * field's native type rather than on the field's own code; toString gives a display form
 * abbreviated to 128 characters.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr.type;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaField;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.FormattingStyle;
import com.ellefen.jdbc.sforce.phoenix.api.type.StringFormatter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringConverter
    extends AbstractTypeConverter
{
    public static final StringConverter INSTANCE = new StringConverter();

    @Override
    public Object toJava(Object     value,
                         Object     nativeField,
                         Object     connection)
        throws ApiException
    {
        return (applyFormatting(value, (NativeMetaField) nativeField, (AbstractRestSession) connection));
    }

    public String applyFormatting(Object value, NativeMetaField field, AbstractRestSession session)
        throws ApiException
    {
        if (value == null)
            return (null);
        
        String str = (String) value;
            
        String formatting = field.getFormatting();
        // The constants are compared by identity, so only those exact objects, a null, or a code
        // of at most one character fall through to the blank no-op case.
        if ((formatting == null)
        ||  (formatting.length() <= 1)
        ||  (formatting == FormattingStyle.TYPED_LITERAL)
        ||  (formatting == FormattingStyle.QUOTED_LITERAL)
        ||  (formatting == FormattingStyle.NULL_AS_EMPTY))
        {
            formatting = " ";
        }

        switch (formatting.charAt(0))
        {
        case '-':
        case '+':
            {
                // Worked cases on "abcdefg" (length 7): "+3" keeps from index 3, giving "defg";
                // "-3" keeps the last 3, "efg"; "+2,3" takes 3 characters from index 2, "cde";
                // "-4,2" starts 4 from the end, "de".
                boolean fromEnd = formatting.charAt(0) == '-';
                String  content = formatting.substring(1);
                int     e       = content.indexOf(',');
                int     endIndex;
                int     startIndex;
                
                if (e == -1)
                {
                    endIndex   = Integer.parseInt(content);
                    startIndex = fromEnd ? str.length() - endIndex : endIndex;
                    endIndex   = str.length();
                }
                else
                {
                    startIndex = Integer.parseInt(content.substring(0, e));
                    if (fromEnd)
                    {
                        startIndex = str.length() - startIndex;
                    }
                    endIndex   = startIndex + Integer.parseInt(content.substring(e + 1));
                    endIndex   = Math.min(str.length(), endIndex);
                }

                // A start past the end, such as "+10" on a 7-character value (start 10, end 7),
                // gives an empty string instead of a substring exception.
                if (startIndex > endIndex)
                {
                    str = "";
                }
                else
                {
                    str = str.substring(startIndex, endIndex);
                }
                break;
            }
            
        case '~':
            {
                // The field's regex must match the whole value, and its first capture group
                // becomes the result; a value that does not match becomes null.
                Pattern p       = field.getRegex();
                Matcher m       = p.matcher(str);

                if (!m.matches())
                {
                    str = null;
                }
                else
                {
                    str = m.group(1);
                }
            }
            break;

        case '*':
            {
                // Code form is '*', then a one-character delimiter, then a one-based token number:
                // "*,3" asks for token index 2 split on commas.
                int index = Integer.parseInt(formatting.substring(2)) - 1;
                str = StringUtils.getToken((CharSequence) str, index, formatting.charAt(1));
            }
            break;

        case '^':
            {
                // Code form is '^' followed by a sentinel: with "^N/A", a value equal to N/A reads
                // as null.
                if (formatting.substring(1).equals(str))
                {
                    str = null;
                }
            }
            break;

        case ' ':
        default:
            break;
        }

        // Precision clipping runs after every case, so extracted text is limited too; null results
        // skip it.
        if ((str != null)  &&  (str.length() > field.getPrecision()))
        {
            str = str.substring(0, field.getPrecision());
        }
        return (ValueConverter.stringValue(str));
    }

    public Object truncate(String value, NativeMetaField field, AbstractRestSession session) throws ApiException 
    {
        String ret = value;

        // Writes clip to precision the same way reads do; a null value throws NullPointerException
        // at this length check.
        if (ret.length() > field.getPrecision())
        {
            //
            // Silently drop characters beyond the field's precision
            //

            ret = ret.substring(0, field.getPrecision());
        }

        return (ret);
    }

    public Object quoteString(String value, NativeMetaField nativeField, AbstractRestSession connection)
        throws ApiException
    {
        if ((nativeField.getNativeType().getFormatting() == FormattingStyle.TYPED_LITERAL)
        ||  nativeField.getNativeType().getFormatting() == FormattingStyle.QUOTED_LITERAL)
        {
            if (value == null)
                return ("null");

            // Embedded single quotes are doubled, so O'Brien becomes 'O''Brien'; null is returned
            // as the unquoted keyword null.
            if (value.indexOf('\'') == -1)
            {
                return ("'" + value + "'");
            }
            else
                return ("'" + value.replace("'", "''") + "'");
        }
        else if (nativeField.getNativeType().getFormatting() == FormattingStyle.NULL_AS_EMPTY)
        {
            // NULL_AS_EMPTY sends null as an empty string; any other style passes the value
            // through untouched.
            if (value == null)
                return ("");
            else
                return (value);
        }
        else
            return (value);
    }

    public String toDisplayString(String value, NativeMetaField field, AbstractRestSession session)
        throws ApiException
    {
        return (StringFormatter.abbreviate(value, 128));
    }

    @Override
    public Object formatForQuery(Object value, NativeMetaField nativeField, AbstractRestSession connection)
        throws ApiException
    {
        return (quoteString((String) value, nativeField, connection));
    }

    @Override
    public Object toStringValue(Object value, NativeMetaField field, AbstractRestSession session)
        throws ApiException
    {
        return (truncate((String) value, field, session));
    }

    @Override
    public String toString(Object     value,
                           Object     nativeField,
                           Object     connection)
        throws ApiException
    {
        return (toDisplayString((String) value, (NativeMetaField) nativeField, (AbstractRestSession) connection));
    }

    /**
     * Overridden directly, so it gives the same result as formatForQuery without going through the
     * base class's unchecked cast.
     */
    @Override
    public Object toQuery(Object     value,
                          Object     nativeField,
                          Object     connection)
        throws ApiException
    {
        return (quoteString((String) value, (NativeMetaField) nativeField, (AbstractRestSession) connection));
    }

    @Override
    public Object toNative(Object     value,
                           Object     nativeField,
                           Object     connection)
        throws ApiException
    {
        return (truncate((String) value, (NativeMetaField) nativeField, (AbstractRestSession) connection));
    }
}
