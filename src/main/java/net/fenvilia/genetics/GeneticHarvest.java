/*
 * Provides the checks, the kill and the particle effects used by genetic extraction. eligible
 * limits power isolation to living mobs tagged superhuman in the operator's level. geneticTarget
 * accepts any living mob that has genome data or a positive extraction trait. kill marks the
 * target with EXTRACTING only for the duration of the kill call.
 */
package net.fenvilia.genetics;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.power.ElectromagneticPulse;

public final class GeneticHarvest {
    /**
     * Entity tag that a target carries only while kill is running.
     */
    public static final String EXTRACTING = "fenvilia.genetic_extraction";

    private GeneticHarvest() {
    }

    /**
     * Every check must pass: the operator must be on the server and not blocked by a pulse.
     */
    public static boolean eligible(Player operator, LivingEntity target) {
        return operator.level() instanceof ServerLevel
                && !ElectromagneticPulse.blocksDevices(operator)
                && target instanceof Mob
                && target.level() == operator.level()
                && target.isAlive()
                && target.entityTags().contains("fenvilia.superhuman");
    }

    /**
     * Unlike eligible, no superhuman tag is needed: genome data, or any GeneExtraction trait above
     * zero, is enough.
     */
    public static boolean geneticTarget(Player operator, LivingEntity target) {
        return operator.level() instanceof ServerLevel
                && !ElectromagneticPulse.blocksDevices(operator)
                && target instanceof Mob
                && !(target instanceof net.minecraft.world.entity.decoration.ArmorStand)
                && target.level() == operator.level()
                && target.isAlive()
                && (GenomeData.has(target)
                || GeneExtraction.TRAITS.stream().anyMatch(trait -> GenomeData.read(target, trait) > 0));
    }

    public static boolean kill(LivingEntity target) {
        // Fails on the client or for a target that is already dead.
        if (!(target.level() instanceof ServerLevel level) || !target.isAlive()) return false;
        target.addTag(EXTRACTING);
        try {
            target.kill(level);
            // Reports success only if the target is no longer alive afterwards; the finally block
            // clears the tag even when kill throws.
            return !target.isAlive();
        } finally {
            target.removeTag(EXTRACTING);
        }
    }

    public static void blood(LivingEntity target, int amount, double speed, boolean flash) {
        if (!(target.level() instanceof ServerLevel level)) return;
        // The blood particle is only sent if the registered type can be used as ParticleOptions;
        // otherwise only the flash appears, if requested.
        var particle = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:blood"));
        if (particle instanceof net.minecraft.core.particles.ParticleOptions particles) {
            level.sendParticles(particles, target.getX(), target.getY() + 1.0D, target.getZ(), amount, 0, 0, 0, speed);
        }
        // The flash is a single white particle at the target's feet, while the blood spawns one
        // block higher.
        if (flash) level.sendParticles(net.minecraft.core.particles.ColorParticleOption.create(
                        net.minecraft.core.particles.ParticleTypes.FLASH, 0xFFFFFFFF),
                target.getX(), target.getY(), target.getZ(), 1, 0, 0, 0, 0);
    }
}
