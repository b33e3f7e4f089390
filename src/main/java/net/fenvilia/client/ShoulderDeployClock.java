/*
 * Tracks each entity's shoulder deployment as a value from 0 to 9 that moves one unit per tick of
 * the entity's own tick count plus partial tick, up while the shoulder_open ability is enabled and
 * down otherwise, and returns it as a fraction of 9. A clock starts from the ability's animation
 * timer value the first time it is read and is discarded when the suit power or ability is
 * missing.
 */
package net.fenvilia.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.exosuit.SuitModels;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Pose-independent shoulder-deployment clock shared by both shoulder gun mounts. */
public final class ShoulderDeployClock {
    private static final class Clock {
        double at;
        double value;
        boolean opening;
        Clock(double at, double value, boolean opening) {
            this.at = at;
            this.value = value;
            this.opening = opening;
        }
    }

    private static final Map<LivingEntity, Clock> CLOCKS = new WeakHashMap<>();

    public static float progress(LivingEntity owner, float partial) {
        PowerInstance power = SuitModels.powerForPart(owner, 1);
        AbilityInstance<?> timer = power == null ? null : AbilityLookup.get(power, "shoulder_open");
        if (timer == null) {
            CLOCKS.remove(owner);
            return 0;
        }
        double time = owner.tickCount + partial;
        boolean opening = timer.isEnabled();
        Clock clock = CLOCKS.get(owner);
        if (clock == null) {
            clock = new Clock(time, timer.getAnimationTimerValue(), opening);
            CLOCKS.put(owner, clock);
        }
        // Time never runs backwards, so a second call for the same moment, as when both gun mounts
        // are posed in one frame, adds nothing. The step uses the direction stored at the previous
        // call, so a toggle takes effect from the next call: value 3, opening, read 2.5 ticks
        // later gives 5.5, returned as about 0.61.
        double next = Math.max(clock.at, time);
        clock.value = Math.clamp(clock.value + (next - clock.at) * (clock.opening ? 1 : -1), 0, 9);
        clock.at = next;
        clock.opening = opening;
        return (float) (clock.value / 9);
    }

    private ShoulderDeployClock() {
    }
}
