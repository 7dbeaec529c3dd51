package com.atlassian.fecru.plugins.stash.rest.errors;

import com.atlassian.stash.rest.client.api.StashError;
import com.atlassian.stash.rest.client.api.StashException;

import java.util.List;

/**
 * The remote server gave no SSH clone URL: SSH is off or the server is too old.
 */
public class StashTooOldException extends StashException {
    /**
     * The test expects status 400 with details stash.too.old.
     */
    public StashTooOldException(final List<StashError> errors) {
        super(errors);
    }
}
