// Stand-in for the host's application links and the remote servers' event delivery.
package host;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.event.remote.RemoteEventListenerRegistrar;
import com.atlassian.stash.plugin.remote.event.StashRepositoryRefsChangedEvent;
import com.atlassian.stash.plugin.remote.event.StashRepositoryRefsChangedEvent.CloneLink;
import com.atlassian.stash.rest.client.api.StashClient;
import com.atlassian.stash.rest.client.applinks.ApplinkStashClientFactory;

import java.util.List;

/**
 * The application links of the data file: finds them, tells their configured authentication,
 * and delivers a ref change on a linked server to the registered remote-event listeners.
 */
public class RemoteServer implements ApplinkStashClientFactory, AuthenticationConfigurationManager, RemoteEventListenerRegistrar {
    private final List<RemoteLink> links;
    private final EventBus listeners = new EventBus();

    RemoteServer(final List<RemoteLink> links) {
        this.links = links;
    }

    @Override
    public RemoteLink getApplicationLink(final String id) {
        return links.stream().filter(link -> link.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public StashClient getStashClient(final ApplicationLink link) {
        return (RemoteLink) link;
    }

    @Override
    public boolean isConfigured(final ApplicationId id, final Class<?> provider) {
        final RemoteLink link = getApplicationLink(id.get());
        // Matches the provider's simple name minus AuthenticationProvider, so
        // OAuthAuthenticationProvider needs "OAuth" listed; applinks reads the link's stored
        // configuration instead.
        return link != null && link.authentication.contains(provider.getSimpleName().replace("AuthenticationProvider", ""));
    }

    @Override
    public void register(final Object listener) {
        listeners.register(listener);
    }

    @Override
    public void unregister(final Object listener) {
        listeners.unregister(listener);
    }

    /**
     * Publishes a ref change of the repository at PROJECTKEY/slug on the link; false when either
     * is unknown.
     */
    boolean push(final String linkId, final String path) {
        final RemoteLink link = getApplicationLink(linkId);
        final RemoteLink.Remote repository = link == null ? null : link.find(path);
        if (repository == null) {
            return false;
        }
        listeners.publish(new StashRepositoryRefsChangedEvent(List.of(
                new CloneLink(repository.getSshCloneUrl(), "ssh"), new CloneLink(repository.getHttpCloneUrl(), "http"))));
        return true;
    }
}
