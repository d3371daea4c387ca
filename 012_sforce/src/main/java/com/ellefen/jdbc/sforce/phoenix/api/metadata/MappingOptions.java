/*
 * Exposes identifier mapping settings: special-character behavior, uppercasing, and
 * keyword-conflict suffix.
 */
package com.ellefen.jdbc.sforce.phoenix.api.metadata;

@SuppressWarnings("javadoc")
public interface MappingOptions
    {
    int getSpecialCharBehavior();
    
    boolean useUpperCase();
    
    String getKeywordConflictSuffix();
    }
