// Stand-in for outside code that can't be had here.
package com.atlassian.event.api;

/**
 * Hands published events to the registered listeners.
 */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
