/*
 * Pairs a billing response code with a message, using IabHelper's description of the code in place
 * of a blank message or as a suffix to one; code 0 counts as success and any other code as
 * failure.
 */
package com.renriza.inappbilling;

public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A message made only of whitespace is treated like a null one.
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        }
        else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() {
        return response;
    }
    public String getMessage() {
        return message;
    }
    public boolean isSuccess() {
        return response == 0;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
