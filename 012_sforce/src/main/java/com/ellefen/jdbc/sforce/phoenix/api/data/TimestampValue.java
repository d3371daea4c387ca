/*
 * Named timestamp value wrapping a DateTime. appendTo writes it as quoted formatted text, and the
 * binary writer gets a tag byte followed by milliseconds and nanoseconds.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.type.DateTime;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class TimestampValue extends Value implements TypedValue
{
    private DateTime timestamp;
    
    TimestampValue(final String s, final DateTime timestamp)
    {
        super(s);
        this.timestamp = timestamp;
    }
    
    @Override
    public ValueType2 getValueType()
    {
        return ValueType2.Timestamp;
    }
    
    public DateTime getTimestamp() {
        return timestamp;
    }
    
    @Override
    public StringBuilder appendTo(final StringBuilder sb, final boolean b)
    {
        if (b)
        {
            this.appendName(sb);
        }
        // The group flag only decides whether the name prefix comes first; the quoted text is
        // whatever DateTime.format returns.
        sb.append('\"').append(this.timestamp.format()).append('\"');
        return sb;
    }
    
    @Override
    public String toString()
    {
        return this._name + ':' + "Timestamp" + ':' + this.timestamp;
    }
    
    /**
     * The long from getTime is followed by the int from getNanos; a reader must take them in this
     * order after the tag.
     */
    public static final void writeTimestamp(final BinaryWriter binaryWriter, final DateTime dateTime)
    {
        binaryWriter.writeByte((byte)109); // "m"
        binaryWriter.writeLong(dateTime.getTime());
        binaryWriter.writeInt(dateTime.getNanos());
    }
    
    @Override
    public void writeTo(final BinaryWriter binaryWriter)
    {
        writeTimestamp(binaryWriter, this.timestamp);
    }
    
    @Override
    public Object getData()
    {
        return this.getTimestamp();
    }
}
