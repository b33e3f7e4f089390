// Stand-in for Minecraft's MobEffectCategory: only the members Fenvilia uses.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
