// Stand-in for Minecraft's ConversionParams: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class ConversionParams {
}
