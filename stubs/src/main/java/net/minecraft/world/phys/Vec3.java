// Stand-in for Minecraft's Vec3: only the members Fenvilia uses.
package net.minecraft.world.phys;

public class Vec3 implements net.minecraft.core.Position {
}
