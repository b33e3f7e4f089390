// Stand-in for Minecraft's FeatureFlagSet: only the members Fenvilia uses.
package net.minecraft.world.flag;

public class FeatureFlagSet {
}
