/*
 * Keeps the metadata objects of one package, both in a name-keyed map and in a list, with the
 * driver factory taken from the metadata API. Both creation methods build a TableMetaObject when
 * the factory is a ZephyrDriver and a NativeMetaObject otherwise. Removal takes an object out of
 * the map and the list together.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaField;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaObject;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPackage;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.TableMetaObject;
import com.ellefen.jdbc.sforce.phoenix.api.zephyr.ZephyrDriver;

import java.util.Iterator;
import java.util.Map;

public class NativeMetaObjectMap extends MetaPackage
	{
	protected final DriverFactoryBase factory;

	public NativeMetaObjectMap(ZephyrMetadataApi api)
		{
		super(api);
		this.factory = api.getFactory();
		}

	@Override
	public NativeMetaObject createNativeMetaObject()
		{
		if (factory instanceof ZephyrDriver)
			return new TableMetaObject(this);
		return new NativeMetaObject(this);
		}
	
	public DriverFactoryBase getFactory()
		{
		return factory;
		}
	
	
	public Object removeMetaObject(String name)
		{
		return(removeMetaObject(name, false));
		}
	
	public Object removeMetaObject(String name, boolean matchByIgnoreCase)
		{
		MetaObject object=null;
		
		if (!matchByIgnoreCase)
			{
			// An exact-name miss leaves object null, so nothing is removed and null is returned.
			object = metaObjects.get(name);
			metaObjects.remove(name);
			}
		else
			{
			Iterator<Map.Entry<String,MetaObject>> iter = metaObjects.entrySet().iterator();
			// Only the first key matching ignoring case, in map iteration order, is removed; the
			// loop stops once one is found.
			while (object==null && iter.hasNext())
				{
				Map.Entry<String,MetaObject> entry = iter.next();
				 
				if (entry.getKey().equalsIgnoreCase(name))
					{
					object = entry.getValue();
					iter.remove();
					}
				}
			}
		
		if (object!=null)
			objectList.remove(object);
		
		return(object);
		}
	
	/**
	 * @param name
	 * @return true if an object with this name exists, ignoring case
	 */
	public boolean existsIgnoreCase(String name)
		{
		// Scans every key, so the cost grows with the number of objects.
		for (String objName : metaObjects.keySet())
			{
			if (objName.equalsIgnoreCase(name))
				return(true);
			}
		return(false);
		}

	@Override
	public MetaObject createNativeMetaObject(MetaObject source, MetaField field)
		{
		if (factory instanceof ZephyrDriver)
			return new TableMetaObject(this);
		return new NativeMetaObject(this);
		}
	}
