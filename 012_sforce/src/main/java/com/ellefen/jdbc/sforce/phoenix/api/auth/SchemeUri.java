/*
 * Splits a URI string into a scheme recognised by ColumnMetadata.fromScheme and the remainder.
 */
package com.ellefen.jdbc.sforce.phoenix.api.auth;

import com.ellefen.jdbc.sforce.phoenix.api.core.ColumnMetadata;

/**
 * A URI split into an optional scheme prefix and the remaining part.
 */
public class SchemeUri {
    public final ColumnMetadata scheme;
    public final String uri;

    public SchemeUri(String fullUri) {
        this.scheme = ColumnMetadata.fromScheme(fullUri);
        if (this.scheme == null) {
            this.uri    = fullUri;
        } else {
            // Drops the scheme name plus one following separator character; a five-letter name,
            // for example, strips the first six characters.
            this.uri    = fullUri.substring(this.scheme.name().length() + 1);
        }
    }

    public SchemeUri(ColumnMetadata scheme, String uri) {
        this.scheme = scheme;
        this.uri    = uri;
    }

}
