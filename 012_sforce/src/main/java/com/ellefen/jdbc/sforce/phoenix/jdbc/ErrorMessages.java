/*
 * Defines the driver-local error codes 7001 to 7010 as int constants on a BaseLocalMessages
 * subclass. MetaDataQuery passes 7003 and 7004, with SQL state HYC00, when it rejects
 * procedure-column search patterns.
 */
package com.ellefen.jdbc.sforce.phoenix.jdbc;

import com.ellefen.jdbc.sforce.base.BaseLocalMessages;

/**
 * Error codes of the driver's local messages.
 */
public class ErrorMessages extends BaseLocalMessages {
    private static String footprint =
        "$Revision$";
    
    public static final int ERROR_7001 = 7001;

    public static final int ERROR_7002 = 7002;
    
    public static final int ERROR_7003 = 7003;
    
    public static final int ERROR_7004 = 7004;
    
    public static final int ERROR_7005 = 7005;
    
    public static final int ERROR_7006 = 7006;
    
    public static final int ERROR_7007 = 7007;
    
    public static final int ERROR_7008 = 7008;
    
    public static final int ERROR_7009 = 7009;
    
    public static final int ERROR_7010 = 7010;
}
