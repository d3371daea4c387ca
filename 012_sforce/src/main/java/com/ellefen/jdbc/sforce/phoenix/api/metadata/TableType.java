package com.ellefen.jdbc.sforce.phoenix.api.metadata;

/**
 * Enumerates the different types of tables that could be enabled in a data store.
 * TABLE
 * VIEW
 *
 */
public enum TableType
{
	/**
	 * Table in a SQL data store
	 */
	TABLE(4),

	/**
	 * View in a SQL data store
	 */
	VIEW(8);

	private final int _type;
	
	private TableType(int type) {
		this._type = type;
	}
	
	public int getType() {
		return this._type;
	}

	/**
	 * The default type, <code>TableType.TABLE</code>.
	 */
	@SuppressWarnings("hiding")
	private static final TableType defaultType = TABLE;
	
	/**
	 * Is it the default type stated by the class
	 * @return true if it is the default
	 */
    public boolean isDefault() {
        return this == defaultType;
    }
	
	/**
	 * Read in the name of the table type
	 * @param s The name of the table type
	 * @return a TableType or default if no name defined
	 */
	public static TableType fromString(String s) {
		// Matching ignores case and surrounding spaces, so " view " gives VIEW. A null, empty or
		// unknown name returns TABLE instead of throwing.
		try {
			if(s != null && !s.isEmpty()) {
				return TableType.valueOf(s.trim().toUpperCase(java.util.Locale.ROOT));
			}
		}
		catch (IllegalArgumentException e) {
			; // Ignore, just returns default
		}
		return defaultType;
	}
}
