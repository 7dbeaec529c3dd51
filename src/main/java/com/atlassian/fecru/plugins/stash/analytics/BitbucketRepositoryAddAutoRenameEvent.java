/*
 * Analytics event sent under its annotated name, holding only the user role given to its
 * constructor.
 */
package com.atlassian.fecru.plugins.stash.analytics;

import com.atlassian.analytics.api.annotations.EventName;

@EventName("fecru.bbs.repository.add.auto.rename")
public class BitbucketRepositoryAddAutoRenameEvent extends AbstractBitbucketEvent {
    public BitbucketRepositoryAddAutoRenameEvent(String userRole) {
        super(userRole);
    }
}
