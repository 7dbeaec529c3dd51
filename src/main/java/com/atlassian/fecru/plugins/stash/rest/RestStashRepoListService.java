/*
 * Exposes two JSON REST endpoints scoped to an application link: one lists remote repositories a
 * page at a time, and the other imports one of them as a local Git repository. Both first check
 * that the current user may add repositories. Both then resolve a StashClient from the link id,
 * which fails for unknown links and for links with no trusted-apps, OAuth or basic authentication
 * configured. Listing drops personal forks and tags each remote repository with the local
 * repository names and display names found by its clone URLs. Adding validates the name, generates
 * an SSH key pair, registers its public key remotely, then creates, enables and starts the local
 * repository and publishes analytics events.
 */
package com.atlassian.fecru.plugins.stash.rest;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.auth.types.BasicAuthenticationProvider;
import com.atlassian.applinks.api.auth.types.OAuthAuthenticationProvider;
import com.atlassian.applinks.api.auth.types.TrustedAppsAuthenticationProvider;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.plugins.stash.analytics.BitbucketRepositoryAddAutoRenameEvent;
import com.atlassian.fecru.plugins.stash.analytics.BitbucketRepositoryAddCompletedEvent;
import com.atlassian.fecru.plugins.stash.rest.data.CreateRepositoryRequest;
import com.atlassian.fecru.plugins.stash.rest.data.CreateRepositoryResponse;
import com.atlassian.fecru.plugins.stash.rest.data.PageResponse;
import com.atlassian.fecru.plugins.stash.rest.data.RepositoryResponse;
import com.atlassian.fecru.plugins.stash.rest.errors.ForbiddenException;
import com.atlassian.fecru.plugins.stash.rest.errors.RepositoryNameConflictException;
import com.atlassian.fecru.plugins.stash.rest.errors.RepositoryNameException;
import com.atlassian.fecru.plugins.stash.rest.errors.RepositoryNameLengthException;
import com.atlassian.fecru.plugins.stash.rest.errors.StashTooOldException;
import com.atlassian.fecru.plugins.stash.util.GitCloneUrlToToRepoNameSupplier;
import com.atlassian.fecru.plugins.stash.util.NewStashUrlToOldStashUrl;
import com.atlassian.fisheye.spi.admin.data.AuthenticationData;
import com.atlassian.fisheye.spi.admin.data.AuthenticationStyle;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.KeyPair;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.SshKeyService;
import com.atlassian.fisheye.user.permissions.CurrentUserPermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.stash.rest.client.api.StashClient;
import com.atlassian.stash.rest.client.api.StashError;
import com.atlassian.stash.rest.client.api.StashException;
import com.atlassian.stash.rest.client.api.StashRestException;
import com.atlassian.stash.rest.client.api.entity.Page;
import com.atlassian.stash.rest.client.api.entity.Permission;
import com.atlassian.stash.rest.client.api.entity.Repository;
import com.atlassian.stash.rest.client.applinks.ApplinkStashClientFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.sun.jersey.api.NotFoundException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Scanned
public class RestStashRepoListService {
    // Caps how many local names one clone URL lookup may return. findRepositories runs three
    // lookups per list and each is capped on its own, so one names list can hold up to 93 entries.
    private static final int FECRU_REPOSITORIES_MAX_SIZE = 31;
    private final Logger logger = LoggerFactory.getLogger(RestStashRepoListService.class);

    private final RepositoryAdminService repositoryAdminService;
    private final SshKeyService sshKeyService;
    private final ApplinkStashClientFactory stashClientFactory;
    private final AuthenticationConfigurationManager authenticationConfigurationManager;
    private final UserManager userManager;
    private final CurrentUserPermissionManager currentUserPermissionManager;
    private final NewStashUrlToOldStashUrl newStashUrlToOldStashUrl;
    private final EventPublisher eventPublisher;

    public RestStashRepoListService(@ComponentImport RepositoryAdminService repositoryAdminService, @ComponentImport SshKeyService sshKeyService, ApplinkStashClientFactory stashClientFactory, @ComponentImport AuthenticationConfigurationManager authenticationConfigurationManager, @ComponentImport UserManager userManager, @ComponentImport CurrentUserPermissionManager currentUserPermissionManager, NewStashUrlToOldStashUrl newStashUrlToOldStashUrl, @ComponentImport EventPublisher eventPublisher) {
        this.repositoryAdminService = repositoryAdminService;
        this.sshKeyService = sshKeyService;
        this.stashClientFactory = stashClientFactory;
        this.authenticationConfigurationManager = authenticationConfigurationManager;
        this.userManager = userManager;
        this.currentUserPermissionManager = currentUserPermissionManager;
        this.newStashUrlToOldStashUrl = newStashUrlToOldStashUrl;
        this.eventPublisher = eventPublisher;
    }

    // Raised when the link exists but none of the three accepted authentication providers is
    // configured for it. As a StashException it is turned into an HTTP error response by
    // StashExceptionMapper once it leaves a resource method.
    private static class NoAuthenticationConfiguredException extends StashException {
        @SuppressWarnings({"SameParameterValue", "NullableList"})
        NoAuthenticationConfiguredException(final List<StashError> errors) {
            super(errors);
        }
    }

    // The link is resolved first, so an unknown id fails with Jersey's NotFoundException (HTTP
    // 404) before any authentication check runs. A client is built only when both checks pass.
    @Nonnull
    private StashClient getStashClient(final String applinkId) throws NotFoundException {
        final ApplicationLink applink = stashClientFactory.getApplicationLink(applinkId);
        if (applink == null) {
            throw new NotFoundException("Application link " + applinkId + " was not found");
        }

        // Authentication is looked up by ApplicationId rather than by the link object. Any one of
        // trusted apps, OAuth or basic authentication is enough to go on.
        final ApplicationId appId = new ApplicationId(applinkId);
        if (!authenticationConfigurationManager.isConfigured(appId, TrustedAppsAuthenticationProvider.class) &&
                !authenticationConfigurationManager.isConfigured(appId, OAuthAuthenticationProvider.class) &&
                !authenticationConfigurationManager.isConfigured(appId, BasicAuthenticationProvider.class)
        ) {
            throw new NoAuthenticationConfiguredException(ImmutableList.of(new StashError(
                    "No authentication configured for application link: " + applink.getName(),
                    "",
                    "stash.noauthconfigured"
            )));
        }
        return stashClientFactory.getStashClient(applink);
    }

    @GET
    @Path("{appLinkId}/repos")
    // suppressing warning about explain CurrentUserPermissionManager.canAddRepository exceptions
    @SuppressWarnings({"squid:S1130"})
    public PageResponse<RepositoryResponse> getStashRepoList(@PathParam("appLinkId") final String appLinkId,
                                                             @QueryParam("start") final int start,
                                                             @QueryParam("limit") final int limit) throws ForbiddenException {
        ensureCanAddRepo();

        final StashClient stashClient = getStashClient(appLinkId);
        final Page<Repository> stashReposPage = stashClient.getRepositories(null, null, start, limit);

        // if we don't have an ssh url for just one repository, we're confident that it won't be available
        // for any other repository and that the version of stash is too old so let users know what more recent version
        // they need
        if (stashReposPage.getValues().size() > 0) {
            // Only the first repository is inspected. An empty page skips the check, so an empty
            // listing never raises StashTooOldException.
            final Repository firstRepository = stashReposPage.getValues().get(0);

            if (firstRepository.getSshCloneUrl() == null) {
                throw new StashTooOldException(ImmutableList.of(new StashError(
                        "Did not receive SSH clone URL information from Bitbucket Server instance.  " +
                                "This could be because SSH is disabled or because the Bitbucket Server version is too old." +
                                "  Atlassian Bitbucket Server 2.11.4 or later is required.",
                        "",
                        "stash.too.old"
                )));
            }
        }

        // Built once per request from the repository admin service. It supplies the two lookups
        // used below: clone URL to local repository names, and clone URL to local display names.
        final GitCloneUrlToToRepoNameSupplier urlToNameConverter = GitCloneUrlToToRepoNameSupplier.forAllRepositories(repositoryAdminService);
        // Keeps the first FECRU_REPOSITORIES_MAX_SIZE entries in the collection's stream order.
        // For example, 40 matches become the first 31 and 5 matches stay 5.
        final Function<Collection<String>, Collection<String>> limitRepositoriesFunction = new Function<Collection<String>, Collection<String>>() {
            @Nullable
            @Override
            public Collection<String> apply(@Nullable final Collection<String> repos) {
                return repos.stream().limit(FECRU_REPOSITORIES_MAX_SIZE).collect(Collectors.toList());
            }
        };

        // compose runs the URL lookup first and the limit second. The cap therefore applies to
        // each URL's result separately, not to the list combined in findRepositories.
        final StashRepositoryToRepositoryResponse repoConverter = new StashRepositoryToRepositoryResponse(
                limitRepositoriesFunction.compose(urlToNameConverter.cloneUrlToRepoNames()),
                limitRepositoriesFunction.compose(urlToNameConverter.cloneUrlToRepoDisplayNames()),
                newStashUrlToOldStashUrl);

        // Filtering happens after the server has paged, inside the page conversion. A returned
        // page can therefore hold fewer values than the remote page did, while its size, limit,
        // isLastPage and nextPageStart still describe the unfiltered remote page.
        final PrivateForkStashRepositoryFilter forkFilter = new PrivateForkStashRepositoryFilter();
        final StashPageToPageResponse<Repository, RepositoryResponse> pageConverter = new StashPageToPageResponse<>(forkFilter, repoConverter);

        return pageConverter.apply(stashReposPage);
    }

    @PUT
    @Path("{appLinkId}/repo")
    public CreateRepositoryResponse addStashRepo(final CreateRepositoryRequest repo, @PathParam("appLinkId") final String appLinkId) throws Exception {
        ensureCanAddRepo();

        // The trimmed name is used for every check and as both the internal name and the display
        // name.
        final String repoName = repo.fecruRepoName.trim();

        // After trimming, a name of up to 100 characters passes and 101 is rejected.
        if (repoName.length() > 100) {
            throw new RepositoryNameLengthException("Please enter a name less than 100 characters", repoName);
        }

        // The conflict check covers existing display names only. A clash on the internal name is
        // handled by the AUTO_RENAME policy at create time.
        if (repositoryAdminService.displayNameExists(repoName)) {
            throw new RepositoryNameConflictException("Repository with given name already exists", repoName);
        }

        final GitRepositoryData gitRepo;
        // Any exception from building the repository data is reported as a
        // RepositoryNameException, whatever its cause. StashExceptionMapper turns that into 409
        // Conflict.
        try {
            gitRepo = new GitRepositoryData(repoName, repoName, repo.cloneUrl);
        } catch (final Exception e) {
            throw new RepositoryNameException("The name is restricted to alphanumeric characters, '-', '_' and '.'", repoName);
        }

        // With no remote user the description records "<unknown>". The timestamp uses the JVM's
        // default locale and time zone, because SimpleDateFormat is built from a pattern alone.
        final UserProfile userProfile = userManager.getRemoteUser();
        gitRepo.setDescription(String.format("Added by %s on %s",
                userProfile != null ? userProfile.getUsername() : "<unknown>",
                new SimpleDateFormat("EEE dd MMM yyy, hh:mm a").format(new Date())));

        final StashClient stashClient = getStashClient(appLinkId);

        // The log shows the untrimmed name from the request, which can differ from repoName by
        // surrounding whitespace.
        logger.info("Adding repository from Bitbucket Server to Fisheye/Crucible with name '" + repo.fecruRepoName + "'  Clone URL: '" + repo.cloneUrl + "'");

        // A fresh key pair is generated for each import and labelled with the repository name. The
        // private half goes into the local repository's authentication data, and the public half
        // is registered remotely below.
        final KeyPair newKeyPair = sshKeyService.generateKeyPair(repoName);

        final AuthenticationData authData = new AuthenticationData();
        authData.setAuthenticationStyle(AuthenticationStyle.SSH_KEY_WITHOUT_PASSPHRASE);
        authData.setPublicKey(newKeyPair.getPublicKey());
        authData.setPrivateKey(newKeyPair.getPrivateKey());

        // first try adding it as a repository access key. if we don't have access see if we can add it as a user key
        try {
            // Any StashRestException from adding a read-only repository key triggers the user-key
            // fallback. If addUserKey also throws, its exception leaves the method before the
            // local repository is created.
            stashClient.addRepositoryKey(repo.projectKey, repo.slug, newKeyPair.getPublicKey(), repoName, Permission.REPO_READ);
        } catch (final StashRestException e) {
            stashClient.addUserKey(newKeyPair.getPublicKey(), repoName);
        }

        gitRepo.setAuthentication(authData);

        // Every later step reads gitRepo.getName() rather than repoName, so each follows whatever
        // name create leaves on the object under AUTO_RENAME.
        repositoryAdminService.create(gitRepo, RepositoryAdminService.NamePolicy.AUTO_RENAME);

        // The rename event fires only when the stored name differs from the trimmed requested
        // name. An unchanged name publishes just the completion event below.
        if (!gitRepo.getName().equals(repoName)) {
            eventPublisher.publish(new BitbucketRepositoryAddAutoRenameEvent(currentUserPermissionManager.getUserRole().toString()));
        }

        // Enabling is skipped when the repository is already enabled, but start is always called
        // afterwards.
        if (!repositoryAdminService.isEnabled(gitRepo.getName())) {
            repositoryAdminService.enable(gitRepo.getName());
        }

        repositoryAdminService.start(gitRepo.getName());

        eventPublisher.publish(new BitbucketRepositoryAddCompletedEvent(currentUserPermissionManager.getUserRole().toString()));
        // The response carries the final name and display name, so the caller sees any automatic
        // rename.
        return new CreateRepositoryResponse(gitRepo.getName(), gitRepo.getDisplayName());
    }

    // Shared guard for both endpoints. ForbiddenException is a StashException, and
    // StashExceptionMapper answers it with 403.
    private void ensureCanAddRepo() throws ForbiddenException {
        if (!currentUserPermissionManager.canAddRepository()) {
            throw new ForbiddenException();
        }
    }

    // Copies size, limit, isLastPage and nextPageStart unchanged. Values are filtered first and
    // then converted, keeping their original order.
    private static class StashPageToPageResponse<F, T> implements Function<Page<F>, PageResponse<T>> {
        private final Function<F, T> valueConverter;
        private final Predicate<F> valueFilter;

        private StashPageToPageResponse(final Predicate<F> valueFilter, final Function<F, T> valueConverter) {
            this.valueConverter = valueConverter;
            this.valueFilter = valueFilter;
        }

        public PageResponse<T> apply(final Page<F> stashPage) {
            return new PageResponse<>(
                    stashPage.getSize(),
                    stashPage.getLimit(),
                    stashPage.isLastPage(),
                    stashPage.getNextPageStart(),
                    stashPage.getValues().stream()
                            .filter(valueFilter)
                            .map(valueConverter)
                            .collect(Collectors.toList())
            );
        }
    }

    // Drops null entries, and drops a repository only when it has an origin (a fork) and sits in a
    // personal project. A personal fork is dropped; a personal non-fork and a fork in a regular
    // project are both kept.
    private static class PrivateForkStashRepositoryFilter implements Predicate<Repository> {
        @Override
        public boolean test(final @Nullable Repository input) {
            if (input == null) {
                return false;
            }

            final boolean isFork = input.getOrigin() != null;
            final boolean isPersonal = input.getProject().isPersonal();

            return !isPersonal || !isFork;
        }
    }

    // Maps one remote repository to a response entry. It pairs the project key and name, slug,
    // name, SSH clone URL and self URLs with the local names and display names found from its
    // clone URLs.
    private static class StashRepositoryToRepositoryResponse implements Function<Repository, RepositoryResponse> {
        private final Function<String, Collection<String>> cloneUrlToRepositoryNames;
        private final Function<String, Collection<String>> cloneUrlToRepositoryDisplayNames;
        private final Function<String, String> newStashUrlToOldStashUrl;


        private StashRepositoryToRepositoryResponse(final Function<String, Collection<String>> cloneUrlToRepositoryNames,
                                                    final Function<String, Collection<String>> cloneUrlToRepositoryDisplayNames,
                                                    final NewStashUrlToOldStashUrl newStashUrlToOldStashUrl) {
            this.cloneUrlToRepositoryNames = cloneUrlToRepositoryNames;
            this.cloneUrlToRepositoryDisplayNames = cloneUrlToRepositoryDisplayNames;
            this.newStashUrlToOldStashUrl = newStashUrlToOldStashUrl;
        }

        public RepositoryResponse apply(final Repository stashRepo) {
            return new RepositoryResponse(
                    stashRepo.getProject().getKey(),
                    stashRepo.getProject().getName(),
                    stashRepo.getSlug(),
                    stashRepo.getName(),
                    findFecruReposName(stashRepo),
                    findFecruReposDisplayName(stashRepo),
                    stashRepo.getSshCloneUrl(),
                    stashRepo.getSelfUrl(),
                    stashRepo.getProject().getSelfUrl()
            );
        }

        private List<String> findFecruReposName(final Repository stashRepo) {
            return findRepositories(stashRepo, cloneUrlToRepositoryNames);
        }

        private List<String> findFecruReposDisplayName(final Repository stashRepo) {
            return findRepositories(stashRepo, cloneUrlToRepositoryDisplayNames);
        }

        /**
         * Concatenates the results of three lookups: the SSH clone URL, the HTTP clone URL, and
         * the HTTP URL converted to the old style. Duplicates are kept, so a local repository
         * matched by two of these URLs appears twice.
         */
        private List<String> findRepositories(final Repository stashRepo, final Function<String, Collection<String>> transformFunction) {
            final List<String> foundRepos = Lists.newArrayList();

            foundRepos.addAll(transformFunction.apply(stashRepo.getSshCloneUrl()));
            foundRepos.addAll(transformFunction.apply(stashRepo.getHttpCloneUrl()));
            // also look up the HTTP clone URL converted to the old style URL
            foundRepos.addAll(transformFunction.apply(newStashUrlToOldStashUrl.apply(stashRepo.getHttpCloneUrl())));

            return foundRepos;
        }
    }
}
