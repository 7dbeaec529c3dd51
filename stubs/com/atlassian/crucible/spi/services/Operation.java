// Stand-in for outside code that can't be had here.
package com.atlassian.crucible.spi.services;

/**
 * A piece of work with its result and failure types.
 */
public interface Operation<T, E extends Throwable> {
    T perform() throws E;
}
