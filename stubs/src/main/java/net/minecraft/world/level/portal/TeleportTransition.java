// Stand-in for Minecraft's TeleportTransition: only the members Fenvilia uses.
package net.minecraft.world.level.portal;

public class TeleportTransition {
}
