// Stand-in for outside code that can't be had here.
package com.atlassian.fisheye.spi.admin.services;

import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;

import java.util.List;

/**
 * Creates, starts and indexes the local repositories.
 */
public interface RepositoryAdminService {
    /**
     * What create does when the name is taken.
     */
    enum NamePolicy {
        AUTO_RENAME
    }

    void create(GitRepositoryData data, NamePolicy policy);

    boolean displayNameExists(String displayName);

    boolean isEnabled(String name);

    void enable(String name);

    void start(String name) throws RepositoryStateException;

    void incrementalIndex(String name, boolean force) throws RepositoryStateException;

    List<String> getNames();

    GitRepositoryData getRepositoryData(String name);

    boolean isStarted(String name);
}
