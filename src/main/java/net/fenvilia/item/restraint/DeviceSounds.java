/*
 * Plays a named device sound for an entity, on the server only, by granting the base power set and
 * then switching on the matching utility effect power.
 */
package net.fenvilia.item.restraint;

import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.GeneticPowers;

public final class DeviceSounds {
    private DeviceSounds() {
        // Intentional no-op: DeviceSounds is a static-only utility class.
    }

    public static void play(LivingEntity entity, String sound) {
        if (entity.level().isClientSide()) {
            return;
        }
        GeneticPowers.giveBase(entity);
        GeneticPowers.setPower(entity, "fenvilia:effect/items/utility/" + sound, true);
    }
}
