// Stand-in for Minecraft's SimpleMenuProvider: only the members Fenvilia uses.
package net.minecraft.world;

public class SimpleMenuProvider implements net.minecraft.world.MenuProvider {
}
