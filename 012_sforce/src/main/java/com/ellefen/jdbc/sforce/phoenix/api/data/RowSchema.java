/*
 * Describes a row layout as a name plus fields looked up by ordinal.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

public interface RowSchema
{
    int getFieldCount();
    DataField getField(int ordinal);
    String getName();
}
