package com.syrodex.sousvide.api;

/**
 * Outcome of one server call. A new instance is a failure with no payload until set otherwise.
 * The payload is held as given, so callers may change it in place.
 */
public class ApiResponse<T> {

    private boolean success;
    private T response;
    private String errorMessage;
    private int httpResponseCode;

    public ApiResponse() {
    }

    public ApiResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }
}
