package com.ellefen.jdbc.sforce.phoenix.jdbc;

/**
 * Holder of source code version ("footprint").
 */
public class RevisionHolder {

    /**
     * This field is package-private, so only classes in this package can read it.
     */
    static String footprint =
        "$Revision$";

}
