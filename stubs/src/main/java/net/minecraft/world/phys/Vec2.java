// Stand-in for Minecraft's Vec2: only the members Fenvilia uses.
package net.minecraft.world.phys;

public class Vec2 {
}
