package net.fenvilia.power.spacetime;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.entity.Human;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.power.PowerUtil;

/** Per-entity biological clocks for natural growth and Viltrumite age. */
public final class BiologicalTime {
	private static final class Clock {
		long tick = Long.MIN_VALUE;
		int credit, pulse;
		Clock(int phase) { credit = phase; }
	}

	/**
	 * Weak keys let clocks go away with their entities.
	 */
	private static final Map<Entity, Map<Integer, Clock>> CLOCKS = new WeakHashMap<>();
	private static final Identifier VILTRUMITE = Identifier.parse("fenvilia:special_power/viltrumite");

	private BiologicalTime() {}

	/** Consume one independent cadence; >0 advances exactly one, <0 returns one, 0 has no pulse. */
	public static int pulse(Entity entity, int period) {
		Clock clock = CLOCKS.computeIfAbsent(entity, e -> new HashMap<>())
				.computeIfAbsent(period, p -> new Clock(Math.floorMod(entity.tickCount - 1, p)));
		long now = entity.level().getGameTime();
		// Calls within one game tick return the same pulse without adding credit again.
		if (clock.tick != now) {
			clock.tick = now;
			clock.pulse = 0;
			clock.credit += TemporalFields.biologicalRate(entity);
			// For example, with period 600 and rate 1, credit 599 becomes 600, which pulses +1 and
			// leaves 0. With rate -1, credit 0 becomes -1, which pulses -1 and leaves 599.
			if (clock.credit >= period) { clock.credit -= period; clock.pulse = 1; }
			else if (clock.credit < 0) { clock.credit += period; clock.pulse = -1; }
		}
		return clock.pulse;
	}

	/**
	 * Whether this tick's advance of the cadence passed one of the first {@code active} ticks of its
	 * period; never while the clock stands still or runs backwards.
	 */
	public static boolean within(Entity entity, int period, int active) {
		int rate = TemporalFields.biologicalRate(entity);
		pulse(entity, period);
		return rate > 0 && CLOCKS.get(entity).get(period).credit - rate < active - 1;
	}

	public static void tick(LivingEntity entity) {
		int rate = TemporalFields.biologicalRate(entity);
		if (entity instanceof Human human) {
			// Adds only rate − 1, one fewer than the rate.
			if (rate != 1) human.advanceBiologicalTime(rate - 1);
		} else if (entity instanceof AgeableMob mob && rate != 1) {
			int age = mob.getAge();
			// Age is floored at -24000. For example, age -100 at rate -2 becomes -103, and age 500
			// becomes -2.
			if (rate < 0) mob.setAge(Math.max(-24000, Math.min(0, age) + (age < 0 ? rate - 1 : rate)));
			else if (rate > 1 && age < 0) mob.setAge(Math.min(0, age + rate - 1));
		}
		// Viltrumite age only moves for holders of the power, and never for type 4.
		if (PowerUtil.getPowerHandler(entity).getPowerInstance(VILTRUMITE) == null) return;
		int type = (Integer) PlayerAttachments.get(entity, "fenvilia:viltrumite/type");
		if (type == 4) return;
		int period = type == 3 ? 600 : 1200;
		// Running backwards, each reverse pulse lowers the stored age by one, never below zero.
		if (pulse(entity, period) < 0 && rate < 0) {
			int age = (Integer) PlayerAttachments.get(entity, "fenvilia:viltrumite/age");
			PlayerAttachments.set(entity, "fenvilia:viltrumite/age", Math.max(0, age - 1));
		}
	}

	public static boolean juvenile(LivingEntity e) {
		// Humans are juvenile under 18 years, and ageable mobs while their age is negative.
		return e instanceof Human h ? h.ageYears() < 18F : e instanceof AgeableMob m && m.getAge() < 0;
	}
}
