// Stand-in for Minecraft's FluidTags: only the members Fenvilia uses.
package net.minecraft.tags;

public class FluidTags {
}
