// Stand-in for Minecraft's BlocksAttacks: only the members Fenvilia uses.
package net.minecraft.world.item.component;

/** Lets an item block attacks (as a shield does) after it has been raised for a delay. */
public final class BlocksAttacks {
    private final float blockDelaySeconds;

    public BlocksAttacks(float blockDelaySeconds) {
        this.blockDelaySeconds = blockDelaySeconds;
    }

    /** The raise delay in ticks before blocking starts. */
    public int blockDelayTicks() {
        return Math.round(blockDelaySeconds * 20.0F);
    }
}
