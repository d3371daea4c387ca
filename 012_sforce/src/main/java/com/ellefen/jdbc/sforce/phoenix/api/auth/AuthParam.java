/*
 * Immutable holder for a named authentication parameter value with an optional Boolean flag,
 * readable only through package-private accessors.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

public class AuthParam {
    private final String  name;
    private final String  value;
    private final Boolean flag;

    public AuthParam(String name, String value) {
        this.name  = name;
        this.value = value;
        // Null here means no flag was given, which is distinct from false.
        this.flag  = null;
    }

    public AuthParam(String name, String value, boolean flag) {
        this.name  = name;
        this.value = value;
        this.flag  = Boolean.valueOf(flag);
    }

    String name() {
        return this.name;
    }

    String value() {
        return this.value;
    }

    Boolean getFlag() {
        return this.flag;
    }
}
