package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the body the REST server sends with any non-200 reply: {"errors":[{"code":...}]}.
 */
public class ErrorResponse {

    @Expose
    @SerializedName("errors")
    private List<Error> errors;

    public List<Error> getErrors() {
        return errors;
    }
}
