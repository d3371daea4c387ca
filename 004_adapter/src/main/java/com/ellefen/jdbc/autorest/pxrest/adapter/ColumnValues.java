/*
 * Holds one field's column descriptor, its name and its raw string values, one per row. A row's
 * string is turned into a typed value only on demand, through the descriptor.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.phoenix.api.ApiContext;
import com.ellefen.jdbc.autorest.phoenix.api.ColumnRef;
import com.ellefen.jdbc.autorest.phoenix.api.core.ArrayCollection;
import com.ellefen.jdbc.autorest.phoenix.api.data.DataValues;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.Column2;

import java.util.Collection;

// Metadata and values belonging to a single field.
class ColumnValues
{
  private final Column2 descriptor;

  private final String name;

  private final String[] values;

  private final boolean flag;



  ColumnValues(Column2 descriptor,
                      String name,
                      String[] values)
  {
    this.descriptor = descriptor;
    this.name = name;
    this.values = values;
    // The flag is read once, here; the descriptor's reference must be a ColumnRef, or the cast
    // throws.
    this.flag = ((ColumnRef)descriptor.getReference()).isFlagged();
  }



  Column2 getDescriptor()
  {
    return descriptor;
  }



  String getName()
  {
    return name;
  }



  boolean isFlagged()
  {
    return flag;
  }



  /**
   * Needs at least one value. An empty array throws ArrayIndexOutOfBoundsException, just as
   * getValueAt and readValue do for a row outside 0..size()-1.
   */
  String getFirstValue()
  {
    return values[0];
  }



  String getValueAt(int index)
  {
    return values[index];
  }



  /**
   * The raw string is first parsed by DataValues and then converted by the descriptor for this
   * context.
   */
  Object readValue(ApiContext cx, int row)
  {
    return descriptor.convertValue(cx, DataValues.INSTANCE.fromString(values[row]));
  }



  Collection<String> valueList()
  {
    return new ArrayCollection<String>(values);
  }



  int size()
  {
    return values.length;
  }

}
