// Stand-in for outside code that can't be had here.
package com.atlassian.stash.rest.client.api;

import com.atlassian.stash.rest.client.api.entity.Page;
import com.atlassian.stash.rest.client.api.entity.Permission;
import com.atlassian.stash.rest.client.api.entity.Repository;

/**
 * Calls one remote server.
 */
public interface StashClient {
    Page<Repository> getRepositories(String projectKey, String query, int start, int limit);

    void addRepositoryKey(String projectKey, String slug, String publicKey, String label, Permission permission);

    void addUserKey(String publicKey, String label);
}
