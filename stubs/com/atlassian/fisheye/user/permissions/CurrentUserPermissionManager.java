// Stand-in for outside code that can't be had here.
package com.atlassian.fisheye.user.permissions;

/**
 * The signed-in user's rights.
 */
public interface CurrentUserPermissionManager {
    boolean canAddRepository();

    String getUserRole();
}
