// Stand-in for outside code that can't be had here.
package com.atlassian.stash.rest.client.applinks;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.stash.rest.client.api.StashException;

/**
 * A call failed because the user must first authorise the link.
 */
public class StashCredentialsRequiredException extends StashException {
    private final ApplicationLink applicationLink;

    public StashCredentialsRequiredException(final CredentialsRequiredException cause, final ApplicationLink applicationLink) {
        super(cause.getMessage(), cause);
        this.applicationLink = applicationLink;
    }

    @Override
    public CredentialsRequiredException getCause() {
        return (CredentialsRequiredException) super.getCause();
    }

    public ApplicationLink getApplicationLink() {
        return applicationLink;
    }
}
