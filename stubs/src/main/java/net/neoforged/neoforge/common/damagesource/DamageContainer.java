// Stand-in for NeoForge's DamageContainer: only the members Fenvilia uses.
package net.neoforged.neoforge.common.damagesource;

/** The damage of one hit as it passes through its reductions. */
public class DamageContainer {
    /** A step that reduces damage. */
    public enum Reduction {
        /**
         * NeoForge also has ENCHANTMENTS, between ARMOR and MOB_EFFECTS.
         */
        ARMOR, MOB_EFFECTS, ABSORPTION
    }
}
