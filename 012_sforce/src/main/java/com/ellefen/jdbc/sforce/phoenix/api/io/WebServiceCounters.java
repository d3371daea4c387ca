/*
 * Declares counters for web service traffic that an implementing session keeps. Call counts take a
 * flag for REST calls, next to totals for all calls and for REST calls only. Fetched rows add up
 * in a long. The order-by, skip and limit counters each offer increment, decrement and direct set,
 * so a caller can undo a count it recorded.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

public interface WebServiceCounters {
    public int getWebServiceCallCount();
    public void incrementWebServiceCallCount(boolean bRest);
    public void setWebServiceCallCount(int webServiceCallCount);
    public int getTotalWebServiceCallCount();
    public int getTotalRestCallCount();

    public long getWebServiceFetchCount();
    public void addWebServiceFetchCount(int rowCount);
    public void setWebServiceFetchCount(long webServiceFetchCount);

    public int getWebServiceOrderByCount();
    public void incrementWebServiceOrderByCount();
    public void decrementWebServiceOrderByCount();
    public void setWebServiceOrderByCount(int webServiceOrderByCount);

    public int getWebServiceSkipCount();
    public void incrementWebServiceSkipCount();
    public void decrementWebServiceSkipCount();
    public void setWebServiceSkipCount(int webServiceSkipCount);

    public int getWebServiceLimitCount();
    public void incrementWebServiceLimitCount();
    public void decrementWebServiceLimitCount();
    public void setWebServiceLimitCount(int webServiceLimitCount);
}
