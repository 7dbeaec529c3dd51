// Stand-in for outside code that can't be had here.
package com.atlassian.sal.api.user;

/**
 * Gives the signed-in user.
 */
public interface UserManager {
    UserProfile getRemoteUser();
}
