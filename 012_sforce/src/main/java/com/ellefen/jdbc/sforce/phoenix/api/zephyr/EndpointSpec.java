/*
 * Holds the method, URI, suffix, filter names and identity flag that Endpoint.parse extracts; the
 * Endpoint(EndpointSpec) constructor copies these public fields.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.core.HttpMethod;

import java.util.Set;

public class EndpointSpec
{
    public HttpMethod method;

    public String uri;

    public String suffix;

    public boolean identity;

    /**
     * An empty set means the URI has no named filters, which Endpoint reports as emptyOptions
     * unless identity is set; null means the filters were not collected.
     */
    public Set<String> options;

    EndpointSpec(HttpMethod method,
                 String uri,
                 String suffix,
                 Set<String> options,
                 boolean identity)
    {
        this.method   = method;
        this.uri      = uri;
        this.suffix   = suffix;
        this.options  = options;
        this.identity = identity;
    }
}
