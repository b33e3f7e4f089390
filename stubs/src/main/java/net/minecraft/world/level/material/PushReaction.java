// Stand-in for Minecraft's PushReaction: only the members Fenvilia uses.
package net.minecraft.world.level.material;

/** How a block reacts to a piston. */
public enum PushReaction {
    NORMAL, BLOCK
}
