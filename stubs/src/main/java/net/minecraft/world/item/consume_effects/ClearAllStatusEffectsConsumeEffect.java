// Stand-in for Minecraft's ClearAllStatusEffectsConsumeEffect: only the members Fenvilia uses.
package net.minecraft.world.item.consume_effects;

public class ClearAllStatusEffectsConsumeEffect {
}
