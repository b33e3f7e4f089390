// Stand-in for Minecraft's MobEffectInstance: only the members Fenvilia uses.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
