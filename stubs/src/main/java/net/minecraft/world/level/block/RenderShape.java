// Stand-in for Minecraft's RenderShape: only the members Fenvilia uses.
package net.minecraft.world.level.block;

/** How a block is drawn: by its model, or not at all. */
public enum RenderShape {
    INVISIBLE, MODEL
}
