// Stand-in for Minecraft's CollisionContext: only the members Fenvilia uses.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
