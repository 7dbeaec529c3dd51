/*
 * Immutable listing entry that joins a remote repository's project, slug, URLs and SSH clone URL
 * with the local repositories mirroring it. The constructor only stores what it is given.
 */
package com.atlassian.fecru.plugins.stash.rest.data;

import java.util.List;

/**
 * A remote repository with the local repositories that mirror it.
 */
public class RepositoryResponse {
    public final String projectKey;
    public final String projectName;
    public final String slug;
    public final String name;
    /**
     * Parallel to fecruRepoDisplayNames: in the test, index 0 pairs "mirror" with "Mirror" and
     * index 2 pairs "oldhttp" with "Old HTTP".
     */
    public final List<String> fecruRepoNames;
    public final List<String> fecruRepoDisplayNames;
    public final String sshCloneUrl;
    public final String selfUrl;
    public final String projectSelfUrl;

    public RepositoryResponse(final String projectKey, final String projectName, final String slug, final String name,
                              final List<String> fecruRepoNames, final List<String> fecruRepoDisplayNames,
                              final String sshCloneUrl, final String selfUrl, final String projectSelfUrl) {
        this.projectKey = projectKey;
        this.projectName = projectName;
        this.slug = slug;
        this.name = name;
        this.fecruRepoNames = fecruRepoNames;
        this.fecruRepoDisplayNames = fecruRepoDisplayNames;
        this.sshCloneUrl = sshCloneUrl;
        this.selfUrl = selfUrl;
        this.projectSelfUrl = projectSelfUrl;
    }
}
