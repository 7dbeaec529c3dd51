// Stand-in for outside code that can't be had here.
package com.atlassian.stash.rest.client.api.entity;

/**
 * A remote project; public fields so that the stand-in host's data file fills them.
 */
public class Project {
    public String key;
    public String name;
    public boolean personal;
    public String selfUrl;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isPersonal() {
        return personal;
    }

    public String getSelfUrl() {
        return selfUrl;
    }
}
