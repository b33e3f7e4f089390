/*
 * Applies what a bullet does when it lands. Block hits get feedback, optional breaking of tagged
 * blocks, ignition and an explosion placed on the entry face. Living hits get damage, effects and
 * fire, and any other entity hit only explodes. Damage uses fenvilia damage types, wrapped in
 * ArmorPiercingSource when armor bypass or independence must be carried, and register installs the
 * listener that turns that bypass into an armor reduction modifier. Bullets that depower before
 * damage apply their effects first, then queue the damage in PENDING, which the level tick
 * listener drains one tick later and server stop clears. BulletPenetration reuses directDamage and
 * blockFeedback for each thing its trace passes.
 */
package net.fenvilia.weapon;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.util.PlayerUtil;

public final class BulletImpacts {
    // Damage deferred to a later tick so the bullet's effects are applied first.
    private record Pending(UUID target, UUID shooter, float damage, long due, boolean independent) {}
    /**
     * Keyed by level identity; each list holds hits not yet due, and a level's entry is removed
     * once its list empties.
     */
    private static final Map<ServerLevel, List<Pending>> PENDING = new IdentityHashMap<>();
    private BulletImpacts() {}

    public static boolean hit(DataContext context, String id, String shooterId, float damage) {
        return hit(context, id, shooterId, damage, false);
    }

    /**
     * Overloads fill in independent as false and cartridge as an empty string.
     */
    public static boolean hit(DataContext context, String id, String shooterId, float damage, boolean independent) {
        return hit(context, id, shooterId, damage, independent, "");
    }

    /**
     * Returns false only when the context is not on a server, and otherwise true even if no branch
     * matched. An unknown bullet id or a malformed shooter UUID throws. A context with a block and
     * no living entity counts as a block hit even when it also carries an entity.
     */
    public static boolean hit(DataContext context, String id, String shooterId, float damage, boolean independent, String cartridge) {
        if (!(context.getLevel() instanceof ServerLevel level)) return false;
        var bullet = FenviliaRegistries.BULLETS.byId(id).orElseThrow();
        var shooter = level.getEntity(UUID.fromString(shooterId));

        if (context.getLivingEntity() == null && context.getBlockPos() != null) {
            var pos = context.getBlockPos();
            blockFeedback(level, context.getEntity(), pos);
            // Breaking needs a living shooter and a block in the bullet's break tag; the policy
            // values are passed to BlockDestruction as given.
            if (shooter instanceof LivingEntity living && bullet.breakBlockTag() != null
                    && level.getBlockState(pos).is(TagKey.create(Registries.BLOCK, Identifier.parse(bullet.breakBlockTag())))) {
                BlockDestruction.destroy(level, living, pos, bullet.blockStrength(),
                        new DestructionPolicy(false, false, 1, 1.0F, 0.0F, true));
            }
            if (bullet.fireSeconds() > 0 && BlockDestruction.enabled(level)) {
                ignite(level, pos, shooter instanceof LivingEntity living ? living : null);
            }
            var center = Vec3.atCenterOf(pos);
            var projectile = context.getEntity();
            if (projectile != null && projectile.getDeltaMovement().lengthSqr() > 0.0D) {
                // Move the explosion point to the face of the block the projectile entered through
                var direction = projectile.getDeltaMovement().normalize();
                // Clipping the block's cube from two blocks back along the motion to its center
                // yields the entry point, and stepping 0.02 back keeps the blast outside the
                // block. With no motion, or if the clip misses, the block center is used.
                center = new AABB(pos).clip(center.subtract(direction.scale(2.0D)), center)
                        .orElse(center).subtract(direction.scale(0.02D));
            }
            explode(level, center, shooter, bullet, cartridge);
        } else if (context.getLivingEntity() instanceof LivingEntity target) {
            // Effects go on now and damage is queued one tick ahead, and the tick listener only
            // deals it if the target then has the genetic destabilizer at amplifier 2 or more.
            if (bullet.depowerBeforeDamage()) {
                special(level, target, bullet, cartridge);
                PENDING.computeIfAbsent(level, key -> new ArrayList<>())
                    .add(new Pending(target.getUUID(), shooter == null ? null : shooter.getUUID(), damage,
                        level.getGameTime() + 1L, independent));
            } else {
                directDamage(level, shooter, target, bullet, damage, independent, cartridge);
            }
            // Without a cartridge, fire is set here whether or not damage landed; with one,
            // special sets it instead.
            if (cartridge.isBlank() && bullet.fireSeconds() > 0) target.setRemainingFireTicks(bullet.fireSeconds() * 20);
            // The blast is centered at half the target's height.
            explode(level, target.position().add(0.0, target.getBbHeight() / 2.0F, 0.0), shooter, bullet, cartridge);
        } else if (context.getEntity() != null) {
            explode(level, context.getEntity().position(), shooter, bullet, cartridge);
        }
        return true;
    }

    /**
     * Spawns six block particles and plays the block's hit sound to players within 32 blocks; air
     * gets nothing.
     */
    static void blockFeedback(ServerLevel level, Entity projectile, BlockPos pos) {
        var state = level.getBlockState(pos);
        if (state.isAir()) return;
        var point = Vec3.atCenterOf(pos);
        if (projectile != null && projectile.getDeltaMovement().lengthSqr() > 0.0D) {
            var motion = projectile.getDeltaMovement();
            // The ray starts 0.1 behind the projectile and reaches one tick of motion ahead, so a
            // surface just behind it is still found. The hit point is pushed 0.02 out along the
            // face normal so particles appear outside the block.
            var hit = state.getCollisionShape(level, pos).clip(projectile.position().subtract(motion.normalize().scale(0.10D)), projectile.position().add(motion), pos);
            if (hit != null) point = hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i()).scale(0.02D));
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), point.x, point.y, point.z, 6, 0.04D, 0.04D, 0.04D, 0.03D);
        var sound = state.getSoundType(level, pos, projectile);
        PlayerUtil.playSoundToAll(level, point.x, point.y, point.z, 32.0D, sound.getHitSound(), SoundSource.PLAYERS, 2.0F, sound.getPitch());
    }

    // Skips part of the armor reduction and, if independent, the hurt cooldown.
    private static final class ArmorPiercingSource extends DamageSource {
        /**
         * Fraction of armor reduction removed by the listener in register: with 0.25, armor that
         * would block 8 damage blocks 6.
         */
        final float bypass;
        final boolean independent;

        ArmorPiercingSource(DamageSource base, float bypass, boolean independent) {
            super(base.typeHolder(), base.getDirectEntity(), base.getEntity());
            this.bypass = bypass;
            this.independent = independent;
        }

        @Override
        public boolean is(TagKey<DamageType> tag) {
            // Reporting the cooldown-bypass tag lets independent hits land during the target's
            // hurt cooldown.
            return independent && tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
        }
    }

    static boolean directDamage(
        ServerLevel level,
        Entity shooter,
        LivingEntity target,
        RegistryEntries.Bullet bullet,
        float damage
    ) {
        return directDamage(level, shooter, target, bullet, damage, false);
    }

    static boolean directDamage(
        ServerLevel level,
        Entity shooter,
        LivingEntity target,
        RegistryEntries.Bullet bullet,
        float damage,
        boolean independent
    ) {
        return directDamage(level, shooter, target, bullet, damage, independent, "");
    }

    static boolean directDamage(
        ServerLevel level,
        Entity shooter,
        LivingEntity target,
        RegistryEntries.Bullet bullet,
        float damage,
        boolean independent,
        String cartridge
    ) {
        var source = source(
            level,
            shooter,
            bullet.bypassBulletproof() ? "penetrating_bullet" : "bullet"
        );
        // The wrapper is added only when there is a bypass or independence to carry; a bullet
        // without penetration gets bypass 0.
        if (bullet.penetration() != null || independent) source = new ArmorPiercingSource(
            source,
            bullet.penetration() == null ? 0.0F : bullet.penetration().armorReductionBypass(),
            independent
        );
        boolean damaged = target.hurtServer(
            level,
            source,
            damage
        );
        // Effects and cartridge fire follow only if the hurt call reports damage dealt, so blocked
        // or immune hits add nothing.
        if (damaged)
            special(level, target, bullet, cartridge);
        return damaged;
    }

    /**
     * Builds a source from the fenvilia damage type with that path, with owner as both direct and
     * causing entity; an unregistered type throws.
     */
    private static DamageSource source(
        ServerLevel level,
        Entity owner,
        String id
    ) {
        return new DamageSource(
            level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ResourceKey.create(
                    Registries.DAMAGE_TYPE,
                    Identifier.fromNamespaceAndPath(
                        "fenvilia",
                        id
                    )
                )),
            owner,
            owner
        );
    }

    private static void special(
        ServerLevel level,
        LivingEntity target,
        RegistryEntries.Bullet bullet,
        String cartridge
    ) {
        // CartridgeHits decides per cartridge and target whether the extras apply; false skips
        // both effects and fire.
        if (!CartridgeHits.special(level, cartridge, target.getUUID())) return;
        effects(
            target,
            bullet
        );
        if (!cartridge.isBlank() && bullet.fireSeconds() > 0)
            target.setRemainingFireTicks(bullet.fireSeconds() * 20);
    }

    private static void effects(
        LivingEntity target,
        RegistryEntries.Bullet bullet
    ) {
        // Levels in the bullet data are 1-based and become 0-based amplifiers: level 2 gives
        // amplifier 1. An unknown effect id throws.
        for (var effect : bullet.effects())
            target.addEffect(new MobEffectInstance(
                BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(effect.effect())).orElseThrow(),
                effect.duration(),
                effect.level() - 1,
                false,
                false,
                true
            ));
    }

    private static void ignite(
        ServerLevel level,
        BlockPos pos,
        LivingEntity shooter
    ) {
        // TNT is primed through its own fire handler and removed. Otherwise one fire block is
        // placed in the first loaded adjacent air space, in Direction order, where fire can
        // survive and a player shooter may build.
        if (level.getBlockState(pos).is(Blocks.TNT)) {
            level.getBlockState(pos).onCaughtFire(level, pos, Direction.UP, shooter);
            level.removeBlock(pos, false);
            return;
        }
        for (var direction : Direction.values()) {
            var target = pos.relative(direction);
            if (level.hasChunkAt(target) && level.getBlockState(target).isAir()) {
                var fire = BaseFireBlock.getState(level, target);
                if (fire.canSurvive(level, target) && (!(shooter instanceof Player player) || player.mayUseItemAt(target, direction, player.getMainHandItem()))) {
                    level.setBlockAndUpdate(target, fire);
                    return;
                }
            }
        }
    }

    private static void explode(
        ServerLevel level,
        Vec3 center,
        Entity shooter,
        RegistryEntries.Bullet bullet
    ) {
        explode(level, center, shooter, bullet, "");
    }

    private static void explode(
        ServerLevel level,
        Vec3 center,
        Entity shooter,
        RegistryEntries.Bullet bullet,
        String cartridge
    ) {
        // Nothing happens for a zero radius or when CartridgeHits.detonate declines.
        if (bullet.explosionRadius() <= 0.0F || !CartridgeHits.detonate(level, cartridge)) return;
        if (bullet.explosionRadius() <= 0.0F) return;
        particles(level, center, "fenvilia:explosion", 5, 0.05);
        particles(level, center, "fenvilia:smoke_dark", 5, 0.15);
        particles(level, center, "minecraft:explosion", 1, 1.0);
        particles(level, center, "fenvilia:sonic_wave", 1, 0.0);
        particles(level, center, "fenvilia:flash_light_gray", 1, 0.0);
        PlayerUtil.playSoundToAll(level, center.x, center.y, center.z, 48.0, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.0F, 1.0F);
        double radius = bullet.explosionRadius();
        var bounds = new AABB(center, center).inflate(radius);
        // Damage falls off linearly to the radius: radius 4, explosionDamage 10 and a box center 1
        // away give 10 × 0.75 = 7.5; targets at 4 or farther are skipped.
        for (var target : level.getEntitiesOfClass(LivingEntity.class, bounds)) {
            double distance = target.getBoundingBox().getCenter().distanceTo(center);
            if (distance >= radius) continue;
            // Blocks between the blast and the target shield it completely
            var ray = level.clip(new ClipContext(center, target.getBoundingBox().getCenter(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
            if (ray.getType() != HitResult.Type.MISS) continue;
            target.hurtServer(level, source(level, shooter, "bullet_blast"), (float)(bullet.explosionDamage() * (1.0D - distance / radius)));
        }
        // Block effects need a living shooter, a positive block radius and destruction enabled in
        // the level.
        if (shooter instanceof LivingEntity living && bullet.blockRadius() > 0.0F && BlockDestruction.enabled(level)) {
            // extent bounds a cube around the block holding the center, then the distance test
            // trims it to a sphere: blockRadius 2.5 gives extent 3, a 7×7×7 scan.
            int extent = (int)Math.ceil(bullet.blockRadius());
            var origin = BlockPos.containing(center);
            for (var pos : BlockPos.betweenClosed(origin.offset(-extent, -extent, -extent), origin.offset(extent, extent, extent))) {
                // pos.immutable() is needed because betweenClosed reuses one mutable position
                // across iterations.
                if (Vec3.atCenterOf(pos).distanceTo(center) <= bullet.blockRadius() && level.hasChunkAt(pos) && level.getBlockState(pos).is(Blocks.TNT))
                    ignite(level, pos.immutable(), living);
            }
            double diameter = bullet.blockRadius() * 2.0F;
            // The sphere shape is sized by diameter, twice blockRadius, in all three dimensions.
            BlockDestruction.apply(level, living, center, new Vec3(0.0, 0.0, 1.0), new DestructionShape("sphere", diameter, diameter, diameter), bullet.blockStrength(), new DestructionPolicy(false, false, 64, 0.1F, 0.0F, false, bullet.destructionFalloff()));
        }
    }

    private static void particles(ServerLevel level, Vec3 center, String id, int count, double speed) {
        // Ids that are not registered or are not simple particle types are skipped.
        var type = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(id));
        if (type instanceof SimpleParticleType particle)
            level.sendParticles(particle, true, false, center.x, center.y, center.z, count, 0.0, 0.0, 0.0, speed);
    }

    /**
     * Call once at setup; it registers the penetration and cartridge listeners, then the armor
     * bypass, deferred damage and cleanup listeners.
     */
    public static void register() {
        BulletPenetration.register();
        CartridgeHits.register();
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
            if (event.getSource() instanceof ArmorPiercingSource source)
                event.addReductionModifier(DamageContainer.Reduction.ARMOR, (container, amount) -> amount * (1.0F - source.bypass));
        });
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            var pending = PENDING.get(level);
            if (pending == null) return;
            pending.removeIf(hit -> {
                // Hits not yet due stay queued. Each due hit is removed whether or not it deals
                // damage, so a target that left, died or lacks the effect just loses the queued
                // damage.
                if (hit.due > level.getGameTime()) return false;
                if (level.getEntity(hit.target) instanceof LivingEntity target && target.isAlive()
                        && target.getEffect(SerumEffects.GENETIC_DESTABILIZER) instanceof MobEffectInstance effect
                        && effect.getAmplifier() >= 2) {
                    // The deferred hit uses the penetrating damage type with no armor bypass; the
                    // shooter is looked up again and is null if it is gone.
                    target.hurtServer(level, new ArmorPiercingSource(source(
                        level,
                        hit.shooter == null ? null : level.getEntity(hit.shooter),
                        "penetrating_bullet"
                    ), 0.0F, hit.independent), hit.damage);
                }
                return true;
            });
            if (pending.isEmpty()) PENDING.remove(level);
        });
        // Clearing on stop drops level references and hits that would outlive the server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> PENDING.clear());
    }

}
