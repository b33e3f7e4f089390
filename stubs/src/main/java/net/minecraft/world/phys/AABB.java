// Stand-in for Minecraft's AABB: only the members Fenvilia uses.
package net.minecraft.world.phys;

public class AABB {
}
