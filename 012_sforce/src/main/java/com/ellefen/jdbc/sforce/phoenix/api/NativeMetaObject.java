/*
 * A metadata object built inside a NativeMetaObjectMap, taking its driver factory from that map
 * and creating NativeMetaField and ComplexField children. Here paging info and endpoint paths are
 * null and the singular name is the object name.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.phoenix.api.core.PagingInfo;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ComplexField;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaStruct;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaObject;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetadataKind;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.Endpoint;

public class NativeMetaObject extends MetaObject
	{
	protected final DriverFactoryBase factory;
	
	public NativeMetaObject(NativeMetaObjectMap objects)
		{
		super(objects);
		this.factory = objects.getFactory();
		}

	@Override
	public NativeMetaField createNativeMetaField(MetaStruct struct,
			String name)
		{
		return new NativeMetaField(struct, name);
		}
	
	@Override
	public ComplexField createNativeMetaComplexField(MetaStruct struct, MetadataKind kind, int index)
		{
		return new ComplexField(struct, kind, index);
		}
	
	public DriverFactoryBase getFactory()
		{
		return factory;
		}
	
	/**
	 * @return the object name
	 */
	public String getSingularName()
		{
		return getName();
		}
	
	
	/**
	 * @return null
	 */
	public PagingInfo getPagingInfo()
		{
		return(null);
		}
	
	public int getMaximumPageSize()
		{
		// With getPagingInfo returning null, as here, the maximum page size is 0; a non-null
		// result supplies its own maximum.
		return(getPagingInfo()==null ? 0 : getPagingInfo().getMaximumPageSize());
		}
	
	
	/**
	 * @return - null if none
	 */
	public Endpoint[] getPaths()
		{
		return(null);
		}
	}
