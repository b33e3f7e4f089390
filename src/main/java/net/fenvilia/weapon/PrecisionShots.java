/*
 * Steers, tags and then tracks projectiles that a shooter spawns while emit runs, all on the
 * server. emit puts a Launch in a thread-local for the length of a spawn operation the caller
 * supplies, and afterwards restores any enclosing launch. The join listener reads that launch to
 * redirect the new projectile, to write its target UUID and to grant ricochet bounces in its
 * persistent data. The impact listener spends one bounce by cancelling the block hit and parking a
 * reflected velocity in a weak map. The post-tick listener applies that velocity and checks
 * whether the shot's last move crossed its target's swept box.
 */
package net.fenvilia.weapon;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.mixin.ProjectileHitInvoker;
import net.fenvilia.power.ability.combat.PrecisionAbility;
import net.threetag.palladium.entity.CustomProjectile;

/** Precision shot handling: projectiles spawned inside {@link #emit} take the launch direction and
 *  may be marked to intercept a target projectile or to ricochet off blocks a limited number of times. */
public final class PrecisionShots {
    /**
     * Persistent-data key holding the intercept target's UUID as a string; an empty or missing
     * value means no target.
     */
    private static final String TARGET = "fenvilia:intercept_target";
    /**
     * Persistent-data key counting the ricochets left; a missing key reads as 0, which disables
     * bouncing.
     */
    private static final String BOUNCES = "fenvilia:ricochet_bounces";

    private PrecisionShots() {}

    /**
     * A null direction or target makes the join listener skip that part of the setup.
     */
    private record Launch(LivingEntity owner, Vec3 direction, Projectile target, boolean gun) {}

    /**
     * A join event only sees the launch if it fires on the same thread, inside operation.run().
     */
    private static final ThreadLocal<Launch> LAUNCH = new ThreadLocal<>();
    /**
     * Weak keys let an entry drop out once the projectile is otherwise unreachable, so a
     * projectile that never ticks again does not pin its queued velocity.
     */
    private static final Map<Projectile, Vec3> BOUNCE_VELOCITIES = new WeakHashMap<>();

    /** True while a reflected velocity is queued for the projectile's next tick. */
    public static boolean bouncing(Projectile projectile) {
        return BOUNCE_VELOCITIES.containsKey(projectile);
    }

    public static void emit(LivingEntity owner, Vec3 direction, Projectile target, boolean gun, Runnable operation) {
        // The previous launch is saved so that a nested emit hands control back to the outer
        // launch instead of clearing it.
        Launch previous = LAUNCH.get();
        LAUNCH.set(new Launch(owner, direction, target, gun));
        try {
            operation.run();
        } finally {
            // The outermost call removes the value rather than setting null, which leaves no
            // thread-local entry behind.
            if (previous == null) {
                LAUNCH.remove();
            } else {
                LAUNCH.set(previous);
            }
        }
    }

    public static void register() {
        var bus = NeoForge.EVENT_BUS;

        // A projectile spawned by the owner during emit() is steered along the launch direction,
        // tagged with its intercept target, and given ricochet bounces when fired from a gun.
        bus.addListener((EntityJoinLevelEvent event) -> {
            // Only fresh, server-side spawns qualify; projectiles reloaded from a saved world are
            // never re-steered.
            if (event.loadedFromDisk() || event.getLevel().isClientSide()
                    || !(event.getEntity() instanceof Projectile shot)) return;
            Launch launch = LAUNCH.get();
            // Projectiles that other owners spawn during the operation are left untouched.
            if (launch == null || shot.getOwner() != launch.owner) return;
            if (launch.direction != null)
                shot.setDeltaMovement(launch.direction.normalize().scale(shot.getDeltaMovement().length()));
            if (launch.target != null)
                shot.getPersistentData().putString(TARGET, launch.target.getUUID().toString());
            if (launch.gun && shot instanceof CustomProjectile
                    && WeaponService.ricochetable(launch.owner) && PrecisionAbility.ricochet(launch.owner))
                shot.getPersistentData().putInt(BOUNCES, 4);
        });

        // Ricochet: the block impact is cancelled and the reflected velocity is queued, to be applied
        // on the projectile's next tick. Blocks the projectile's hit action can break keep the normal impact.
        bus.addListener((ProjectileImpactEvent event) -> {
            Projectile shot = event.getProjectile();
            if (shot.level().isClientSide() || !(event.getRayTraceResult() instanceof BlockHitResult hit)) return;
            // remaining is the number of bounces still allowed; after four cancelled impacts it
            // reaches 0 and later hits land normally.
            int remaining = shot.getPersistentData().getIntOr(BOUNCES, 0);
            if (remaining <= 0) return;
            // If any of the bullet's block-hit actions can break the struck block, the handler
            // returns early so the ordinary impact (and the break) happens.
            if (shot instanceof CustomProjectile bullet && bullet.blockHitAction != null
                    && bullet.blockHitAction.stream().anyMatch(action -> action instanceof BulletHitAction hitAction
                    && hitAction.canBreak(shot.level().getBlockState(hit.getBlockPos())))) return;

            // The unit normal of the struck face, for example (0,1,0) for a hit on a block's top.
            Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i());
            // Pushing the shot 0.02 out along the normal keeps its next move from starting inside
            // the block it just hit.
            shot.setPos(hit.getLocation().add(normal.scale(0.02)));
            BOUNCE_VELOCITIES.put(shot, ThrowPhysics.reflect(shot.getDeltaMovement(), normal));
            // The shot stops for now; its new velocity waits in the map until the post-tick
            // listener applies it.
            shot.setDeltaMovement(Vec3.ZERO);
            shot.hurtMarked = true;
            shot.getPersistentData().putInt(BOUNCES, remaining - 1);
            event.setCanceled(true);

            if (shot.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.CRIT, shot.getX(), shot.getY(), shot.getZ(),
                        3, 0.04, 0.04, 0.04, 0.03);
                var sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:metal_hit"));
                level.playSound(null, shot.blockPosition(), sound, SoundSource.PLAYERS, 1.0F, 1.8F);
            }
        });

        // Post runs after the entity has ticked, so the position is already this tick's end point.
        bus.addListener((EntityTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof Projectile shot)
                    || !(shot.level() instanceof ServerLevel level) || shot.isRemoved()) return;
            // remove both reads and consumes the queued velocity, so each bounce is applied once.
            Vec3 reflected = BOUNCE_VELOCITIES.remove(shot);
            if (reflected != null) shot.setDeltaMovement(reflected);

            String id = shot.getPersistentData().getStringOr(TARGET, "");
            if (id.isEmpty()) return;
            Projectile target;
            try {
                // UUID.fromString throws IllegalArgumentException on a malformed string; the catch
                // below then drops the tag.
                Entity found = level.getEntity(UUID.fromString(id));
                target = found instanceof Projectile p ? p : null;
            } catch (IllegalArgumentException e) {
                shot.getPersistentData().remove(TARGET);
                return;
            }
            // A target that is gone, or that is no longer a projectile, ends tracking for good.
            if (target == null || target.isRemoved()) {
                shot.getPersistentData().remove(TARGET);
                return;
            }

            // start approximates where the shot was before this tick's move: at position (10,0,0)
            // with delta (3,0,0), start is (7,0,0).
            Vec3 start = shot.position().subtract(shot.getDeltaMovement());
            // The box is stretched back along the target's own motion and padded by 0.25, so two
            // fast projectiles passing each other within one tick still register. A target moving
            // (0,0,-2) gets its box extended 2 toward +z.
            AABB box = target.getBoundingBox().expandTowards(target.getDeltaMovement().scale(-1.0)).inflate(0.25);
            Optional<Vec3> hit = box.clip(start, shot.position());
            // No interception this tick unless the shot's path segment crosses the box or ends
            // inside it.
            if (hit.isEmpty() && !box.contains(shot.position())) return;

            // The target is hit by the shot only if no listener cancels the impact event.
            EntityHitResult result = new EntityHitResult(shot, hit.orElse(shot.position()));
            // The tag is cleared before the hit is dispatched, so one shot can intercept only
            // once.
            shot.getPersistentData().remove(TARGET);
            if (!EventHooks.onProjectileImpact(target, result))
                ((ProjectileHitInvoker) target).fenvilia$hit(result);
            // The shot is discarded whether or not a listener cancelled the target's impact.
            shot.discard();
        });
    }
}
