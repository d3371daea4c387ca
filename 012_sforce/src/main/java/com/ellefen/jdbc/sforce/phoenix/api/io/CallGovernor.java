/*
 * Counts calls against a limit and throws error 9088 once the limit would be passed;
 * AdapterContext holds the governor in use.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.ApiErrors;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;

public class CallGovernor {
    static String footprint = "$Revision$";
    int maxCalls = Integer.MAX_VALUE;
    int callCount;
    int timeout = 2;
    private static int totalCalls = 0;

    public void setMaxCalls(int x) {
        // zero means no limit
        if (x == 0) {
            x = Integer.MAX_VALUE;
        }
        maxCalls = x;
        callCount = 0;
    }

    /**
     * The count is raised before the test, so with maxCalls 3 the fourth call throws and leaves
     * callCount at 4.
     */
    public void countCall() throws SqlException {
        if (++callCount > maxCalls) {
            throw ApiErrors.error(9088);
        }
        totalCalls += 1;
    }

    /**
     * Checks ahead without counting: with 8 of 10 used, additional 3 throws and additional 2
     * passes.
     */
    public void checkCapacity(int additional) throws SqlException {
        if (callCount + additional > maxCalls) {
            throw ApiErrors.error(9088);
        }
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getCallCount() {
        return callCount;
    }

    public void setCallCount(int callCount) {
        this.callCount = callCount;
    }
}
