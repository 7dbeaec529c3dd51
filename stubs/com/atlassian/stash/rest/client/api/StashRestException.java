// Stand-in for outside code that can't be had here.
package com.atlassian.stash.rest.client.api;

/**
 * The remote server answered a call with an error status.
 */
public class StashRestException extends StashException {
    private final String responseBody;

    public StashRestException(final String message, final int statusCode, final String responseBody) {
        super(message + " (status " + statusCode + ")", null);
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
