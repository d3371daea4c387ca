/*
 * Map-backed value for a user-defined type, whose fields are child values keyed by name. readRange
 * and writeRange walk a path of column definitions down through nested children, creating missing
 * ones, and store a row batch cell as the leaf. readFields walks the same way to remove a leaf.
 * Where a path step declares Map but the child is a UDT, the child is converted with toStruct and
 * put back before descending. toString and writeTo render fields in the map's iteration order.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.io.RowBatch;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath;
import com.ellefen.jdbc.sforce.phoenix.api.type.BinaryData;
import com.ellefen.jdbc.sforce.phoenix.api.type.PxSqlType;

public class UdtValue extends MapValue
{
    protected static final int KEY = 0;
    protected static final int VALUE = 1;
    
    public UdtValue(final String s)
    {
        super(s);
    }
    
    public UdtValue(final String s, final int n)
    {
        super(s, n);
    }
    
    @Override
    public PxSqlType getValueType()
    {
        return PxSqlType.UDT;
    }
    
    /**
     * Null fields print as Null; others print as their name, an equals sign and their full
     * toString.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(this._name).append(':').append("UDT").append(":{");
        boolean b = true;
        for (final Value value : this.entries.values())
        {
            if (b)
            {
                b = false;
            }
            else
            {
                sb.append(',');
            }
            if (value == null)
            {
                sb.append("Null");
            }
            else
            {
                sb.append(value._name).append('=').append(value.toString());
            }
        }
        sb.append('}');
        return sb.toString();
    }
    
    /**
     * After the tag byte and field count, each field is written as its name length, its name
     * characters and then its own encoding. That gives a reader the name of each value along with
     * the value.
     */
    @Override
    public void writeTo(final BinaryWriter binaryWriter)
    {
        binaryWriter.writeByte((byte)85); // "U"
        binaryWriter.writeInt(this.entries.size());
        for (final Value value : this.entries.values())
        {
            binaryWriter.writeInt(value._name.length());
            binaryWriter.writeChars(value._name);
            value.writeTo(binaryWriter);
        }
    }
    
    protected Value getKeyField()
    {
        return this.entries.get(0);
    }
    
    protected Value getValueField()
    {
        return this.entries.get(1);
    }
    
    protected void replaceValue(final Value value)
    {
        this.entries.remove(1);
        this.entries.put(value._name, value);
    }
    
    /**
     * n indexes the current step in array, n2 the row and n3 the column of rowBatch. Before the
     * last step, the named child is found or created from the definition and the call recurses
     * with n plus one. At the last step the cell becomes a binary, text or typed value per the
     * column metadata and is passed to setOrRemove. For example, a path of address then city at n
     * 0 creates address if absent; if that child is a UDT, the cell is then stored inside it.
     */
    @Override
    public boolean readRange(final MetaPath.ColumnDefinition[] array, int n, final RowBatch rowBatch, final int n2, final int n3)
    {
        boolean b = true;
        UdtValue udtValue = this;
        Object o = null;
        final MetaPath.ColumnDefinition columnDefinition = array[n];
        ++n;
        if (n != array.length)
        {
            final Value child = udtValue.getChild(columnDefinition.name);
            if (child == null)
            {
                o = ValueFactory.INSTANCE.fromMetaAttribute(columnDefinition);
                udtValue.put((Value)o);
            }
            else if (child.getValueType() == PxSqlType.UDT && columnDefinition.sqlType == PxSqlType.Map)
            {
                o = ((UdtValue)child).toStruct();
                udtValue.setOrRemove((Value)o);
            }
            else
            {
                o = child;
            }
            b = ((Value)o).readRange(array, n, rowBatch, n2, n3);
        }
        else
        {
            final ColumnMetadata columnMetadata = rowBatch.columns[n3];
            // The leaf is named after the column metadata, not after the last definition in the
            // path.
            final String name = columnMetadata.getColumnDefinition().getName();
            final Object value = rowBatch.rows[n2][n3];
            if (columnMetadata.isRawData())
            {
                o = ValueFactory.INSTANCE.ofBinary(name, (BinaryData)value);
            }
            else if (columnMetadata.isJsonified())
            {
                o = ValueFactory.INSTANCE.ofText(name, (String)value);
            }
            else
            {
                o = ValueFactory.INSTANCE.ofTyped(name, columnMetadata.getPxSqlType(), value);
            }
            udtValue.setOrRemove((Value)o);
        }
        return b;
    }
    
    @Override
    public boolean writeRange(final MetaPath.ColumnDefinition[] array, int n, final RowBatch rowBatch, final int n2, final int n3)
    {
        boolean b = true;
        UdtValue udtValue = this;
        Object o = null;
        final MetaPath.ColumnDefinition columnDefinition = array[n];
        ++n;
        if (n != array.length)
        {
            final Value child = udtValue.getChild(columnDefinition.name);
            if (child == null)
            {
                o = ValueFactory.INSTANCE.fromMetaAttribute(columnDefinition);
                udtValue.put((Value)o);
            }
            else
            {
                o = child;
            }
            // Here the UDT-to-Map conversion is checked for a child just created from the
            // definition as well as for an existing one.
            if (((Value)o).getValueType() == PxSqlType.UDT && columnDefinition.sqlType == PxSqlType.Map)
            {
                o = ((UdtValue)o).toStruct();
                udtValue.setOrRemove((Value)o);
            }
            b = ((Value)o).writeRange(array, n, rowBatch, n2, n3);
        }
        else
        {
            final ColumnMetadata columnMetadata = rowBatch.columns[n3];
            final String name = columnMetadata.getColumnDefinition().getName();
            final Object value = rowBatch.rows[n2][n3];
            if (columnMetadata.isRawData())
            {
                o = ValueFactory.INSTANCE.ofBinary(name, (BinaryData)value);
            }
            else if (columnMetadata.isJsonified())
            {
                o = ValueFactory.INSTANCE.ofText(name, (String)value);
            }
            else
            {
                o = ValueFactory.INSTANCE.ofTyped(name, columnMetadata.getPxSqlType(), value);
            }
            udtValue.setOrRemove((Value)o);
        }
        return b;
    }
    
    /**
     * Removes the leaf field named by the last definition and returns true only if something was
     * removed. If the named child is missing at any level, nothing is removed and false is returned. A
     * Map-typed leaf is descended into instead of removed.
     */
    @Override
    public boolean readFields(final MetaPath.ColumnDefinition[] array, int n, final RowBatch rowBatch, final int n2)
    {
        boolean b = false;
        UdtValue udtValue = this;
        Object o = null;
        final MetaPath.ColumnDefinition columnDefinition = array[n];
        ++n;
        final Value child = udtValue.getChild(columnDefinition.name);
        if (child == null)
        {
            return false;
        }
        if (n == array.length && child.getValueType() != PxSqlType.Map)
        {
            // The entry is removed by the child's own name; rowBatch and n2 are only passed down
            // the recursion, never read at this level.
            b = (udtValue.entries.remove(child._name) != null);
        }
        else
        {
            if (child.getValueType() == PxSqlType.UDT && columnDefinition.sqlType == PxSqlType.Map)
            {
                o = ((UdtValue)child).toStruct();
                udtValue.setOrRemove((Value)o);
            }
            else
            {
                o = child;
            }
            b = ((Value)o).readFields(array, n, rowBatch, n2);
        }
        return b;
    }
}
