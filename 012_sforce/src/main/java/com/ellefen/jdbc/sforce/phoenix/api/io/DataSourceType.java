/*
 * Lists the backend query dialects a statement can be tagged with.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

public enum DataSourceType {
    CassandraCQL,
    CouchbaseN1QL,
    GoogleBigQueryStandard,
    GoogleBigQueryLegacy,
    GoogleBigQueryPreview,
    MongoDB,
    SalesforceSOQL,
    Snowflake
}
