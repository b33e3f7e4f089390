// Stand-in for Minecraft's Structure: only the members Fenvilia uses.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
