package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;

/**
 * The Class MetaTableBase.
 */
public abstract class MetaTableBase extends MetadataElement2
{

    static String footprint = "$Revision$";

    //-----------------------------------------------------------------------
    // Abstract Methods For sub-classes to implement
    //-----------------------------------------------------------------------
    /**
     * Gets the column number.
     *
     * @param columnName the column name
     * @return The column's index in the table. If not found an exception is thrown.
     * @throws SqlException the sql exception
     */
    public abstract int getColumnNumber(String columnName) throws SqlException;

   /**
    * Gets the native name.
    *
    * @return Name of this class in the backdoor.
    */
   public abstract String getNativeName();

   /**
    * Gets the meta native.
    *
    * @return Meta data for the native version of this class.
    */
   public abstract NativeMetaData getMetaNative();
}
