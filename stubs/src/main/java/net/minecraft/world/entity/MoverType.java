// Stand-in for Minecraft's MoverType: only the members Fenvilia uses.
package net.minecraft.world.entity;

/** What moves an entity: its own motion, a move its player's client sent, or something pushing it. */
public enum MoverType {
    SELF,
    PLAYER
}
