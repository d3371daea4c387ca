package com.ellefen.jdbc.sforce.phoenix.jdbc;

public abstract class AbstractDriver extends com.ellefen.jdbc.sforce.phoenix.api.AbstractConnection {
    
    private static String footprint =
        "$Revision$";

    /**
     * Retrieve product name, which is identical to driver name.
     * @return product name
     */
    @Override
    public String getProductName() {
        return getDriverName();
    }
    
    /**
     * Returns the internal native name that the driver's type registry
     * holds for the given type.
     */
    @Override
    public String getNativeTypeName(int nativeSQLType)
    {
         // The driver is looked up by name on every call. A registry entry that is not a
         // TypeDefinition throws ClassCastException, and a null lookup result throws
         // NullPointerException.
         return ((com.ellefen.jdbc.sforce.phoenix.api.zephyr.TypeDefinition)com.ellefen.jdbc.sforce.phoenix.api.zephyr.ZephyrDriver.findDriver(getDriverName()).
                getTypeRegistry().getType(nativeSQLType)).getInternalNativeName();
    }
}
