// Stand-in for outside code that can't be had here.
package com.atlassian.stash.rest.client.api.entity;

/**
 * What an access key may do.
 */
public enum Permission {
    REPO_READ
}
