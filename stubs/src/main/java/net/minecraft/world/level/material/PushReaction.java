// Stand-in for Minecraft's PushReaction: only the members Fenvilia uses.
package net.minecraft.world.level.material;

public class PushReaction {
}
