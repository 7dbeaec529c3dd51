/*
 * Adds the rejected name to the error body; the test reads it back as repositoryName, e.g. a
 * 101-character name.
 */
package com.atlassian.fecru.plugins.stash.rest.data;

/**
 * An error about the requested repository name.
 */
public class RepositoryNameErrorResponse extends ErrorResponse {
    public final String repositoryName;

    public RepositoryNameErrorResponse(final String message, final String details, final String repositoryName) {
        super(message, details);
        this.repositoryName = repositoryName;
    }
}
