package com.example.android;

/**
 * Represents the result of an in-app billing operation. A result is basically
 * a wrapper around a response code and a string. It checks to see whether or
 * not the response code is success, and provides a generic string describing
 * the result (used mainly for debugging)
 *
 */
public class IabResult {
    int mResponse;
    String mMessage;

    /** Create a new instance of the result */
    public IabResult(int response, String message) {
        mResponse = response;
        // A null, empty or whitespace-only message is replaced by the description of the code. Any
        // other message keeps its text and has that description appended.
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    /** Accessors for instance variables */
    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    /**
     * Only response 0 counts as success.
     */
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }

}
