/*
 * The three statement categories that getKind returns from a type code.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

public enum StatementKind {
    DQL,
    DML,
    DDL
}
