// Stand-in for outside code that can't be had here.
package com.atlassian.crucible.spi.services;

/**
 * Runs an operation as another user.
 */
public interface ImpersonationService {
    <T, E extends Throwable> T doPrivilegedAction(String user, Operation<T, E> operation) throws E;
}
