package com.atlassian.fecru.plugins.stash.rest.data;

/**
 * An error message with the name of the error, or details of the exception.
 */
public class ErrorResponse {
    public final String message;
    /**
     * The test reads keys such as stash.too.old and stash.noauthconfigured from here.
     */
    public final String details;

    public ErrorResponse(final String message, final String details) {
        this.message = message;
        this.details = details;
    }
}
