/*
 * Reads every local repository's settings once, at construction, and fills two multimaps in the
 * same loop. As a result, a URL's names and display names line up by index. The two factories
 * choose only whether stopped repositories are kept. The returned functions answer from these
 * frozen maps, so repositories added, started or stopped later show up only in a new instance.
 */
package com.atlassian.fecru.plugins.stash.util;

import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.google.common.collect.ImmutableListMultimap;

import java.util.Collection;
import java.util.function.Function;

/**
 * Snapshot of the local Git repositories by configured clone URL, giving for each URL the names
 * and display names of the repositories that use it, in listing order; an empty list for no match
 * or a null URL.
 */
public class GitCloneUrlToToRepoNameSupplier {
    private final ImmutableListMultimap<String, String> urlToNames;
    private final ImmutableListMultimap<String, String> urlToDisplayNames;

    private GitCloneUrlToToRepoNameSupplier(final RepositoryAdminService repositoryAdminService, final boolean startedOnly) {
        final ImmutableListMultimap.Builder<String, String> names = ImmutableListMultimap.builder();
        final ImmutableListMultimap.Builder<String, String> displayNames = ImmutableListMultimap.builder();
        for (final String name : repositoryAdminService.getNames()) {
            final GitRepositoryData data = repositoryAdminService.getRepositoryData(name);
            // Repositories without a URL are skipped because Guava's multimap builder rejects null
            // keys. Thanks to the short-circuit, isStarted is asked only when startedOnly is true.
            if (data.getUrl() != null && (!startedOnly || repositoryAdminService.isStarted(name))) {
                // Keys are the configured URL strings compared exactly, so the same URL in another
                // case form finds nothing.
                names.put(data.getUrl(), data.getName());
                displayNames.put(data.getUrl(), data.getDisplayName());
            }
        }
        this.urlToNames = names.build();
        this.urlToDisplayNames = displayNames.build();
    }

    public static GitCloneUrlToToRepoNameSupplier forAllRepositories(final RepositoryAdminService repositoryAdminService) {
        return new GitCloneUrlToToRepoNameSupplier(repositoryAdminService, false);
    }

    public static GitCloneUrlToToRepoNameSupplier forStartedRepositories(final RepositoryAdminService repositoryAdminService) {
        return new GitCloneUrlToToRepoNameSupplier(repositoryAdminService, true);
    }

    public Function<String, Collection<String>> cloneUrlToRepoNames() {
        // The reference binds the final field, so later calls keep answering from this snapshot.
        return urlToNames::get;
    }

    public Function<String, Collection<String>> cloneUrlToRepoDisplayNames() {
        return urlToDisplayNames::get;
    }
}
