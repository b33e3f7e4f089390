package net.fenvilia.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.exosuit.ArmLasers;

/**
 * Keeps a client-side clock per entity so a laser sweep animates smoothly between server ticks.
 */
final class LaserSweepClock {

    private static final class Clock {
        final int start;
        int age;

        Clock(int tick, int age) {
            // Going back age-1 ticks means a sweep already running when first seen keeps its place
            // on the clock.
            start = tick - age + 1; // the tick a sweep is first seen on starts at time zero
            this.age = age;
        }
    }

    // Keyed weakly so entries for unloaded entities are dropped.
    private static final Map<LivingEntity, Clock> CLOCKS = new WeakHashMap<>();

    static double time(LivingEntity e, float partial) {
        int age = ArmLasers.sweep(e);
        if (age <= 0) { CLOCKS.remove(e); return 0; }
        Clock c = CLOCKS.get(e);
        // A smaller age than last time means a new sweep has begun, so the clock is reset.
        if (c == null || age < c.age) { c = new Clock(e.tickCount, age); CLOCKS.put(e, c); }
        c.age = age;
        // Twenty ticks make one second; the result is held to 0 through 1.21 seconds.
        return Math.clamp((e.tickCount - c.start + partial) / 20.0, 0, 1.21);
    }

    private LaserSweepClock() {}
}
