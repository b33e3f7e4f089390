// Stand-in for Minecraft's MobEffects: only the members Fenvilia uses.
package net.minecraft.world.effect;

public class MobEffects {
}
