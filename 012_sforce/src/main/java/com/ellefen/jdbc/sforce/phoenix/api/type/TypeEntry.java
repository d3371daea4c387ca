/*
 * Holds, in final fields, a native type's id, internal and external names, accessor, value kind,
 * SQL type info and remarks; TypeRegistry builds one on each cache miss and passes it to
 * createType.
 */
package com.ellefen.jdbc.sforce.phoenix.api.type;

import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;

public class TypeEntry {
	
	final int nativeTypeId;
	final String internalNativeName;
	final String externalNativeName;
	final Accessor<?, ?, ?> accessor;
	final ValueType2 kind;
	final ColumnType sqlTypeInfo;
	final String remarks;

	public TypeEntry(int nativeTypeId, String internalNativeName, String externalNativeName, Accessor<?, ?, ?> accessor,
			ValueType2 kind, ColumnType sqlTypeInfo, String remarks) {
		this.nativeTypeId = nativeTypeId;
		this.internalNativeName = internalNativeName;
		this.externalNativeName = externalNativeName;
		this.accessor = accessor;
		this.kind = kind;
		this.sqlTypeInfo = sqlTypeInfo;
		this.remarks = remarks;
	}

	public String getDescription() {
		// Null remarks read as an empty string, so callers never see null here.
		return this.remarks == null ? "" : this.remarks;
	}
}
