// Stand-in for the data-flow engine's plug-in API (com.qualabex.architect), which can't be had here.
package com.qualabex.architect;

/**
 * Field types. toString() gives the constant's name, so STRING gives "STRING". Values are held as
 * String, Integer, java.math.BigDecimal, java.util.Date and Boolean.
 */
public enum DataType {
	STRING, INTEGER, DECIMAL, DATE, BOOL
}
