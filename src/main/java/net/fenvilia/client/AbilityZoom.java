/*
 * Each client tick picks the local player's enabled zoom ability with the smallest multiplier.
 * When that target changes, it starts an eased transition from the current value, and the FOV
 * event multiplies the configured field of view by the eased value. All state is static and shared
 * by the two handlers, and it resets whenever the local player instance changes.
 */
package net.fenvilia.client;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.ability.movement.ZoomAbility;

/**
 * Smoothly eases the field of view toward the strongest enabled zoom ability of the local player.
 */
public final class AbilityZoom {
    private static LocalPlayer player;
    private static double from = 1.0;
    private static double target = 1.0;
    private static double started;
    private static int duration;

    private AbilityZoom() {}

    public static void tick(ClientTickEvent.Post event) {
        var current = Minecraft.getInstance().player;
        if (player != current) {
            player = current;
            target = from = 1.0;
            duration = 0;
        }
        if (current == null) {
            return;
        }
        // The lowest multiplier wins because the FOV is multiplied by it; with no enabled ability
        // the target is 1.0.
        ZoomAbility zoom = AbilityLookup.instances(current, ZoomAbility.class).stream()
                .filter(instance -> instance.isEnabled())
                .map(instance -> instance.getAbility())
                .min(Comparator.comparingDouble(a -> a.multiplier))
                .orElse(null);
        double next = zoom == null ? 1.0 : zoom.multiplier;
        if (next == target) {
            return;
        }
        // Starting from the value at this moment keeps the curve continuous when the target
        // changes mid-transition.
        from = value(current.tickCount);
        target = next;
        started = current.tickCount;
        // Timing follows the chosen ability; zooming back out keeps the last transition duration.
        if (zoom != null) {
            duration = zoom.transitionTicks;
        }
    }

    public static double value(double time) {
        // Smoothstep of the elapsed fraction; a duration of 0 jumps straight to the target.
        // Example: easing from 1.0 to 0.5 over 10 ticks, 5 ticks in gives t = 0.5, eased 0.5,
        // value 0.75.
        double t = duration == 0 ? 1.0 : Math.clamp((time - started) / duration, 0.0, 1.0);
        t = t * t * (3.0 - 2.0 * t);
        return from + (target - from) * t;
    }

    /** Applies only while the native camera is the player's first-person entity. */
    public static void fov(ViewportEvent.ComputeFov event) {
        var mc = Minecraft.getInstance();
        if (player != null && mc.getCameraEntity() == player && mc.options.getCameraType().isFirstPerson()
                && event.usedConfiguredFov()) {
            // The partial tick adds sub-tick time so the easing advances smoothly between ticks.
            event.setFOV((float) (event.getFOV() * value(player.tickCount + event.getPartialTick())));
        }
    }
}
