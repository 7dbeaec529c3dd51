// Stand-in for outside code that can't be had here.
package com.atlassian.fisheye.event;

/**
 * Published when a local repository is started.
 */
public class RepositoryStartedEvent {
}
