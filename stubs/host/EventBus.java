// Stand-in for the host's event publisher.
package host;

import com.atlassian.analytics.api.annotations.EventName;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Keeps registered listeners and calls each of their EventListener methods whose parameter takes
 * the published event; logs the name and user role of an analytics event.
 */
public class EventBus implements EventPublisher {
    private static final Logger log = Logger.getLogger(EventBus.class);
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(final Object event) {
        try {
            final EventName eventName = event.getClass().getAnnotation(EventName.class);
            if (eventName != null) {
                // An event class marked with EventName must have a public getUserRole method, or
                // publish fails with IllegalStateException; Atlassian's publisher does no such
                // logging.
                log.info("analytics event " + eventName.value() + ", user role " + event.getClass().getMethod("getUserRole").invoke(event));
            }
            for (final Object listener : listeners) {
                for (final Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes()[0].isInstance(event)) {
                        method.invoke(listener, event);
                    }
                }
            }
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Event " + event + " failed", e);
        }
    }

    @Override
    public void register(final Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(final Object listener) {
        listeners.remove(listener);
    }
}
