/*
 * Freezes projectiles near a caster while the ability is enabled and can later launch them at the
 * caster's aim point. tick captures projectiles into a global weak map that stores each one's
 * original motion and gravity, and it refreshes a timestamp on every held projectile each tick.
 * The listener added by register cancels the entity tick of any projectile whose entry is fresh,
 * so register must have run for held projectiles to freeze at all. restore is the one path back to
 * normal physics, used on launch, on loss of the caster, on staleness, when the ability ends and
 * when the server stops.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ProjectileHoldAbility extends Ability {
    /**
     * Radius is limited to 0.1 to 32 (default 3) and release speed to 0.1 to 16 (default 3).
     */
    public static final MapCodec<ProjectileHoldAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.doubleRange(.1, 32D).optionalFieldOf("radius", 3D).forGetter(ability -> ability.radius),
            Codec.STRING.optionalFieldOf("release_ability", "").forGetter(ability -> ability.releaseAbility),
            Codec.doubleRange(.1, 16D).optionalFieldOf("release_speed", 3D).forGetter(ability -> ability.speed),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, ProjectileHoldAbility::new));
    /**
     * Shared by all instances, so a projectile is held by at most one caster at a time. Weak keys
     * drop the entries of projectiles that are no longer referenced.
     */
    private static final Map<Projectile, Held> ACTIVE = new WeakHashMap<>();

    /**
     * Stores the projectile's original motion and gravity flag, the caster held through a weak
     * reference, and the game time of the last refresh.
     */
    private record Held(WeakReference<LivingEntity> caster, Vec3 motion, boolean noGravity, long refreshed) {
    }

    private final Map<AbilityInstance<?>, Set<Projectile>> groups = new WeakHashMap<>();
    /**
     * UUIDs of projectiles launched during the current activation, barred from recapture until
     * lastTick clears them.
     */
    private final Map<AbilityInstance<?>, Set<UUID>> released = new WeakHashMap<>();
    private final double radius;
    private final double speed;
    private final String releaseAbility;

    public ProjectileHoldAbility(double radius, String releaseAbility, double speed, AbilityProperties properties,
            AbilityStateManager stateManager, List<EnergyBarUsage> usages) {
        super(properties, stateManager, usages);
        this.radius = radius;
        this.releaseAbility = releaseAbility;
        this.speed = speed;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.PROJECTILE_HOLD.get();
    }

    @Override
    public boolean tick(LivingEntity caster, AbilityInstance<?> instance, boolean enabled) {
        // Only the server captures. A disabled instance stops refreshing its projectiles, so the
        // tick listener releases them once their timestamps go stale.
        if (!enabled || caster.level().isClientSide()) return true;
        Set<Projectile> held = groups.computeIfAbsent(instance, ignored -> new HashSet<>());
        Set<UUID> excluded = released.computeIfAbsent(instance, ignored -> new HashSet<>());
        long time = caster.level().getGameTime();
        // Capture uses the inflated bounding box, a cube rather than a sphere. It skips the
        // caster's own projectiles, ones already launched in this activation, and ones held by
        // anyone.
        for (Projectile projectile : caster.level().getEntitiesOfClass(Projectile.class,
                caster.getBoundingBox().inflate(radius), entity -> entity.isAlive()
                        && entity.getOwner() != caster && !excluded.contains(entity.getUUID())
                        && !ACTIVE.containsKey(entity))) {
            // Caps the group at 128 projectiles per instance.
            if (held.size() >= 128) break;
            ACTIVE.put(projectile, new Held(new WeakReference<>(caster), projectile.getDeltaMovement(),
                    projectile.isNoGravity(), time));
            held.add(projectile);
        }
        AbilityInstance<?> release = instance.getPowerInstance().getAbilities().get(releaseAbility);
        // Launching happens on any tick in which the named sibling ability of the same power is
        // enabled.
        boolean launch = release != null && release.isEnabled();
        Vec3 target = Targeting.hit(caster, 70).getLocation();
        Iterator<Projectile> iterator = held.iterator();
        while (iterator.hasNext()) {
            Projectile projectile = iterator.next();
            Held data = ACTIVE.get(projectile);
            // Drops projectiles that died, changed level, or were already restored by the
            // listener.
            if (data == null || !projectile.isAlive() || projectile.level() != caster.level()) {
                restore(projectile);
                iterator.remove();
                continue;
            }
            if (launch) {
                // Physics is restored first, then the caster takes ownership and the motion is
                // replaced by a vector of length speed pointing at the aim point.
                restore(projectile);
                projectile.setOwner(caster);
                DirectedMotionAbility.motion(projectile, target.subtract(projectile.position()).normalize()
                        .scale(speed));
                excluded.add(projectile.getUUID());
                iterator.remove();
            } else {
                // The fresh timestamp keeps the listener from treating the projectile as stale.
                // Zeroing gravity and motion keeps it still even if its tick does run.
                ACTIVE.put(projectile, new Held(data.caster, data.motion, data.noGravity, time));
                projectile.setNoGravity(true);
                DirectedMotionAbility.motion(projectile, Vec3.ZERO);
            }
        }
        return true;
    }

    private static void restore(Projectile projectile) {
        // Removing the entry first means the listener ignores this projectile afterwards. If there
        // is no entry, nothing happens.
        Held data = ACTIVE.remove(projectile);
        if (data != null) {
            projectile.setNoGravity(data.noGravity);
            DirectedMotionAbility.motion(projectile, data.motion);
        }
    }

    @Override
    public void lastTick(LivingEntity caster, AbilityInstance<?> instance) {
        // Restores every projectile the instance still holds and forgets its launch exclusions.
        Set<Projectile> held = groups.remove(instance);
        if (held != null) held.forEach(ProjectileHoldAbility::restore);
        released.remove(instance);
    }

    public static void register() {
        // Before each entity tick, a held projectile is restored if its caster is gone, dead,
        // removed or in another level, or if it has not been refreshed for more than 2 ticks
        // (refreshed at 100, restored at 103). Otherwise its previous position and rotation are
        // set to the current ones, so rendering shows no interpolated movement, and its tick is
        // cancelled.
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Pre.class, event -> {
            if (event.getEntity() instanceof Projectile projectile) {
                Held data = ACTIVE.get(projectile);
                if (data == null) return;
                LivingEntity holder = data.caster.get();
                if (holder == null || !holder.isAlive() || holder.isRemoved() || holder.level() != projectile.level()
                        || projectile.level().getGameTime() - data.refreshed > 2) {
                    restore(projectile);
                } else {
                    projectile.setOldPosAndRot();
                    event.setCanceled(true);
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> {
            // Copies the keys because restore removes entries during the loop. Only projectiles
            // belonging to the stopping server are restored.
            for (Projectile projectile : List.copyOf(ACTIVE.keySet()))
                if (projectile.level().getServer() == event.getServer()) restore(projectile);
        });
    }

    /**
     * Exposes the codec and documents the settings.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<ProjectileHoldAbility> {
        @Override
        public MapCodec<ProjectileHoldAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, ProjectileHoldAbility> builder,
                HolderLookup.Provider registries) {
            builder.setDescription("Freeze actual nearby projectiles while active, preserving their simulation state. Release restores original motion/gravity. release_ability launches held projectiles toward the caster's aimed point and excludes recapture until this activation ends. No global entity scans; at most 128 held projectiles.");
            builder.addOptional("radius", TYPE_DOUBLE, "Capture radius.", 3);
            builder.addOptional("release_ability", TYPE_STRING,
                    "Local ability triggering release toward the aimed point.", "");
            builder.addOptional("release_speed", TYPE_DOUBLE, "Launch speed.", 3);
        }
    }
}
