package com.atlassian.fecru.plugins.stash.remote.event;

import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.plugins.stash.util.GitCloneUrlToToRepoNameSupplier;
import com.atlassian.fisheye.event.RepositoryStartedEvent;
import com.atlassian.fisheye.event.RepositoryStoppedEvent;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Lazily loaded mapping of Git clone URLs to the names of started repositories,
 * invalidated whenever a repository is started or stopped.
 */
@Named
@SuppressWarnings("Duplicates")
public class ActiveGitCloneUrlToRepoNameCache implements InitializingBean, DisposableBean {
    private static final Logger log = Logger.getLogger(ActiveGitCloneUrlToRepoNameCache.class);

    private final RepositoryAdminService repositoryAdminService;
    private final ImpersonationService impersonationService;
    private final EventPublisher eventPublisher;

    /**
     * Volatile so the unlocked read in get sees a mapping published by another thread; null means
     * not loaded or invalidated.
     */
    private volatile GitCloneUrlToToRepoNameSupplier gitCloneUrlToToRepoNameSupplier = null;
    private final Object LOCK = new Object();
    /**
     * Counts invalidations, so a load that one overlaps is not kept.
     */
    private final AtomicLong invalidations = new AtomicLong();

    @Inject
    public ActiveGitCloneUrlToRepoNameCache(@ComponentImport final RepositoryAdminService repositoryAdminService,
                                            @ComponentImport final ImpersonationService impersonationService,
                                            @ComponentImport final EventPublisher eventPublisher) {
        this.repositoryAdminService = repositoryAdminService;
        this.impersonationService = impersonationService;
        this.eventPublisher = eventPublisher;
    }

    @PostConstruct
    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    @PreDestroy
    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
        // Clearing after unregistering means no listener call can reinstate a stale mapping from
        // this instance.
        invalidate();
    }

    @Nonnull
    private GitCloneUrlToToRepoNameSupplier load() {
        log.trace("about to load the mapping");
        // Loads as a privileged action so every started repository is visible whatever the calling
        // user.
        return impersonationService.doPrivilegedAction(null, new Operation<GitCloneUrlToToRepoNameSupplier, RuntimeException>() {
            @Override
            public GitCloneUrlToToRepoNameSupplier perform() {
                return GitCloneUrlToToRepoNameSupplier.forStartedRepositories(repositoryAdminService);
            }
        });
    }

    private void invalidate() {
        // Only counts and clears the field; the next get call rebuilds the mapping, so invalidation stays
        // cheap on event threads.
        invalidations.incrementAndGet();
        this.gitCloneUrlToToRepoNameSupplier = null;
        log.trace("map invalidated");
    }

    /**
     * Can be safely (concurrently) called from multiple places.
     *
     * <p>
     * Always returns non-null value.
     */
    @Nonnull
    public GitCloneUrlToToRepoNameSupplier get() {
        // non locking reads
        GitCloneUrlToToRepoNameSupplier ret = gitCloneUrlToToRepoNameSupplier;
        // The fast path takes no lock once a mapping is loaded.
        if (null != ret) {
            return ret;
        }
        // locking reads + writes
        synchronized (LOCK) {
            // check for another thread that came in before us
            ret = gitCloneUrlToToRepoNameSupplier;
            // A second check under the lock stops two threads that both saw null from loading
            // twice.
            if (null != ret) {
                return ret;
            }

            // reload
            final long invalidationsBeforeLoad = invalidations.get();
            ret = load();
            gitCloneUrlToToRepoNameSupplier = ret;
            // An invalidate arriving during load may predate this store, so the mapping is dropped
            // again and the next get call rebuilds it.
            if (invalidations.get() != invalidationsBeforeLoad) {
                gitCloneUrlToToRepoNameSupplier = null;
            }
            return ret;
        }
    }

    /**
     * Any repository start or stop changes the set of names, so the whole mapping is dropped
     * rather than patched.
     */
    @EventListener
    public void repositoryStartedListener(RepositoryStartedEvent repositoryStartedEvent) {
        invalidate();
    }

    @EventListener
    public void repositoryStoppedListener(RepositoryStoppedEvent repositoryStoppedEvent) {
        invalidate();
    }
}
