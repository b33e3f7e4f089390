// Stand-in for Minecraft's EntityCollisionContext: only the members Fenvilia uses.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext {
}
