/*
 * Resets breeding timers for one living entity on the server and returns whether it was eligible.
 */
package net.fenvilia.entity;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Clears breeding cooldowns on adult entities. */
public final class BreedingCooldowns {
    private BreedingCooldowns() {}

    public static boolean reset(LivingEntity target) {
        if (target.level().isClientSide() || !target.isAlive()) return false;
        if (target instanceof Human human && human.ageYears() < 18F) return false;
        // Players skip this block. For mobs, a positive age is the breeding cooldown, which is set
        // back to 0.
        if (!(target instanceof Player)) {
            if (!(target instanceof AgeableMob adult) || adult.isBaby()) return false;
            if (adult.getAge() > 0) adult.setAge(0);
        }
        // hasData guards the read, so entities that have no NEXT_CHILD attachment are not given
        // one.
        if (target.hasData(FamilyService.NEXT_CHILD) && target.getData(FamilyService.NEXT_CHILD) != 0L) {
            target.setData(FamilyService.NEXT_CHILD, 0L);
        }
        return true;
    }
}
