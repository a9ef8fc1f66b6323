package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of {@link ErrorResponse#getErrors()}: the error code the REST server reports,
 * e.g. "username-exists".
 */
public class Error {

    @Expose
    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Error{code=" + code + "}";
    }
}
