package com.atlassian.fecru.plugins.stash.rest.errors;

/**
 * The requested repository name is too long.
 */
public class RepositoryNameLengthException extends RepositoryNameException {
    /**
     * The test gets 409 for 101 characters and 200 for 100.
     */
    public RepositoryNameLengthException(final String message, final String repositoryName) {
        super(message, repositoryName);
    }
}
