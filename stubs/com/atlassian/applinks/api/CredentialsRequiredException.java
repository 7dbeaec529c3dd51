// Stand-in for outside code that can't be had here.
package com.atlassian.applinks.api;

import java.net.URI;

/**
 * Thrown when the user must first authorise the link.
 */
public class CredentialsRequiredException extends Exception {
    private final URI authorisationUri;

    public CredentialsRequiredException(final String message, final URI authorisationUri) {
        super(message);
        this.authorisationUri = authorisationUri;
    }

    public URI getAuthorisationURI() {
        return authorisationUri;
    }
}
