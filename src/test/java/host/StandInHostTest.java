package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.event.api.EventListener;
import com.atlassian.fecru.plugins.stash.remote.event.ActiveGitCloneUrlToRepoNameCache;
import com.atlassian.fecru.plugins.stash.util.NewStashUrlToOldStashUrl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's jobs through the stand-in host's start, over HTTP and standard-input lines.
 */
class StandInHostTest {
    private static final String DATA = "src/test/resources/host-data.json";
    /**
     * Clone URL used by every add request and by the mapping lookups, so added repositories match
     * the existing mirrors.
     */
    private static final String SSH = "ssh://git@remote:7999/proj/repo.git";
    private StandInHost host;
    /**
     * Simple class names in arrival order. JUnit Jupiter creates a new test instance per method,
     * so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; call reads the real one back from the server
        // address.
        host = StandInHost.start(DATA, 0);
        host.events.register(this);
    }

    @AfterEach
    void stop() throws Exception {
        host.close();
    }

    @EventListener
    public void record(final Object event) {
        events.add(event.getClass().getSimpleName());
    }

    /**
     * A null body sends no body; the JSON content type is set even on GET.
     */
    private HttpResponse<String> call(final String method, final String path, final String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + host.server.getAddress().getPort() + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The JSON is built by concatenation, so slug and name must hold no quotes or backslashes.
     * Each add targets link l1, project PROJ and the SSH URL.
     */
    private HttpResponse<String> add(final String slug, final String name) throws Exception {
        return call("PUT", "/l1/repo", "{\"projectKey\":\"PROJ\",\"slug\":\"" + slug + "\",\"cloneUrl\":\"" + SSH + "\",\"fecruRepoName\":\"" + name + "\"}");
    }

    private static JsonNode json(final HttpResponse<String> response) throws Exception {
        return new ObjectMapper().readTree(response.body());
    }

    @Test
    void listsRemoteRepositoriesWithTheirLocalMirrorsAndHidesPersonalForks() throws Exception {
        final HttpResponse<String> response = call("GET", "/l1/repos?start=0&limit=10", null);

        assertEquals(200, response.statusCode());
        final JsonNode page = json(response);
        // size keeps the remote count of 3 while values holds 2 entries, so one remote repository
        // is left out of values without changing size.
        assertEquals(3, page.get("size").getIntValue());
        assertTrue(page.get("isLastPage").getBooleanValue());
        assertEquals(2, page.get("values").size());
        assertEquals("[\"mirror\",\"idle\",\"oldhttp\"]", page.get("values").get(0).get("fecruRepoNames").toString());
        assertEquals("[\"Mirror\",\"Idle\",\"Old HTTP\"]", page.get("values").get(0).get("fecruRepoDisplayNames").toString());
        assertEquals("fork", page.get("values").get(1).get("slug").getTextValue());
    }

    @Test
    void addsTrimmedRepositoryWithReadKeyAndStartsIt() throws Exception {
        // Leading and trailing spaces are trimmed, giving "fresh" as both name and display name;
        // the key label checked below ends with " fresh".
        final HttpResponse<String> response = add("repo", "  fresh ");

        assertEquals(200, response.statusCode());
        assertEquals("{\"name\":\"fresh\",\"displayName\":\"fresh\"}", response.body());
        assertTrue(host.remote.getApplicationLink("l1").find("PROJ/repo").keys.get(0).endsWith(" fresh"));
        assertTrue(host.local.isStarted("fresh"));
        assertEquals(List.of("RepositoryStartedEvent", "BitbucketRepositoryAddCompletedEvent"), events);
    }

    @Test
    void renamesOnNameClashAndFallsBackToAccountKey() throws Exception {
        final HttpResponse<String> response = add("fork", "mirror");

        // "mirror" is taken, so the name becomes mirror_1 while the display name keeps "mirror".
        assertEquals("{\"name\":\"mirror_1\",\"displayName\":\"mirror\"}", response.body());
        // One key on the link's userKeys list shows the user-account fallback named in the test.
        assertEquals(1, host.remote.getApplicationLink("l1").userKeys.size());
        assertEquals(List.of("BitbucketRepositoryAddAutoRenameEvent", "RepositoryStartedEvent", "BitbucketRepositoryAddCompletedEvent"), events);
    }

    @Test
    void mapsErrorsToStatuses() throws Exception {
        // An unknown link id gives 404; the next cases give 400 with a detail code, then 401 with
        // an authorisation URI.
        assertEquals(404, call("GET", "/nope/repos", null).statusCode());
        final HttpResponse<String> noAuthentication = call("GET", "/none/repos", null);
        assertEquals(400, noAuthentication.statusCode());
        assertEquals("stash.noauthconfigured", json(noAuthentication).get("details").getTextValue());
        final HttpResponse<String> tooOld = call("GET", "/old/repos", null);
        assertEquals(400, tooOld.statusCode());
        assertEquals("stash.too.old", json(tooOld).get("details").getTextValue());
        final HttpResponse<String> authorise = call("GET", "/authorise/repos", null);
        assertEquals(401, authorise.statusCode());
        assertEquals("http://remote/authorize", json(authorise).get("authorisationUri").getTextValue());
        assertTrue(json(authorise).get("canAuthorise").getBooleanValue());

        // Length boundary: 101 characters gives 409 with the name echoed back, while exactly 100
        // is accepted.
        final HttpResponse<String> tooLong = add("repo", "a".repeat(101));
        assertEquals(409, tooLong.statusCode());
        assertEquals("a".repeat(101), json(tooLong).get("repositoryName").getTextValue());
        assertEquals(200, add("repo", "a".repeat(100)).statusCode());
        // "Mirror" equals an existing display name, and "bad name" holds a space; both give 409.
        assertEquals(409, add("repo", "Mirror").statusCode());
        assertEquals(409, add("repo", "bad name").statusCode());

        // Turning off the permission after the adds makes even a listing return 403.
        host.user.canAddRepository = false;
        assertEquals(403, call("GET", "/l1/repos", null).statusCode());
    }

    @Test
    void pushIndexesEachMatchingStartedRepositoryOnceAndSkipsOneThatRefuses() throws Exception {
        host.handle("push l1 PROJ/repo");
        // idle is absent from the indexed list, while mirror and oldhttp are each indexed once, in
        // listing order.
        assertEquals(List.of("mirror", "oldhttp"), host.local.indexed);

        // Editing the started set directly, unlike the stop command used below, leaves mirror in
        // the second push's indexed list.
        host.local.started.remove("mirror");
        host.handle("push l1 PROJ/repo");
        assertEquals(List.of("mirror", "oldhttp", "mirror", "oldhttp"), host.local.indexed);
    }

    @Test
    void pushFollowsAddedAndStoppedRepositories() throws Exception {
        host.handle("push l1 PROJ/repo");
        add("repo", "fresh");
        host.handle("push l1 PROJ/repo");
        host.handle("stop fresh");
        host.handle("push l1 PROJ/repo");

        // Three pushes give three runs: mirror and oldhttp, then fresh added between them in
        // listing order, then fresh gone after the stop.
        assertEquals(List.of("mirror", "oldhttp", "mirror", "fresh", "oldhttp", "mirror", "oldhttp"), host.local.indexed);
    }

    @Test
    void stopDuringMappingLoadIsNotCachedOver() throws Exception {
        // This override records the started state and then stops mirror during that same read, so
        // a stop lands while the cache is loading its mapping.
        final LocalRepositories local = new LocalRepositories(host.repositories, host.events) {
            @Override
            public synchronized boolean isStarted(final String name) {
                final boolean startedWhenRead = super.isStarted(name);
                if (name.equals("mirror")) {
                    stop(name);
                }
                return startedWhenRead;
            }
        };
        final ActiveGitCloneUrlToRepoNameCache cache = new ActiveGitCloneUrlToRepoNameCache(local, host.user, host.events);
        cache.afterPropertiesSet();

        // The first load reflects mirror as started when read. The second returns empty, so the
        // stop replaced the cached snapshot rather than being overwritten by it.
        assertEquals(List.of("mirror"), cache.get().cloneUrlToRepoNames().apply(SSH));
        assertEquals(List.of(), cache.get().cloneUrlToRepoNames().apply(SSH));
    }

    @Test
    void disablePropertyLeavesRemoteEventsUnheard() throws Exception {
        // Set before the host starts, and cleared in finally so later tests get a host that
        // listens again.
        System.setProperty("com.atlassian.fecru.plugins.stash.remote.event.disable", "true");
        try (StandInHost disabled = StandInHost.start(DATA, 0)) {
            disabled.handle("push l1 PROJ/repo");
            assertEquals(List.of(), disabled.local.indexed);
        } finally {
            System.clearProperty("com.atlassian.fecru.plugins.stash.remote.event.disable");
        }
    }

    @Test
    void oldUrlFormLeavesOtherUrlsAlone() {
        // An SSH-style URL without "/scm/" is returned unchanged, and null stays null.
        assertEquals("git@remote:proj/repo.git", new NewStashUrlToOldStashUrl().apply("git@remote:proj/repo.git"));
        assertNull(new NewStashUrlToOldStashUrl().apply(null));
    }
}
