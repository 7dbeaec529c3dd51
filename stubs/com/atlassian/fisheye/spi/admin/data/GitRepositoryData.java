// Stand-in for outside code that can't be had here.
package com.atlassian.fisheye.spi.admin.data;

/**
 * The settings of a local Git repository.
 */
public class GitRepositoryData {
    private String name;
    private final String displayName;
    private final String url;
    private String description;
    private AuthenticationData authentication;

    public GitRepositoryData(final String name, final String displayName, final String url) {
        if (!name.matches("[A-Za-z0-9._-]+")) {
            throw new IllegalArgumentException("Invalid repository name: " + name);
        }
        this.name = name;
        this.displayName = displayName;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUrl() {
        return url;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setAuthentication(final AuthenticationData authentication) {
        this.authentication = authentication;
    }
}
