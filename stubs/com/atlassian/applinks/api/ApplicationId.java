// Stand-in for outside code that can't be had here.
package com.atlassian.applinks.api;

/**
 * The id of an application link.
 */
public class ApplicationId {
    private final String id;

    public ApplicationId(final String id) {
        this.id = id;
    }

    public String get() {
        return id;
    }
}
