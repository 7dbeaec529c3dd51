// Stand-in for outside code that can't be had here.
package com.atlassian.stash.plugin.remote.event;

import java.util.List;

/**
 * Sent by a remote server when refs of one of its repositories change.
 */
public class StashRepositoryRefsChangedEvent {
    private final List<CloneLink> cloneLinks;

    public StashRepositoryRefsChangedEvent(final List<CloneLink> cloneLinks) {
        this.cloneLinks = cloneLinks;
    }

    public List<CloneLink> getCloneLinks() {
        return cloneLinks;
    }

    /**
     * One clone URL of the repository, named by its protocol.
     */
    public static class CloneLink {
        private final String href;
        private final String name;

        public CloneLink(final String href, final String name) {
            this.href = href;
            this.name = name;
        }

        public String getHref() {
            return href;
        }

        public String getName() {
            return name;
        }
    }
}
