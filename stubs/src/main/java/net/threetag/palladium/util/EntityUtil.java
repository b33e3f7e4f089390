// Stand-in for Palladium's EntityUtil: only the members Fenvilia uses.
package net.threetag.palladium.util;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class EntityUtil {

    /** The entity's look direction. */
    public static Vec3 getLookVector(Entity entity) {
        return entity.getLookAngle();
    }

    /** The entity's look direction at a partial tick. */
    public static Vec3 getLookVector(Entity entity, float partialTick) {
        return entity.getViewVector(partialTick);
    }

    /** Whether a ray may stop at the entity: alive and still in the world. */
    public static boolean canBeTraced(Entity entity) {
        return entity.isAlive() && !entity.isRemoved();
    }

    /**
     * Traces from start to end: the first block (by the given shape and fluid rules), unless an
     * entity matching the filter is hit before it.
     */
    public static HitResult rayTraceWithEntities(Entity entity, Vec3 start, Vec3 end, double distance, ClipContext.Block block,
                                                 ClipContext.Fluid fluid, Predicate<Entity> filter) {
        BlockHitResult blockHit = entity.level().clip(new ClipContext(start, end, block, fluid, entity));
        Vec3 blockEnd = blockHit.getLocation();
        double reach = start.distanceToSqr(blockEnd);
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(entity, start, blockEnd,
                new AABB(start, blockEnd).inflate(1.0D), filter, Math.min(reach, distance * distance));
        return entityHit != null ? entityHit : blockHit;
    }
}
