/*
 * Rescales the per-tick motion of supported projectiles by a clock factor. On each tick, prepare
 * decides whether the entity is stepped and stores a Step for it in a weak, synchronized
 * per-entity map. The drag, gravity, previewMovement and movement methods then read that Step in
 * place of vanilla values, and age subtracts the ticks the slowed clock has skipped. An
 * unsupported, submerged, attached or grounded entity, or a factor of 1 or at or below zero, falls
 * back to NORMAL, under which those queries return their input unchanged.
 */
package net.fenvilia.power;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownLingeringPotion;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.spacetime.FoldTraversal;
import net.fenvilia.weapon.SpecialArrow;
import net.threetag.palladium.entity.CustomProjectile;

/** Advances supported airborne projectiles by scaled time steps so a clock factor changes their flight. */
public final class ProjectileTimeSteps {
    /**
     * drag() compares against this value exactly so it can reuse the precomputed power.
     */
    private static final double DRAG = 0.9900000095367432D;
    /**
     * Matched by exact class through getClass, so subclasses of these types are not stepped.
     */
    private static final Set<Class<?>> SUPPORTED = Set.of(
            Arrow.class, SpectralArrow.class, SpecialArrow.class, Snowball.class, ThrownEgg.class,
            ThrownExperienceBottle.class, ThrownEnderpearl.class, ThrownSplashPotion.class,
            ThrownLingeringPotion.class, CustomProjectile.class);
    /**
     * Weak keys let an entry go once its entity is otherwise unreferenced, and the wrapper
     * serializes access from several threads.
     */
    private static final Map<Entity, Clock> CLOCKS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Acts as an identity sentinel: the queries test step == NORMAL, so a separately built
     * Step(1.0) would count as active.
     */
    private static final Step NORMAL = new Step(1.0D);

    /**
     * Implemented by arrows that can report whether they are in flight; stepping is skipped while
     * this returns false.
     */
    public interface AirborneArrow {
        boolean fenvilia$airborne();
    }

    private static final class Clock {
        Step step = NORMAL;
        /**
         * Grows by 1 - dt on each stepped tick. For example, ten ticks at factor 2 (dt 0.5) add 5,
         * which age then subtracts.
         */
        double lostTicks;
    }

    private record Step(double dt, double drag, double sum, double arrowGravityMove,
            double throwableMove, double throwableGravityMove) {
        Step(double dt) {
            // sum is (1 - DRAG^dt) / (1 - DRAG), the geometric series 1 + DRAG + ... extended to
            // fractional dt, and expm1 keeps it accurate for small dt. At dt 1 the sum equals 1.
            this(dt, Math.pow(DRAG, dt), -Math.expm1(Math.log(DRAG) * dt) / (1.0D - DRAG));
        }

        Step(double dt, double drag, double sum) {
            // At dt 1 these reduce to a scale of 1 and zero extra gravity. For example,
            // throwableGravityMove becomes DRAG - DRAG = 0, so a full step reproduces the unscaled
            // motion.
            this(dt, drag, sum,
                    -(dt - sum) / (1.0D - DRAG),
                    DRAG * sum / drag,
                    DRAG * DRAG * sum * sum / drag - DRAG * (dt - DRAG * sum) / (1.0D - DRAG));
        }
    }

    private ProjectileTimeSteps() {
    }

    /** Returns whether this projectile entered stepped motion. */
    public static boolean prepare(Entity entity, double factor) {
        // Reset to NORMAL rather than removing the entry, so any lostTicks already built up still
        // shift age.
        if (factor == 1.0D || factor <= 0.0D) {
            Clock clock = CLOCKS.get(entity);
            if (clock != null) {
                clock.step = NORMAL;
            }
            return false;
        }
        if (!SUPPORTED.contains(entity.getClass()) || entity.isInWater() || entity.isInLava()
                || entity instanceof SpecialArrow special && special.attached()
                || (entity instanceof AirborneArrow arrow && !arrow.fenvilia$airborne())) {
            Clock clock = CLOCKS.get(entity);
            if (clock != null) {
                clock.step = NORMAL;
            }
            return false;
        }
        Clock clock = CLOCKS.computeIfAbsent(entity, key -> new Clock());
        double dt = 1.0D / factor;
        // Reuse the Step while the factor is unchanged, which avoids recomputing pow and expm1
        // every tick.
        if (clock.step.dt != dt) {
            clock.step = new Step(dt);
        }
        // A factor of 0.5 gives dt 2 and adds -1 per tick, so age then runs ahead of the raw
        // count.
        clock.lostTicks += 1.0D - dt;
        return true;
    }

    private static Step step(Entity entity) {
        Clock clock = CLOCKS.get(entity);
        return clock == null ? NORMAL : clock.step;
    }

    public static boolean active(Entity entity) {
        return step(entity) != NORMAL;
    }

    public static double drag(Entity entity, double original) {
        Step step = step(entity);
        if (step == NORMAL) {
            return original;
        }
        // Other drag values are raised to dt; for example, 0.8 at dt 0.5 gives about 0.894.
        return original == DRAG ? step.drag : Math.pow(original, step.dt);
    }

    public static double gravity(Entity entity, boolean throwable) {
        Step step = step(entity);
        if (step == NORMAL) {
            return entity.getGravity();
        }
        // Throwables scale gravity by DRAG * sum / drag and arrows by sum; at dt 1 both
        // multipliers are 1.
        return entity.getGravity() * (throwable ? DRAG * step.sum / step.drag : step.sum);
    }

    public static Vec3 previewMovement(Entity entity, Vec3 movement, boolean throwable) {
        Step step = step(entity);
        if (step == NORMAL) {
            return movement;
        }
        if (throwable) {
            return movement.scale(step.throwableMove).add(0.0D, entity.getGravity() * step.throwableGravityMove, 0.0D);
        }
        return movement.scale(step.sum).add(0.0D, entity.getGravity() * step.arrowGravityMove, 0.0D);
    }

    public static Vec3 movement(Entity entity, Vec3 movement, boolean throwable) {
        // The stepped displacement is handed to FoldTraversal, which returns the movement actually
        // applied.
        return FoldTraversal.projectileMovement(entity, previewMovement(entity, movement, throwable));
    }

    public static int age(Entity entity, int original) {
        Clock clock = CLOCKS.get(entity);
        // The 1e-7 nudge keeps a value like 4.9999999 from flooring to 4, and the result never
        // drops below 0.
        return clock == null ? original : Math.max(0, (int) Math.floor(original - clock.lostTicks + 1.0E-7D));
    }

    public static void clear() {
        // Drops every clock, so later queries see NORMAL and unadjusted age until prepare runs
        // again.
        CLOCKS.clear();
    }
}
