/*
 * Registers one OpenEdgeDriver instance with BaseDriver when the class is loaded; running main
 * prints that driver's information.
 */
package com.ellefen.jdbc.openedge;

import com.ellefen.jdbc.base.BaseDriver;

public class OpenEdgeDriver extends BaseDriver
{
    private static String footprint = "$Revision:   1.0.1.0  $"; 

    /* 
     * Register Driver
     */
    static
    {
        registerDriver(new OpenEdgeDriver());
    }

    /** 
     * Dumps driver information.
     */
    public static void main(String args[])
    {
        try
        {
            dumpDriverInfo(new OpenEdgeDriver());
        }
        catch (Exception e)
        {
            // On failure only the exception message is printed, with no stack trace.
            System.err.println(e.getMessage());
        }
    }
}
