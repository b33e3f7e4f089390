// Stand-in for Minecraft's ResolvableProfile: only the members Fenvilia uses.
package net.minecraft.world.item.component;

public class ResolvableProfile {
}
