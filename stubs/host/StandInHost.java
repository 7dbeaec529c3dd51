// Stand-in for the host program that loads the plug-in: its start.
package host;

import com.atlassian.event.remote.RemoteEventListenerRegistrar;
import com.atlassian.fecru.plugins.stash.rest.RestStashRepoListService;
import com.atlassian.fecru.plugins.stash.rest.StashExceptionMapper;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the host's part: reads the data file (the signed-in user, the application links with their
 * remote repositories, the local repositories), starts an OSGi framework that publishes the
 * remote-event registrar, builds a Spring context of the stand-ins and the plug-in's components,
 * serves the REST resource at http://localhost:PORT/, and takes "push LINKID PROJECTKEY/slug" and
 * "stop NAME" lines on standard input. Arguments: the data file; system property host.port.
 */
public class StandInHost implements AutoCloseable {
    private static final Logger log = Logger.getLogger(StandInHost.class);
    public SignedInUser user;
    public List<RemoteLink> links;
    public List<LocalRepositories.Local> repositories;
    final EventBus events = new EventBus();
    LocalRepositories local;
    RemoteServer remote;
    private Felix felix;
    private AnnotationConfigApplicationContext context;
    HttpServer server;

    public static void main(final String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        try (StandInHost host = start(args.length > 0 ? args[0] : "stubs/host/sample-data.json", Integer.getInteger("host.port", 8080))) {
            log.info("Serving at http://localhost:" + host.server.getAddress().getPort() + "/; lines: push LINKID PROJECTKEY/slug, stop NAME");
            final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                host.handle(line);
            }
        }
    }

    static StandInHost start(final String dataFile, final int port) throws Exception {
        // Jackson fills the public user, links and repositories fields from the data file; the
        // others are set below.
        final StandInHost host = new ObjectMapper().readValue(new File(dataFile), StandInHost.class);
        host.local = new LocalRepositories(host.repositories, host.events);
        host.remote = new RemoteServer(host.links);
        // Felix storage goes in a new temporary folder under target, which must already exist
        // relative to the working directory.
        host.felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory(Path.of("target"), "felix").toString()));
        host.felix.start();
        final BundleContext bundleContext = host.felix.getBundleContext();
        bundleContext.registerService(RemoteEventListenerRegistrar.class, host.remote, null);

        host.context = new AnnotationConfigApplicationContext();
        final ConfigurableListableBeanFactory beans = host.context.getBeanFactory();
        beans.registerSingleton("bundleContext", bundleContext);
        // The registrar bean is the object fetched back from the OSGi registry, the same
        // host.remote registered above.
        beans.registerSingleton("remoteServer", bundleContext.getService(bundleContext.getServiceReference(RemoteEventListenerRegistrar.class)));
        beans.registerSingleton("user", host.user);
        beans.registerSingleton("events", host.events);
        beans.registerSingleton("repositoryAdminService", host.local);
        beans.registerSingleton("sshKeyService", new JschKeyService());
        host.context.scan("com.atlassian.fecru.plugins.stash");
        host.context.refresh();

        final ResourceConfig config = new DefaultResourceConfig();
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        // createBean wires the resource and exception mapper from the context's beans.
        config.getSingletons().add(beans.createBean(RestStashRepoListService.class));
        config.getSingletons().add(beans.createBean(StashExceptionMapper.class));
        config.getSingletons().add(new JacksonJsonProvider());
        host.server = HttpServerFactory.create("http://localhost:" + port + "/", config);
        host.server.start();
        return host;
    }

    /**
     * Carries out one line of standard input and logs what it did.
     */
    void handle(final String line) {
        final String[] words = line.trim().split("\\s+");
        if (words.length == 3 && words[0].equals("push")) {
            log.info(remote.push(words[1], words[2]) ? "Pushed to " + words[2] + " on link " + words[1] : "No repository " + words[2] + " on link " + words[1]);
        } else if (words.length == 2 && words[0].equals("stop")) {
            log.info(local.stop(words[1]) ? "Stopped " + words[1] : "No started repository " + words[1]);
        } else if (!line.isBlank()) {
            log.info("Unknown line: " + line + "; use push LINKID PROJECTKEY/slug or stop NAME");
        }
    }

    @Override
    public void close() throws Exception {
        server.stop(0);
        context.close();
        felix.stop();
        felix.waitForStop(0);
    }
}
