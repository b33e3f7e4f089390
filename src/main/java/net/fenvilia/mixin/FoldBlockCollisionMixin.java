/*
 * Both injections run after the vanilla method returns and act only when the collision getter is a
 * Level. FoldTraversal.cut receives the vanilla shapes and returns the iterable to use in their
 * place. The suffocation result is recomputed only when vanilla reported a hit.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.fenvilia.power.spacetime.FoldTraversal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Cuts fold openings out of block collisions and suffocation checks.
@Mixin(CollisionGetter.class)
public interface FoldBlockCollisionMixin {
    /**
     * Collision getters that are not a Level keep the vanilla shapes.
     */
    @Inject(method = "getBlockCollisionsFromContext", at = @At("RETURN"), cancellable = true)
    private void fenvilia$blockOpening(CollisionContext context, AABB area,
            CallbackInfoReturnable<Iterable<VoxelShape>> callback) {
        if (this instanceof Level level) {
            callback.setReturnValue(FoldTraversal.cut(context, level, area, callback.getReturnValue()));
        }
    }

    @Inject(method = "collidesWithSuffocatingBlock", at = @At("RETURN"), cancellable = true)
    private void fenvilia$suffocation(Entity entity, AABB area, CallbackInfoReturnable<Boolean> callback) {
        // A false result is kept, so this hook can only turn a hit into a miss; a null entity also
        // keeps the vanilla answer.
        if (!callback.getReturnValue() || !(this instanceof Level level) || entity == null) return;
        // Each iterator() call builds a new BlockCollisions, so every pass over the shapes starts
        // a fresh traversal.
        Iterable<VoxelShape> raw = () -> new BlockCollisions(
                (CollisionGetter) this, entity, area, true, (mutable, shape) -> shape);
        Iterable<VoxelShape> cut = FoldTraversal.cut(CollisionContext.of(entity), level, area, raw);
        // If cut returns the very same object, nothing was removed and vanilla's true stands;
        // otherwise the result is true only if at least one shape survives.
        if (cut == raw) return;
        callback.setReturnValue(cut.iterator().hasNext());
    }
}
