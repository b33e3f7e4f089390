/*
 * Plays the `fenvilia:electric_zap` sound at a living entity's eye height, only on the server and
 * only while the entity is alive. The null player argument excludes nobody, so the entity itself
 * hears it too.
 */
package net.fenvilia.power.electrokinesis;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Server-side electrical zap sound played at an entity's eyes. */
final class ElectricalSounds {
    static void zap(LivingEntity entity, float volume, float pitch) {
        if (!entity.isAlive() || !(entity.level() instanceof ServerLevel level)) return;
        level.playSound(null, entity.getX(), entity.getEyeY(), entity.getZ(),
                BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:electric_zap")),
                entity.getSoundSource(), volume, pitch);
    }
    private ElectricalSounds() {}
}
