package com.ellefen.jdbc.sforce.phoenix.api;

/**
 * Marker interface.
 */
public interface Tagged {}
