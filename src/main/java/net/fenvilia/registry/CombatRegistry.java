/*
 * Holds combat technique records, loaded from the bundled combat_techniques resource and looked up
 * by technique id.
 */
package net.fenvilia.registry;

public final class CombatRegistry {
    public record Technique(String id, int slotValue, String title, boolean passive) {
    }

    public static final ContentRegistry<Technique> TECHNIQUES =
            new ContentRegistry<>("combat_techniques", Technique.class, Technique::id);

    private CombatRegistry() {
    }
}
