package com.atlassian.fecru.plugins.stash.rest.errors;

/**
 * The requested repository name is taken.
 */
public class RepositoryNameConflictException extends RepositoryNameException {
    /**
     * This carries the taken name so that the error response can echo it.
     */
    public RepositoryNameConflictException(final String message, final String repositoryName) {
        super(message, repositoryName);
    }
}
