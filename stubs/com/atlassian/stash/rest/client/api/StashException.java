// Stand-in for outside code that can't be had here.
package com.atlassian.stash.rest.client.api;

import java.util.List;

/**
 * A failure talking to the remote server, with the errors it reported.
 */
public class StashException extends RuntimeException {
    private final List<StashError> errors;

    public StashException(final List<StashError> errors) {
        super(errors.isEmpty() ? null : errors.get(0).getMessage());
        this.errors = errors;
    }

    public StashException(final String message, final Throwable cause) {
        super(message, cause);
        this.errors = List.of();
    }

    public List<StashError> getErrors() {
        return errors;
    }
}
