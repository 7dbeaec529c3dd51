// Stand-in for the host's repository administration.
package host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fisheye.event.RepositoryStartedEvent;
import com.atlassian.fisheye.event.RepositoryStoppedEvent;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The local Git repositories in memory, in the order they were added; start and stop publish
 * their events; each incremental index asked for is kept in {@link #indexed}, and logged when done.
 */
public class LocalRepositories implements RepositoryAdminService {
    private static final Logger log = Logger.getLogger(LocalRepositories.class);
    private final Map<String, GitRepositoryData> repositories = new LinkedHashMap<>();
    private final Set<String> enabled = new HashSet<>();
    final Set<String> started = new HashSet<>();
    final List<String> indexed = new ArrayList<>();
    private final EventPublisher eventPublisher;

    /**
     * A local repository of the data file.
     */
    public static class Local {
        public String name;
        public String displayName;
        public String cloneUrl;
        public boolean started;
    }

    /**
     * A local marked started is also enabled.
     */
    LocalRepositories(final List<Local> locals, final EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        for (final Local local : locals) {
            repositories.put(local.name, new GitRepositoryData(local.name, local.displayName, local.cloneUrl));
            if (local.started) {
                enabled.add(local.name);
                started.add(local.name);
            }
        }
    }

    @Override
    public synchronized void create(final GitRepositoryData data, final NamePolicy policy) {
        final String wanted = data.getName();
        // The policy argument is ignored: a taken name gets _1, _2 and so on, so with repo and
        // repo_1 present, repo becomes repo_2, and data is renamed in place.
        for (int suffix = 1; repositories.containsKey(data.getName()); suffix++) {
            data.setName(wanted + "_" + suffix);
        }
        repositories.put(data.getName(), data);
    }

    @Override
    public synchronized boolean displayNameExists(final String displayName) {
        return repositories.values().stream().anyMatch(data -> data.getDisplayName().equals(displayName));
    }

    @Override
    public synchronized boolean isEnabled(final String name) {
        return enabled.contains(name);
    }

    @Override
    public synchronized void enable(final String name) {
        enabled.add(name);
    }

    @Override
    public synchronized void start(final String name) throws RepositoryStateException {
        if (!enabled.contains(name)) {
            throw new RepositoryStateException("Repository " + name + " is not enabled");
        }
        started.add(name);
        eventPublisher.publish(new RepositoryStartedEvent());
    }

    /**
     * Stops a started repository; false when there is none of that name.
     */
    synchronized boolean stop(final String name) {
        if (!started.remove(name)) {
            return false;
        }
        eventPublisher.publish(new RepositoryStoppedEvent());
        return true;
    }

    @Override
    public synchronized void incrementalIndex(final String name, final boolean force) throws RepositoryStateException {
        // The name is recorded even when the repository is not started and the call throws; force
        // is ignored.
        indexed.add(name);
        if (!started.contains(name)) {
            throw new RepositoryStateException("Repository " + name + " is not started");
        }
        log.info("incremental index of " + name);
    }

    @Override
    public synchronized List<String> getNames() {
        return new ArrayList<>(repositories.keySet());
    }

    @Override
    public synchronized GitRepositoryData getRepositoryData(final String name) {
        return repositories.get(name);
    }

    @Override
    public synchronized boolean isStarted(final String name) {
        return started.contains(name);
    }
}
