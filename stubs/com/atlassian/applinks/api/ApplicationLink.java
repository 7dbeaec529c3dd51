// Stand-in for outside code that can't be had here.
package com.atlassian.applinks.api;

/**
 * A link to a remote server.
 */
public interface ApplicationLink {
    String getName();
}
