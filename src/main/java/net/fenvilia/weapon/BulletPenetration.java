/*
 * Takes over the impact of projectiles carrying a BulletHitAction whose bullet has a penetration
 * config, tracing each tick's motion through entities and blocks itself instead of letting the
 * projectile stop. Progress lives in one compound of the projectile's persistent data: UUIDs
 * already hit, packed block positions already passed, the hit count and the block count, so limits
 * hold across ticks. Hit entities are damaged through BulletImpacts.directDamage with damage
 * shrinking per target, and each new block gets BulletImpacts.blockFeedback. A reached limit, a
 * too-hard block, a failed hit or the segment cap discards the projectile.
 */
package net.fenvilia.weapon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.fenvilia.registry.FenviliaRegistries;
import net.threetag.palladium.entity.CustomProjectile;

final class BulletPenetration {
    private static final String STATE = "fenvilia:bullet_penetration";

    private BulletPenetration() {}

    static void register() {
        // LOWEST priority lets other listeners cancel first; a cancelled event is left alone.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BulletPenetration::impact);
    }

    // Replaces the normal impact of penetrating bullets with a manual trace through entities and blocks.
    private static void impact(ProjectileImpactEvent event) {
        if (event.isCanceled()
                || !(event.getProjectile() instanceof CustomProjectile shot)
                || !(shot.level() instanceof ServerLevel level)
                || shot.entityHitAction == null) return;
        var action = shot.entityHitAction.stream()
                .filter(BulletHitAction.class::isInstance)
                .map(BulletHitAction.class::cast)
                .findFirst().orElse(null);
        if (action == null) return;
        var bullet = FenviliaRegistries.BULLETS.byId(action.bullet()).orElse(null);
        if (bullet == null || bullet.penetration() == null) return;

        action.restore(level);
        // Cancelling stops the default impact, and clearing the die flags keeps the projectile
        // alive so this trace decides when it ends.
        event.setCanceled(true);
        shot.dieOnBlockHit = false;
        shot.dieOnEntityHit = false;
        // Managed copies of this bullet's hit actions are swapped in only once; later ticks see
        // collisionManaged and skip it.
        if (!action.collisionManaged()) {
            shot.entityHitAction = shot.entityHitAction.stream()
                    .map(entry -> entry == action ? action.managed() : entry)
                    .toList();
            if (shot.blockHitAction != null) {
                shot.blockHitAction = shot.blockHitAction.stream()
                        .map(entry -> entry instanceof BulletHitAction hit && hit.bullet().equals(action.bullet())
                                ? hit.managed() : entry)
                        .toList();
            }
        }

        var config = bullet.penetration();
        // Each compound is put back right after reading so edits persist on the projectile even
        // when it was absent before.
        var state = shot.getPersistentData().getCompoundOrEmpty(STATE);
        shot.getPersistentData().put(STATE, state);
        var victims = state.getCompoundOrEmpty("victims");
        state.put("victims", victims);
        var blocks = state.getCompoundOrEmpty("blocks");
        state.put("blocks", blocks);
        var start = shot.position();
        var end = start.add(shot.getDeltaMovement());
        var direction = end.subtract(start).normalize();
        // Motion over 64 blocks in a tick, zero motion (which normalizes to a zero vector) or an
        // end point in an unloaded chunk discards the shot.
        if (start.distanceToSqr(end) > 64.0D * 64.0D || direction.lengthSqr() < 0.1D
                || !level.hasChunkAt(BlockPos.containing(end))) {
            shot.discard();
            return;
        }

        // At most 32 segments per tick; each ends at an entity or passes one block, and the loop
        // stops early once start reaches end.
        for (int segment = 0; segment < 32 && !shot.isRemoved()
                && start.distanceToSqr(end) > 1.0E-6D; segment++) {
            var block = level.clip(new ClipContext(
                    start,
                    end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    shot
            ));
            var blockEnd = block.getType() == HitResult.Type.MISS
                    ? end : block.getLocation();
            // Entities are searched only up to the block hit, with the box inflated 0.3, skipping
            // the owner, the dead, spectators, unpickable entities and earlier victims.
            var entity = ProjectileUtil.getEntityHitResult(
                    level, shot, start, blockEnd,
                    new AABB(start, blockEnd).inflate(0.3D),
                    candidate -> candidate != shot.getOwner()
                            && candidate.isAlive() && candidate.isPickable()
                            && !candidate.isSpectator()
                            && !victims.getBooleanOr(
                            candidate.getUUID().toString(), false
                    ), 0.01F);
            if (entity != null) {
                var target = entity.getEntity();
                // Marked before damage, so a failed hit is never retried on the same entity.
                victims.putBoolean(target.getUUID().toString(), true);
                int hits = state.getIntOr("hits", 0);
                // Damage decays by damageRetention per earlier hit: 10 damage with retention 0.5
                // gives 10, 5, then 2.5. A non-living target counts as undamaged and ends the
                // shot.
                boolean damaged = target instanceof LivingEntity living
                        && BulletImpacts.directDamage(
                        level,
                        shot.getOwner(),
                        living,
                        bullet,
                        action.damage() *
                                (float) Math.pow(config.damageRetention(), hits),
                        action.independentHit(),
                        action.cartridge()
                );
                hits++;
                state.putInt("hits", hits);
                if (!damaged || hits >= config.maxTargets()) {
                    shot.discard();
                    return;
                }
                // The trace resumes just past the hit point along the same line.
                start = entity.getLocation()
                        .add(direction.scale(0.001D));
                continue;
            }
            // With no entity and no block in this segment the trace ends and the projectile is
            // left alive.
            if (block.getType() == HitResult.Type.MISS) return;
            var pos = block.getBlockPos();
            var blockState = level.getBlockState(pos);
            float hardness =
                    blockState.getDestroySpeed(level, pos);
            String blockKey = Long.toString(pos.asLong());
            // A block counted on an earlier segment or tick neither replays feedback nor adds to
            // block_count.
            boolean repeated = blocks.getBooleanOr(blockKey, false);
            if (!repeated) {
                BulletImpacts.blockFeedback(level, shot, pos);
            }
            // Negative hardness marks unbreakable blocks; those, blocks harder than
            // maxBlockHardness and new blocks past maxBlocks all end the shot.
            if (hardness < 0.0F
                    || hardness > config.maxBlockHardness()
                    || (!repeated && state.getIntOr("block_count", 0) >= config.maxBlocks())) {
                shot.discard();
                return;
            }
            if (!repeated) {
                blocks.putBoolean(blockKey, true);
                state.putInt("block_count",
                        state.getIntOr("block_count", 0) + 1);
            }
            // Find where the path leaves the block and continue the trace from there
            var exit = new AABB(pos).clip(end,
                            block.getLocation().subtract(direction.scale(0.001D)))
                    .orElse(end);
            // Clipping the cube from end back toward the entry gives the far face; if that is the
            // end point, the motion stops inside this block and the trace ends.
            if (exit.distanceToSqr(end) < 1.0E-6D) return;
            start = exit.add(direction.scale(0.001D));
        }
        // Leaving the loop by the segment cap or by reaching the end point discards the shot.
        if (!shot.isRemoved()) shot.discard();
    }
}
