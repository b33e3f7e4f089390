// Stand-in for NeoForge's AddServerReloadListenersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Posted when the server loads its data, to collect the listeners that reload from it. */
public class AddServerReloadListenersEvent {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    /** Adds a listener; an id may be used once. */
    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalArgumentException("Duplicate reload listener " + id);
    }

    /** The listeners added, in order. */
    public Map<Identifier, PreparableReloadListener> getListeners() {
        return java.util.Collections.unmodifiableMap(listeners);
    }
}
