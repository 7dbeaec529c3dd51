// Stand-in for outside code that can't be had here.
package com.atlassian.fisheye.spi.admin.data;

/**
 * How a repository authenticates to its remote.
 */
public enum AuthenticationStyle {
    SSH_KEY_WITHOUT_PASSPHRASE
}
