// Stand-in for Minecraft's UseEffects: only the members Fenvilia uses.
package net.minecraft.world.item.component;

/**
 * How using an item affects its holder: whether they may sprint meanwhile, and the factor their
 * movement input is scaled by.
 */
public record UseEffects(boolean canSprint, float speedMultiplier) {
    /** Items without the component: no sprinting while in use, movement at a fifth. */
    public static final UseEffects DEFAULT = new UseEffects(false, 0.2F);
}
