/*
 * Turns a bullet definition into one or more server-side projectiles. form resolves a bullet's
 * ammunition form, and direction spreads each pellet across a cone around the aim. emit builds one
 * projectile per pellet from the bullet's saved data and routes each spawn through
 * PrecisionShots.emit. Spawning is all or nothing: if any pellet is rejected, the pellets already
 * added by that call are discarded.
 */
package net.fenvilia.weapon;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.entity.CustomProjectile;
import net.threetag.palladium.entity.PalladiumEntityTypes;

/** Shared physical behavior for every bullet form. */
public final class Ammunition {
    private Ammunition() {
    }

    public static RegistryEntries.AmmunitionForm form(RegistryEntries.Bullet bullet) {
        // Returns null for a null bullet or a blank form id; a non-blank id that is not registered
        // throws from orElseThrow.
        return bullet == null || bullet.ammunitionForm().isBlank() ? null
                : FenviliaRegistries.AMMUNITION_FORMS.byId(bullet.ammunitionForm()).orElseThrow();
    }

    /** Deterministically distributed cone direction around the aimed ray. */
    public static Vec3 direction(Vec3 aim, int index, int count, float spreadDegrees, double roll) {
        var forward = aim.normalize();
        // Crossing with the Y axis gives a near-zero vector when the aim is almost vertical, so X
        // is used instead once the aim's y component passes 0.98.
        var side = forward.cross(Math.abs(forward.y) > 0.98 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        var upward = side.cross(forward).normalize();
        // The offset grows with the square root of the pellet's position. For count 4, the pellets
        // sit at 0.35, 0.61, 0.79 and 0.94 of the full cone, so with a 10 degree spread the
        // outermost lies about 0.165 off the forward axis.
        var area = Math.sqrt((index + 0.5) / count);
        var radius = Math.tan(Math.toRadians(spreadDegrees)) * area;
        // Each index advances the angle by a fixed step of about 2.4 radians from the roll, so the
        // same inputs always give the same pattern.
        var angle = roll + index * 2.399963229728653;
        return forward.add(side.scale(radius * Math.cos(angle))).add(upward.scale(radius * Math.sin(angle))).normalize();
    }

    public static boolean emit(LivingEntity shooter, CompoundTag bulletData,
            RegistryEntries.AmmunitionForm form, Vec3 aim, Projectile rendered) {
        // Spawns from the shooter's eye position.
        return emit(shooter, bulletData, form, aim, rendered, shooter.getEyePosition());
    }

    public static boolean emit(LivingEntity shooter, CompoundTag bulletData,
            RegistryEntries.AmmunitionForm form, Vec3 aim, Projectile rendered,
            Vec3 origin) {
        if (!(shooter.level() instanceof ServerLevel level)) {
            return false;
        }
        var emitted = new ArrayList<CustomProjectile>();
        // The roll is drawn once per call, so every pellet of one shot shares the same pattern
        // rotation while successive shots are rotated randomly.
        var roll = shooter.getRandom().nextDouble() * Math.PI * 2.0;
        for (var i = 0; i < form.projectiles(); i++) {
            var projectile = new CustomProjectile(PalladiumEntityTypes.CUSTOM_PROJECTILE.get(), level);
            projectile.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), bulletData));
            projectile.setOwner(shooter);
            projectile.setPos(origin);
            var direction = direction(aim, i, form.projectiles(), form.spreadDegrees(), roll);
            // Inaccuracy is zero because the spread is already applied by direction.
            projectile.shoot(direction.x, direction.y, direction.z, form.velocity(), 0.0F);
            // A one-element array lets the callback record whether addFreshEntity accepted the
            // projectile; if the callback never runs, it stays false and the shot is rolled back.
            var accepted = new boolean[]{false};
            PrecisionShots.emit(shooter, direction, rendered, true,
                    () -> accepted[0] = level.addFreshEntity(projectile));
            if (!accepted[0]) {
                // Discards only the pellets already added in this call, then reports failure.
                emitted.forEach(Entity::discard);
                return false;
            }
            emitted.add(projectile);
        }
        return true;
    }
}
