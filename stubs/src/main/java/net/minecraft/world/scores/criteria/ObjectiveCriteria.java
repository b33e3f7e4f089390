// Stand-in for Minecraft's ObjectiveCriteria: only the members Fenvilia uses.
package net.minecraft.world.scores.criteria;

/** What an objective counts: "dummy" (set by commands) or a statistic such as "minecraft.custom:minecraft.jump". */
public class ObjectiveCriteria {
    private static final java.util.Map<String, ObjectiveCriteria> CRITERIA = new java.util.concurrent.ConcurrentHashMap<>();
    static {
        // Only dummy is pre-registered, so names like trigger or health give empty here, unlike
        // the game.
        register("dummy");
    }

    private final String name;

    private ObjectiveCriteria(String name) {
        this.name = name;
    }

    private static ObjectiveCriteria register(String name) {
        return CRITERIA.computeIfAbsent(name, ObjectiveCriteria::new);
    }

    /**
     * The criteria with this name. Statistic criteria are made on first use, as the game does;
     * the stand-in knows the custom statistics ("minecraft.custom:<namespace>.<id>").
     */
    public static java.util.Optional<ObjectiveCriteria> byName(String name) {
        ObjectiveCriteria known = CRITERIA.get(name);
        if (known != null) return java.util.Optional.of(known);
        int colon = name.indexOf(':');
        if (colon < 0 || !name.substring(0, colon).equals("minecraft.custom")) return java.util.Optional.empty();
        String value = name.substring(colon + 1);
        int dot = value.indexOf('.');
        if (dot < 0 || net.minecraft.resources.Identifier.tryParse(value.substring(0, dot) + ":" + value.substring(dot + 1)) == null) {
            return java.util.Optional.empty();
        }
        return java.util.Optional.of(register(name));
    }

    /** How an objective's scores are drawn. */
    public enum RenderType {
        INTEGER,
        HEARTS
    }
}
