package net.fenvilia.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.spacetime.FoldTraversal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class FoldCollisionMixin {
    // While fold portals exist, only a suffocating block at eye height counts as being in a wall.
    @Inject(method = "isInWall", at = @At("RETURN"), cancellable = true)
    private void fenvilia$eyeClearance(CallbackInfoReturnable<Boolean> callback) {
        Entity entity = (Entity) (Object) this;
        // Without portals the vanilla whole-body check stays in effect.
        if (!callback.getReturnValue() || FoldTraversal.portals(entity.level()).isEmpty()) return;
        double span = entity.getBbWidth() * 0.8;
        // A nearly flat box at eye level, 80 percent of the body width, tests only the head.
        AABB eye = AABB.ofSize(entity.getEyePosition(), span, 1.0E-6, span);
        callback.setReturnValue(entity.level().collidesWithSuffocatingBlock(entity, eye));
    }

    // When an entity other than a server player crosses a fold, the normal movement is skipped.
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void fenvilia$cross(MoverType type, Vec3 movement, CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        // Server players cross folds through the movement packet handler instead.
        if (entity instanceof ServerPlayer
                || !FoldTraversal.move(entity, movement)) return;
        callback.cancel();
    }
}
