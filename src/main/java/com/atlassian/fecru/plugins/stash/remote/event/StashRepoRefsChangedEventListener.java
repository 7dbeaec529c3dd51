/*
 * Listens for remote Stash ref-change events and asks for an incremental index of each matching
 * local repository. It registers with the remote event registrar after construction unless a
 * system property disables this, and on destroy it unregisters only while the registrar's service
 * is still registered. Each event's clone links are expanded into clone URLs, mapped to repository
 * names through the shared active-repository cache, and gathered into a set. That set is then
 * indexed one repository at a time inside a privileged action, skipping any repository whose state
 * rejects indexing.
 */
package com.atlassian.fecru.plugins.stash.remote.event;

import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.remote.RemoteEventListenerRegistrar;
import com.atlassian.fecru.plugins.stash.util.NewStashUrlToOldStashUrl;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.stash.plugin.remote.event.StashRepositoryRefsChangedEvent;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@Named
public class StashRepoRefsChangedEventListener implements InitializingBean, DisposableBean {
    private static final Logger log = Logger.getLogger(StashRepoRefsChangedEventListener.class);

    private final RemoteEventListenerRegistrar listenerRegistrar;
    private final RepositoryAdminService repositoryAdminService;

    private final ImpersonationService impersonationService;
    private final NewStashUrlToOldStashUrl newStashUrlToOldStashUrl;
    private final ActiveGitCloneUrlToRepoNameCache activeGitCloneUrlToRepoNameCache;

    /**
     * Used only in destroy, to check that the registrar service is still present before
     * unregistering.
     */
    private final BundleContext bundleContext;


    @Inject
    StashRepoRefsChangedEventListener(@ComponentImport final RemoteEventListenerRegistrar listenerRegistrar,
                                      @ComponentImport final RepositoryAdminService repositoryAdminService,
                                      @ComponentImport final ImpersonationService impersonationService,
                                      final NewStashUrlToOldStashUrl newStashUrlToOldStashUrl,
                                      final ActiveGitCloneUrlToRepoNameCache activeGitCloneUrlToRepoNameCache,
                                      final BundleContext bundleContext) {
        this.listenerRegistrar = listenerRegistrar;
        this.repositoryAdminService = repositoryAdminService;
        this.impersonationService = impersonationService;
        this.newStashUrlToOldStashUrl = newStashUrlToOldStashUrl;
        this.activeGitCloneUrlToRepoNameCache = activeGitCloneUrlToRepoNameCache;
        this.bundleContext = bundleContext;
    }

    @PostConstruct
    @Override
    public void afterPropertiesSet() throws Exception {
        // Boolean.getBoolean is true only when the system property is set to "true"; the listener
        // then never registers, so ref changes trigger no scans.
        if (Boolean.getBoolean("com.atlassian.fecru.plugins.stash.remote.event.disable")) {
            return;
        }
        listenerRegistrar.register(this);
    }

    @PreDestroy
    @Override
    public void destroy() throws Exception {
        // getServiceReference returns null when no service is registered under the registrar's
        // class name, so unregister is not called on a registrar whose service has gone.
        if (bundleContext.getServiceReference(RemoteEventListenerRegistrar.class.getName()) != null) {
            listenerRegistrar.unregister(this);
        }
    }

    @EventListener
    public void onStashRepositoryRefsChangedSimpleEvent(StashRepositoryRefsChangedEvent event) {
        // The guard avoids building the event's string form when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace("got event: " + event);
        }

        // The cache's get runs once here, when the method reference is bound, so every URL of this
        // event is matched against the same mapping snapshot. Each link yields one or two URLs and
        // each URL yields zero or more names, and toSet removes duplicates: an http link and an
        // ssh link for the same repository "foo" give three URLs but the set {foo}, so foo is
        // indexed once.
        final ImmutableSet<String> repoNames = FluentIterable.from(event.getCloneLinks())
                .transformAndConcat(stashCloneLinkToCloneUrls()::apply)
                .transformAndConcat(activeGitCloneUrlToRepoNameCache.get().cloneUrlToRepoNames()::apply)
                .toSet();

        // An event whose URLs match no started repository gives an empty set, which
        // triggerOneOffScan ignores.
        triggerOneOffScan(repoNames);
    }

    private Function<StashRepositoryRefsChangedEvent.CloneLink, Iterable<String>> stashCloneLinkToCloneUrls() {
        return new Function<StashRepositoryRefsChangedEvent.CloneLink, Iterable<String>>() {
            @Nonnull
            @Override
            public Iterable<String> apply(StashRepositoryRefsChangedEvent.CloneLink cloneLink) {
                final String href = cloneLink.getHref();

                // http(s) links are also matched in their old URL form
                if (cloneLink.getName().startsWith("http")) {
                    // ImmutableList.of rejects null elements, so the converter must return a
                    // string; if it returns href unchanged, toSet later drops the duplicate.
                    return ImmutableList.of(
                            href,
                            newStashUrlToOldStashUrl.apply(href)
                    );
                }
                // Links with other names, such as ssh, are matched only as given.
                return ImmutableList.of(href);
            }
        };
    }

    /**
     * initiate a one-off scan of the specified repositories.
     *
     * @param repoNames the names of the repositories to index
     */
    private void triggerOneOffScan(@Nonnull final Collection<String> repoNames) {
        if (log.isTraceEnabled()) {
            log.trace("triggering incremental index for repositories: " + repoNames);
        }
        // Returning early skips the privileged action when nothing matched.
        if (repoNames.isEmpty()) {
            return;
        }
        // Runs with a null user argument, the same way the cache loads its mapping.
        impersonationService.doPrivilegedAction(null, new Operation<Void, RuntimeException>() {
            @Override
            public Void perform() {
                for (String repoName : repoNames) {
                    try {
                        // Each repository is indexed separately, so a state error on one does not
                        // stop the loop for the rest.
                        repositoryAdminService.incrementalIndex(repoName, false);
                    } catch (RepositoryStateException e) {
                        // repository not in an indexable state; skip it
                    }
                }
                // The operation's result type is Void, so null is its only possible return.
                return null;
            }
        });
    }
}
