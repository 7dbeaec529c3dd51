// Stand-in for outside code that can't be had here.
package com.atlassian.stash.rest.client.api.entity;

/**
 * A remote repository; public fields so that the stand-in host's data file fills them.
 */
public class Repository {
    public Project project;
    public String slug;
    public String name;
    public String sshCloneUrl;
    public String httpCloneUrl;
    public String selfUrl;
    public Repository origin;

    public Project getProject() {
        return project;
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }

    public String getSshCloneUrl() {
        return sshCloneUrl;
    }

    public String getHttpCloneUrl() {
        return httpCloneUrl;
    }

    public String getSelfUrl() {
        return selfUrl;
    }

    public Repository getOrigin() {
        return origin;
    }
}
