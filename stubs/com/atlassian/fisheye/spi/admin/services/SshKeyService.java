// Stand-in for outside code that can't be had here.
package com.atlassian.fisheye.spi.admin.services;

import com.atlassian.fisheye.spi.admin.data.KeyPair;

/**
 * Makes SSH key pairs.
 */
public interface SshKeyService {
    KeyPair generateKeyPair(String label);
}
