// Stand-in for Minecraft's SimpleContainer: only the members Fenvilia uses.
package net.minecraft.world;

public class SimpleContainer implements net.minecraft.world.Container {
}
