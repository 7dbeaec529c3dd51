package com.atlassian.fecru.plugins.stash.rest.data;

/**
 * The name and display name of an added repository.
 */
public class CreateRepositoryResponse {
    /**
     * This can differ from the requested name after an automatic rename: the test asks for mirror
     * and gets mirror_1, while the display name stays mirror.
     */
    public final String name;
    public final String displayName;

    public CreateRepositoryResponse(final String name, final String displayName) {
        this.name = name;
        this.displayName = displayName;
    }
}
