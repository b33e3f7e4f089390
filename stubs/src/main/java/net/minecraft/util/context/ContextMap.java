// Stand-in for Minecraft's ContextMap: only the members Fenvilia uses.
package net.minecraft.util.context;

import java.util.Map;

/** Named values a display resolves against, such as the level. */
public final class ContextMap {
    private final Map<String, Object> values;

    public ContextMap(Map<String, Object> values) {
        this.values = Map.copyOf(values);
    }

    /** The value under {@code key}, or null. */
    public Object get(String key) {
        return values.get(key);
    }
}
