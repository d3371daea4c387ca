package com.ellefen.jdbc.sforce.phoenix.api;

/**
 * Marker interface for tagging types
 */
public interface Marker {

}
