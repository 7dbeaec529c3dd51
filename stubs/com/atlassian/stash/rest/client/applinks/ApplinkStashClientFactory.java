// Stand-in for outside code that can't be had here.
package com.atlassian.stash.rest.client.applinks;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.stash.rest.client.api.StashClient;

/**
 * Finds application links and makes clients for them.
 */
public interface ApplinkStashClientFactory {
    ApplicationLink getApplicationLink(String id);

    StashClient getStashClient(ApplicationLink link);
}
