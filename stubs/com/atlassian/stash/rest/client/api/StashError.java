// Stand-in for outside code that can't be had here.
package com.atlassian.stash.rest.client.api;

/**
 * One error reported by the remote server.
 */
public class StashError {
    private final String message;
    private final String context;
    private final String exceptionName;

    public StashError(final String message, final String context, final String exceptionName) {
        this.message = message;
        this.context = context;
        this.exceptionName = exceptionName;
    }

    public String getMessage() {
        return message;
    }

    public String getExceptionName() {
        return exceptionName;
    }
}
