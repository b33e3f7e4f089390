/*
 * Turns on cinematic camera smoothing while the player's perception camera factor is above 1. tick
 * recomputes a shared flag after each client tick, and turn applies it when the player's look is
 * calculated.
 */
package net.fenvilia.client;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.fenvilia.power.PerceptionState;

/** Client camera smoothing while the perception camera factor is raised. */
public final class PerceptionCamera {
    private static boolean affected;

    private PerceptionCamera() {}

    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        affected = mc.player != null && mc.player.isAlive()
                && mc.screen == null && !mc.isPaused()
                && PerceptionState.cameraFactor(mc.player) > 1.0F;
    }

    public static void turn(CalculatePlayerTurnEvent event) {
        // The screen is checked again because one may open after the last tick set the flag.
        if (affected && Minecraft.getInstance().screen == null) {
            event.setCinematicCameraEnabled(true);
        }
    }
}
