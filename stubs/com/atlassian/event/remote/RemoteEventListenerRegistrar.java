// Stand-in for outside code that can't be had here.
package com.atlassian.event.remote;

/**
 * Registers listeners for events that linked remote servers send.
 */
public interface RemoteEventListenerRegistrar {
    void register(Object listener);

    void unregister(Object listener);
}
