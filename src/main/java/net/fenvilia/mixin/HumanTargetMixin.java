/*
 * Extends nearest-target selection for goals that hunt players. After vanilla picks a target, it
 * searches the same area for Human entities under the goal's targeting conditions. It swaps in the
 * nearest human if that human is closer to the mob's eye position than the chosen target. Goals
 * for other target types are unchanged.
 */
package net.fenvilia.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.fenvilia.entity.Human;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Lets mobs using nearest-player acquisition also target the nearest human when it is closer.
@Mixin(NearestAttackableTargetGoal.class) abstract class HumanTargetMixin extends TargetGoal {
    /**
     * Needed only so the mixin class compiles against TargetGoal's constructor.
     */
    protected HumanTargetMixin(Mob mob, boolean mustSee) { super(mob, mustSee); }
    @Shadow @Final protected Class<? extends LivingEntity> targetType; @Shadow protected LivingEntity target;
    @Shadow @Final protected TargetingConditions targetConditions; @Shadow protected abstract AABB getTargetSearchArea(double range);
    @Inject(method = "findTarget", at = @At("TAIL"))
    private void fenvilia$includeHumans(CallbackInfo callback) {
        // Applies only when the goal's target type is Player or ServerPlayer, and only on a
        // ServerLevel, which the entity query requires.
        if ((targetType == Player.class || targetType == ServerPlayer.class) && mob.level() instanceof ServerLevel level) {
            // The class query accepts every candidate, leaving filtering to targetConditions
            // inside getNearestEntity; the search box follows the goal's follow distance.
            Human human = level.getNearestEntity(level.getEntitiesOfClass(Human.class, getTargetSearchArea(getFollowDistance()), candidate -> true), targetConditions, mob, mob.getX(), mob.getEyeY(), mob.getZ());
            // Squared distances from the mob's eye position are compared: a vanilla target at 25
            // and a human at 16 gives the human, and a tie keeps the vanilla target.
            if (human != null && (target == null || human.distanceToSqr(mob.getX(), mob.getEyeY(), mob.getZ()) < target.distanceToSqr(mob.getX(), mob.getEyeY(), mob.getZ()))) target = human;
        }
    }
}
