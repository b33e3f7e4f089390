/*
 * Keeps weakly held change listeners for each pair of holder object and type, and runs them when
 * changed is called for that pair.
 */
package net.fenvilia.power;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Weak listeners queried after a concrete attachment value actually changes.
 */
public final class AttachmentChanges {
    private static final Map<Object, Map<Object, List<WeakReference<Runnable>>>> HOLDERS = new WeakHashMap<>();

    private AttachmentChanges() {
    }

    /**
     * Listeners are held only weakly, so the caller must keep its own reference to listener or it
     * may stop firing. The returned Runnable unsubscribes, does its removal only once, and prunes
     * the emptied list and map.
     */
    public static Runnable subscribe(Object holder, Object type, Runnable listener) {
        Map<Object, List<WeakReference<Runnable>>> types = HOLDERS.computeIfAbsent(holder, ignored -> new HashMap<>());
        List<WeakReference<Runnable>> listeners = types.computeIfAbsent(type, ignored -> new ArrayList<>());
        WeakReference<Runnable> reference = new WeakReference<>(listener);
        listeners.removeIf(ref -> ref.get() == null);
        listeners.add(reference);
        WeakReference<Object> holderReference = new WeakReference<>(holder);
        return new Runnable() {
            private boolean closed;

            @Override
            public void run() {
                if (this.closed) return;
                this.closed = true;
                listeners.remove(reference);
                if (listeners.isEmpty()) types.remove(type, listeners);
                // Reads the holder through a weak reference so the unsubscribe handle does not
                // keep the holder alive.
                if (types.isEmpty()) HOLDERS.remove(holderReference.get(), types);
            }
        };
    }

    public static void changed(Object holder, Object type) {
        Map<Object, List<WeakReference<Runnable>>> types = HOLDERS.get(holder);
        if (types == null) return;
        List<WeakReference<Runnable>> listeners = types.get(type);
        if (listeners == null) return;
        listeners.removeIf(ref -> ref.get() == null);
        // Iterates a copy so a listener may unsubscribe itself or others while it runs.
        for (WeakReference<Runnable> reference : new ArrayList<>(listeners)) {
            Runnable listener = reference.get();
            if (listener != null) listener.run();
        }
    }

    public static void clear() {
        HOLDERS.clear();
    }
}
