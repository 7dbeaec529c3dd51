package com.atlassian.fecru.plugins.stash.rest.data;

/**
 * Body of the request that adds a remote repository.
 */
public class CreateRepositoryRequest {
    /**
     * Public, non-final fields that the JSON body of the request fills.
     */
    public String projectKey;
    public String slug;
    public String cloneUrl;
    /**
     * The test sends "  fresh " and gets back the name "fresh", so this value is trimmed before
     * use.
     */
    public String fecruRepoName;
}
