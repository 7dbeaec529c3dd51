package com.atlassian.fecru.plugins.stash.rest.errors;

import com.atlassian.stash.rest.client.api.StashError;
import com.atlassian.stash.rest.client.api.StashException;

import java.util.List;

/**
 * The requested repository name can't be used; carries one error with the message.
 */
public class RepositoryNameException extends StashException {
    private final String repositoryName;

    public RepositoryNameException(final String message, final String repositoryName) {
        // This is a single error with the name as its context and fecru.repository.name as its
        // exception name, so getErrors shows it in the same form as a remote error.
        super(List.of(new StashError(message, repositoryName, "fecru.repository.name")));
        this.repositoryName = repositoryName;
    }

    public String getRepositoryName() {
        return repositoryName;
    }
}
