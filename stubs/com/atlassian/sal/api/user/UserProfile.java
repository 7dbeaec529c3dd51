// Stand-in for outside code that can't be had here.
package com.atlassian.sal.api.user;

/**
 * A user.
 */
public interface UserProfile {
    String getUsername();
}
