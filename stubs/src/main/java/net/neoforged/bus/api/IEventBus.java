// Stand-in for NeoForge's IEventBus: only the members Fenvilia uses.
package net.neoforged.bus.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * An event bus that dispatches each posted event to the listeners of its type, by priority and
 * then in the order they were added.
 *
 * <p>A listener added without a class has its type found on first dispatch: a lambda or method
 * reference whose parameter type does not fit the event fails its own cast before its body runs,
 * which marks it as not listening to that event class.</p>
 */
public class IEventBus {
    private record Listener(EventPriority priority, Class<?> type, Consumer<Object> handler,
                            Map<Class<?>, Boolean> fits) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    private void add(EventPriority priority, Class<?> type, Consumer<?> handler) {
        // Kept in dispatch order (by priority, then as added), so a post needs no sort.
        int at = listeners.size();
        while (at > 0 && listeners.get(at - 1).priority().compareTo(priority) > 0) at--;
        listeners.add(at, new Listener(priority, type, (Consumer<Object>) handler, new ConcurrentHashMap<>()));
    }

    public <T> void addListener(Consumer<T> listener) {
        add(EventPriority.NORMAL, null, listener);
    }

    public <T> void addListener(EventPriority priority, Consumer<T> listener) {
        add(priority, null, listener);
    }

    public <T> void addListener(Class<T> type, Consumer<T> listener) {
        add(EventPriority.NORMAL, type, listener);
    }

    public <T> void addListener(EventPriority priority, Class<T> type, Consumer<T> listener) {
        add(priority, type, listener);
    }

    /** Sends the event to every listener of its type and returns it. */
    public <T> T post(T event) {
        for (Listener listener : listeners) {
            if (listener.type() != null) {
                if (listener.type().isInstance(event)) listener.handler().accept(event);
                continue;
            }
            // NeoForge settles a listener's event type when it is added; this stub finds it only
            // by trying the listener on the first event of each class.
            Boolean fits = listener.fits().get(event.getClass());
            if (Boolean.FALSE.equals(fits)) continue;
            try {
                listener.handler().accept(event);
                listener.fits().put(event.getClass(), true);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                // The lambda's own cast frame is hidden, so a mismatch surfaces right here. Once
                // that cast is hot, the JVM may throw it without a trace at all.
                String top = trace.length == 0 ? "" : trace[0].getClassName();
                if (fits == null && (trace.length == 0 || top.equals(IEventBus.class.getName())
                        || top.equals(listener.handler().getClass().getName()))) {
                    listener.fits().put(event.getClass(), false);
                } else {
                    throw e;
                }
            }
        }
        return event;
    }
}
