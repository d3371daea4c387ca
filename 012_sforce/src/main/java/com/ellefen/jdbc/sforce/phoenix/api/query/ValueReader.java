package com.ellefen.jdbc.sforce.phoenix.api.query;

import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;

/**
 * ValueReader
 *
 * Interface for objects that know how to read values of a type from an AbstractDataAdapter,
 * and the type information itself.
 */
public interface ValueReader
{
	/**
	 * Interface fields are implicitly public, static and final, so this value is shared by every
	 * implementation and cannot be reassigned.
	 */
	static String  footprint = "$Revision$";

    /**
     * Read the value using the specified type
     */
    public Object readValue(AbstractDataAdapter reader, ValueType type);

    /**
     * Read the value using the built-in type.
     */
    public Object readValue(AbstractDataAdapter reader) throws SqlException;

    /**
     * Return the ValueType associated with this ValueReader
     */
	public ValueType	getType();

    /**
     * Read a number of instances of the value using the specified type.
     */
	public Object[]   readValues(AbstractDataAdapter reader, ValueType type);

    /**
     * Read a number of instances of the value using the built-in type.
     */
	public Object[]   readAllValues(AbstractDataAdapter reader) throws SqlException;

	/**
	 * Return whether the given field is optional.
	 */
	public boolean      isOptional(int n);

	/**
	 * Return whether the given index is valid for this reader.
	 */
	public boolean      isValidIndex(int index);

}
