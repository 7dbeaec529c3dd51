// Stand-in for a linked remote Git server and its client.
package host;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.stash.rest.client.api.StashClient;
import com.atlassian.stash.rest.client.api.StashRestException;
import com.atlassian.stash.rest.client.api.entity.Page;
import com.atlassian.stash.rest.client.api.entity.Permission;
import com.atlassian.stash.rest.client.api.entity.Repository;
import com.atlassian.stash.rest.client.applinks.StashCredentialsRequiredException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * An application link with the remote server behind it in memory: its repositories, paged, and
 * the keys added to them or to the linked account. A link with an authorisation URI refuses every
 * call until the user has authorised it.
 */
public class RemoteLink implements ApplicationLink, StashClient {
    private static final int DEFAULT_LIMIT = 25;
    private static final Logger log = Logger.getLogger(RemoteLink.class);
    public String id;
    public String name;
    public List<String> authentication = new ArrayList<>();
    public String authorisationUri;
    public List<Remote> repositories = new ArrayList<>();
    final List<String> userKeys = new ArrayList<>();

    /**
     * A remote repository, and whether the linked account may manage its access keys.
     */
    public static class Remote extends Repository {
        public boolean manageKeys;
        final List<String> keys = new ArrayList<>();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized Page<Repository> getRepositories(final String projectKey, final String query, final int start, final int limit) {
        checkAuthorised();
        final List<Repository> matching = repositories.stream()
                .filter(repository -> projectKey == null || projectKey.equals(repository.getProject().getKey()))
                .filter(repository -> query == null || repository.getName().contains(query))
                .collect(Collectors.toList());
        // A limit of zero or less uses 25; e.g. 30 matches, start 25, limit 0 give end 30, five
        // values, lastPage true and no next start, and a start past the matches gives an empty
        // last page.
        final int pageLimit = limit > 0 ? limit : DEFAULT_LIMIT;
        final int end = Math.min(matching.size(), start + pageLimit);
        final List<Repository> values = start < end ? matching.subList(start, end) : List.of();
        final boolean lastPage = end >= matching.size();
        return new Page<>(values.size(), pageLimit, lastPage, lastPage ? null : end, values);
    }

    @Override
    public synchronized void addRepositoryKey(final String projectKey, final String slug, final String publicKey, final String label, final Permission permission) {
        checkAuthorised();
        final Remote repository = find(projectKey + "/" + slug);
        // An unknown path and a repository without manageKeys both give a 403 whose body carries
        // the message as JSON.
        if (repository == null || !repository.manageKeys) {
            final String message = "The linked account may not add access keys to " + projectKey + "/" + slug;
            throw new StashRestException(message, 403, "{\"errors\":[{\"message\":\"" + message + "\"}]}");
        }
        repository.keys.add(publicKey);
        log.info(name + ": added " + permission + " key '" + label + "' to " + projectKey + "/" + slug);
    }

    @Override
    public synchronized void addUserKey(final String publicKey, final String label) {
        checkAuthorised();
        userKeys.add(publicKey);
        log.info(name + ": added key '" + label + "' to the linked account");
    }

    /**
     * The repository at PROJECTKEY/slug, or null.
     */
    synchronized Remote find(final String path) {
        return repositories.stream()
                .filter(repository -> path.equals(repository.getProject().getKey() + "/" + repository.getSlug()))
                .findFirst().orElse(null);
    }

    private void checkAuthorised() {
        if (authorisationUri != null) {
            throw new StashCredentialsRequiredException(new CredentialsRequiredException(
                    "You must authorise the link to " + name + " first", URI.create(authorisationUri)), this);
        }
    }
}
