/*
 * Base for analytics events carrying only a user role, fixed at construction.
 */
package com.atlassian.fecru.plugins.stash.analytics;

abstract class AbstractBitbucketEvent {
    private String userRole;

    AbstractBitbucketEvent(final String userRole) {
        this.userRole = userRole;
    }

    public String getUserRole() {
        return userRole;
    }
}
