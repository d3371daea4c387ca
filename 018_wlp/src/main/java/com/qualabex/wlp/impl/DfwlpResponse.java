/*
 * Response packet carrying an error code and message alongside the response id inherited from
 * AbstractPacket; a code of 0 means success, and isError is true for any non-zero code.
 */
package com.qualabex.wlp.impl;

import com.qualabex.wlp.Response;

public class DfwlpResponse extends AbstractPacket implements Response {
    
    private int mErrorCode = 0;
    private String mErrorMessage = null;
    
    /**
     * Creates a success response: error code 0 and a null message.
     */
    public DfwlpResponse(long responseId) {
        super();
        this.mResponseId = responseId;
    }
    
    public DfwlpResponse(long responseId, int errorCode, String errorMessage) {
        super();
        this.mResponseId = responseId;
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }
    
    @Override
    public int getErrorCode() {
        return this.mErrorCode;
    }
    
    @Override
    public String getErrorMessage() {
        return this.mErrorMessage;
    }
    
    @Override
    public boolean isError() {
        return 0 != this.mErrorCode;
    }
    
    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }
    
}
