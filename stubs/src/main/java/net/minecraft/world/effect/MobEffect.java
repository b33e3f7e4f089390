// Stand-in for Minecraft's MobEffect: only the members Fenvilia uses.
package net.minecraft.world.effect;

public class MobEffect {
}
