package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.externals.org.apache.http.NameValuePair;

import java.util.Comparator;

/**
 * Simple {@link Comparator} that can be used to compare objects by name
 */
public class NameComparator implements Comparator {
    public int compareNames(NameValuePair p1, NameValuePair p2) {
        return p1.getName().compareTo(p2.getName());
    }

    /**
     * Raw Comparator: any argument that is not a NameValuePair throws ClassCastException. Names
     * are compared case-sensitively, and a null name throws.
     */
    @Override
    public int compare(Object obj1, Object obj2) {
        NameValuePair p1 = (NameValuePair) obj1;
        NameValuePair p2 = (NameValuePair) obj2;
        return compareNames(p1, p2);
    }
}
