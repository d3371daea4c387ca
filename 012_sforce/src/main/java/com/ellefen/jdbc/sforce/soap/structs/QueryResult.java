package com.ellefen.jdbc.sforce.soap.structs;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the query result object
 *
 */
public class QueryResult {

	protected List<SObjectData> records;
	protected boolean done;
	protected int size;
	protected String queryLocator;

	/**
	 * Default constructor
	 */
	public QueryResult() {
		super();
	}

	/**
	 * Get the list of records
	 */
	public List<SObjectData> getRecords() {
	    if (records == null) {
	        records = new ArrayList<SObjectData>();
	    }
	    return records;
	}

	/**
	 * Set the list of records
	 */
	public void setRecords(List<SObjectData> records) {
	    this.records = records;
	}

	/**
	 * Get the done flag
	 */
	public boolean isDone() {
	    return done;
	}

	/**
	 * Set the done flag
	 */
	public void setDone(boolean value) {
	    this.done = value;
	}

	/**
	 * Get the size of the records in the query result
	 */
	public int getSize() {
	    return size;
	}

	/**
	 * Set the size of the records in the query result
	 */
	public void setSize(int value) {
	    this.size = value;
	}

	/**
	 * Get the query locator
	 */
	public String getQueryLocator() {
	    return queryLocator;
	}

	/**
	 * Set the query locator
	 */
	public void setQueryLocator(String value) {
	    this.queryLocator = value;
	}
}
