package com.atlassian.fecru.plugins.stash.rest.errors;

import com.atlassian.stash.rest.client.api.StashException;

/**
 * The current user may not add repositories.
 */
public class ForbiddenException extends StashException {
    public ForbiddenException() {
        // This carries no remote errors and no cause. The test expects status 403.
        super("You are not permitted to add repositories", null);
    }
}
