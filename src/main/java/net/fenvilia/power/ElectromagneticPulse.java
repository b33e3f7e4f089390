/*
 * Applies one rule in two places: an electromagnetic pulse affects devices only at amplifier 1 or
 * higher, both when a pulse is emitted through AITerminalProduction.emp and when an entity's
 * active effect is checked.
 */
package net.fenvilia.power;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.ai.AITerminalProduction;

public final class ElectromagneticPulse {
	private ElectromagneticPulse() {
	}

	public static void devices(ServerLevel level, Vec3 center, double radius, int ticks, int amplifier) {
		if (amplifier >= 1) AITerminalProduction.emp(level, center, radius, ticks);
	}

	public static boolean blocksDevices(LivingEntity entity) {
		MobEffectInstance effect = entity.getEffect(SerumEffects.ELECTROMAGNETIC_PULSE);
		return effect != null && effect.getAmplifier() >= 1;
	}
}
