// Stand-in for Minecraft's Abilities (a player's flight and creative flags): only the members Fenvilia uses.
package net.minecraft.world.entity.player;

/** A player's ability flags. */
public class Abilities {
    /** Whether the player may place and break blocks; off until set, so the stand-in grants no building right by itself. */
    public boolean mayBuild;

    /** Whether the player is flying right now. */
    public boolean flying;
    /** Whether blocks are placed and broken instantly (creative). */
    public boolean instabuild;
    /** Whether the player takes no damage. */
    public boolean invulnerable;
}
