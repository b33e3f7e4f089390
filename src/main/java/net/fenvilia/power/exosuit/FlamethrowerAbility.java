/*
 * Runs a two-arm flamethrower on the server each tick. It works out which arms may fire from the
 * ability's conditions, status blocks and the left and right trigger and aim abilities, then lets
 * Flamethrowers.consume spend fuel and trim that set. It casts one block-clipped ray per firing
 * arm. A per-instance State stops a second run in the same game tick and spaces damage pulses by
 * hit_interval, and particles go out only on ticks divisible by four. Hits from both arms are
 * tallied per target and applied in one damage call, with ignition around each ray's end, and
 * SUIT_FLAME_ACTIVE mirrors whether any arm fired.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class FlamethrowerAbility extends Ability {

    /**
     * Range is limited to 1–32 blocks (default 12), damage to 0–100 (default 4) and hit_interval
     * to 1–100 ticks (default 10), so out-of-range values fail decoding.
     */
    public static final MapCodec<FlamethrowerAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(1, 32).optionalFieldOf("range", 12D).forGetter(a -> a.range),
            Codec.floatRange(0, 100).optionalFieldOf("damage", 4F).forGetter(a -> a.damage),
            Codec.intRange(1, 100).optionalFieldOf("hit_interval", 10).forGetter(a -> a.interval),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, FlamethrowerAbility::new));

    /**
     * tick is the last game tick handled and starts at Long.MIN_VALUE so the first call always
     * runs; nextHit is the earliest tick for the next damage pulse; firing records whether any arm
     * fired on the last handled tick.
     */
    private static final class State {
        long tick = Long.MIN_VALUE;
        long nextHit;
        boolean firing;
    }

    private final double range;
    private final float damage;
    private final int interval;
    /**
     * Weak keys let entries for discarded instances be collected, and lastTick also removes them.
     */
    private final Map<AbilityInstance<?>, State> states = new WeakHashMap<>();

    public FlamethrowerAbility(double range, float damage, int interval, AbilityProperties properties,
                               AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.range = range;
        this.damage = damage;
        this.interval = interval;
    }

    /**
     * An arm counts as aimed only once its flame_aim_<side> ability is enabled and its animation
     * timer has reached 4.
     */
    private boolean raised(final AbilityInstance<?> instance, final String side) {
        final var aim = AbilityLookup.get(instance.getPowerInstance(), "flame_aim_" + side);
        return aim != null && aim.isEnabled() && aim.getAnimationTimerValue() >= 4;
    }

    private boolean enabled(final AbilityInstance<?> instance, final String key) {
        final var ability = AbilityLookup.get(instance.getPowerInstance(), key);
        return ability != null && ability.isEnabled();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean conditionsMet) {
        // On the client this returns without doing anything, so fuel, damage and particles are
        // handled only by the server.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        var state = states.computeIfAbsent(instance, k -> new State());
        final long gameTime = level.getGameTime();
        // Guards against a second run in one game tick, which would otherwise spend fuel twice.
        if (state.tick == gameTime) return true;
        state.tick = gameTime;
        // Bit 1 is the left arm and bit 2 the right arm, and any block zeroes both. For example,
        // with the left trigger enabled, the left aim timer at 5 and the right trigger off, mask
        // is 1.
        int mask = conditionsMet && !entity.hasEffect(SerumEffects.FROZEN) && !StasisControl.itemsBlocked(entity)
                && !PreventActionsAbility.blocked(entity)
                ? (enabled(instance, "flame_left") && raised(instance, "left") ? 1 : 0)
                | (enabled(instance, "flame_right") && raised(instance, "right") ? 2 : 0) : 0;
        // consume may drop arms that lack fuel or an installed module, and it spends fuel for the
        // arms it keeps.
        mask = Flamethrowers.consume(entity, mask);
        // The flag is written only when its value changes, not on every tick.
        if (instance.getOrDefault(FenviliaAbilities.SUIT_FLAME_ACTIVE.get(), false) != (mask != 0))
            instance.set(FenviliaAbilities.SUIT_FLAME_ACTIVE.get(), mask != 0);
        if (mask == 0) {
            state.firing = false;
            return true;
        }
        // A fresh start sets nextHit to now, so the first firing tick is a damage pulse at once.
        if (!state.firing) {
            state.nextHit = gameTime;
            state.firing = true;
        }
        // Damage and ignition only on hit pulses; particles every fourth tick.
        final boolean hitPulse = gameTime >= state.nextHit;
        // With interval 10 and firing from tick 100, pulses land on ticks 100, 110, 120 and so on
        // for as long as firing continues.
        if (hitPulse) state.nextHit = gameTime + interval;
        // Passing 0 damage on non-pulse ticks makes fire() skip entity hits and ignition.
        fire(level, entity, mask, range, hitPulse ? damage : 0F, gameTime % 4L == 0L);
        return true;
    }

    /**
     * Casts one ray per set bit of mask. With damage 0 it only sends particles, and with particles
     * false it only hurts and ignites.
     */
    public static void fire(ServerLevel level, LivingEntity entity, int mask, double range, float damage, boolean particles) {
        final Vec3 look = entity.getLookAngle();
        // This is the look vector turned a quarter-turn in the horizontal plane, and it offsets
        // the two arm origins sideways.
        final Vec3 left = new Vec3(look.z, 0, -look.x).normalize();
        // The particle is looked up only when particles are wanted; an unregistered id or a
        // non-simple type leaves flame null, and then no particles are sent.
        final ParticleType<?> particleType = particles ? BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:fire2")) : null;
        final SimpleParticleType flame = particleType instanceof SimpleParticleType s ? s : null;
        // One ignition seed shared by both arms.
        long fireSeed = level.getRandom().nextLong();

        // Counts how many arm rays crossed each target, so a target caught in both beams takes
        // double damage in one hurt call.
        final Map<LivingEntity, Integer> hits = new HashMap<>();
        for (int arm : new int[]{1, 2}) {
            if ((mask & arm) == 0) continue;
            // Each origin sits 0.35 below the eyes, 0.38 to the left for arm 1 and 0.38 to the
            // right for arm 2.
            final Vec3 start = entity.getEyePosition().add(0D, -0.35D, 0D)
                    .add(left.scale(arm == 1 ? 0.38D : -0.38D));
            Vec3 end = start.add(look.scale(range));
            // Clips against block collision shapes and ignores fluids; a block hit shortens the
            // ray to the impact point, so flames stop at walls.
            var clip = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (clip.getType() != HitResult.Type.MISS) end = clip.getLocation();

            if (flame != null) {
                // One particle packet every 1.2 blocks along the ray.
                final double length = start.distanceTo(end);
                // For a ray 5 blocks long, packets go out at 0.9, 2.1, 3.3 and 4.5 blocks.
                for (double d = 0.9D; d < length; d += 1.2D) {
                    final Vec3 at = start.add(look.scale(d));
                    level.sendParticles(flame, true, false, at.x, at.y, at.z, 1, 0.08D, 0.08D, 0.08D, 0.015D);
                }
            }
            if (damage <= 0) continue;
            // The broad phase takes living entities in the ray's box grown by 0.55, leaving out
            // the shooter and dead entities.
            for (var target : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(0.55D),
                    e -> e != entity && e.isAlive())) {
                final var box = target.getBoundingBox().inflate(0.4D);
                // The narrow phase needs the target's box, grown by 0.4, to contain the origin or
                // be crossed by the segment.
                if (box.contains(start) || box.clip(start, end).isPresent()) hits.merge(target, 1, Integer::sum);
            }

            // On a miss this is the block holding the ray's end; on a block hit it is the
            // neighbour on the struck face.
            var impact = clip.getType() == HitResult.Type.MISS ? BlockPos.containing(end)
                    : clip.getBlockPos().relative(clip.getDirection());
            // Candidate positions pass through allowsIgnition with the shared seed and 0.50F.
            BlockDestruction.igniteArea(level, entity, impact, 1, 1,
                    p -> BlockDestruction.allowsIgnition(p, fireSeed, 0.50F));
        }

        if (damage > 0) {
            // lookupOrThrow and getOrThrow throw if the fenvilia:fire damage type is not
            // registered.
            final var type = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:fire")));
            final DamageSource source = new DamageSource(type, entity);
            hits.forEach((target, count) -> {
                // Burning is raised to at least 100 ticks only when hurtServer reports the hit
                // landed, and a longer burn is kept. With damage 4 and both arms hitting, the
                // target takes one call for 8.
                if (target.hurtServer(level, source, damage * count)) target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 100));
            });
        }
    }

    @Override
    public void lastTick(final LivingEntity entity, final AbilityInstance<?> instance) {
        // Dropping the State means the next activation starts fresh and its first tick is a pulse.
        states.remove(instance);
        if (!entity.level().isClientSide()) instance.set(FenviliaAbilities.SUIT_FLAME_ACTIVE.get(), false);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.SUIT_FLAMETHROWER.get();
    }

    /**
     * The documented defaults match the defaults in CODEC.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<FlamethrowerAbility> {
        @Override
        public MapCodec<FlamethrowerAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(final CodecDocumentationBuilder<Ability, FlamethrowerAbility> builder, final HolderLookup.Provider registries) {
            builder.setDescription("Physical Mark 1 flamethrowers. Reads flame_left/right native input abilities, pays one shared chest fuel unit per firing arm/tick, runs from physical fuel without a suit RF requirement. Native fire damage is summed per target per pulse so both arms work together. Block clipping, shared griefing rules and forced Pyrokinesis fire2 particles; bounded local rays only.");
            builder.addOptional("range", SettingType.simple("Number"), "Flame reach in blocks.", 12);
            builder.addOptional("damage", SettingType.simple("Number"), "Damage per arm and pulse.", 4);
            builder.addOptional("hit_interval", SettingType.simple("Integer"), "Ticks between damage pulses.", 10);
        }
    }
}
