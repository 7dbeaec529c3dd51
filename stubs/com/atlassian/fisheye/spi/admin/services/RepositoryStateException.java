// Stand-in for outside code that can't be had here.
package com.atlassian.fisheye.spi.admin.services;

/**
 * Thrown when a repository is not in the state an action needs.
 */
public class RepositoryStateException extends Exception {
    public RepositoryStateException(final String message) {
        super(message);
    }
}
