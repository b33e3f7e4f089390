// Stand-in for NeoForge's AddClientReloadListenersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Collects the client's resource reload listeners by id, in order. */
public class AddClientReloadListenersEvent {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        listeners.put(id, listener);
    }

    private final java.util.List<Map.Entry<Identifier, Identifier>> dependencies = new java.util.ArrayList<>();

    /** Orders two listeners: the first reloads before the second. */
    public void addDependency(Identifier first, Identifier second) {
        // Only recorded: listeners() keeps adding order; NeoForge sorts by these.
        dependencies.add(Map.entry(first, second));
    }

    public Map<Identifier, PreparableReloadListener> listeners() {
        return java.util.Collections.unmodifiableMap(listeners);
    }
}
