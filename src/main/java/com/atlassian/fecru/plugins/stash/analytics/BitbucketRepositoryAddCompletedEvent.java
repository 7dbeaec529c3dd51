/*
 * Analytics event for the annotated completion name; like its siblings, it carries just the
 * caller's user role.
 */
package com.atlassian.fecru.plugins.stash.analytics;

import com.atlassian.analytics.api.annotations.EventName;

@EventName("fecru.bbs.repository.add.completed")
public class BitbucketRepositoryAddCompletedEvent extends AbstractBitbucketEvent {
    public BitbucketRepositoryAddCompletedEvent(String userRole) {
        super(userRole);
    }
}
