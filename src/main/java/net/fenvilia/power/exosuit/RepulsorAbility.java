/*
 * Drives three emitters per ability instance on the server: left hand, right hand and chest. Each
 * tick reads the enabled input abilities to pick blast or beam for each channel and pays suit
 * energy while charging. It launches a RepulsorBolt when a full blast charge is released, and
 * pulses damage and block destruction along a ray while a beam is held. Charge state is kept per
 * instance in a weak map, while a packed int on the instance and per-channel entity data expose
 * progress to readers. Bolt impacts go through blastImpact into a static queue that the listener
 * added by register drains once per server tick.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.AIImplant;
import net.fenvilia.ai.AIPresentation;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.entity.RepulsorBolt;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.util.EntityUtil;

public final class RepulsorAbility extends Ability {
    public static final MapCodec<RepulsorAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, RepulsorAbility::new));

    public RepulsorAbility(AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
    }

    /**
     * Per-channel charge: ticks counts up to chargeTicks, mode is 0 idle, 1 blast or 2 beam, tier
     * is the tier the charge runs at, started is the tick the current mode began, and cancelled
     * latches until input is released or the mode or tier changes.
     */
    private static final class Channel {
        int ticks;
        int mode;
        int tier;
        long started;
        boolean cancelled;
    }

    private static final class State {
        /**
         * Long.MIN_VALUE never equals a real tick, so the first tick call always runs; nextBeamHit
         * is the earliest tick a held beam may pulse again.
         */
        long tick = Long.MIN_VALUE;
        long nextBeamHit;
        final Channel[] channels = {new Channel(), new Channel(), new Channel()};
    }

    /**
     * Weak keys let the state of dropped instances be collected; lastTick also removes entries
     * explicitly.
     */
    private final Map<AbilityInstance<?>, State> states = new WeakHashMap<>();

    private record BlastKey(ServerLevel level, LivingEntity owner, Entity target) {}
    private record BlastDamage(float amount, double knockback) {}
    /**
     * Pending bolt damage is keyed by level, owner and target, so several impacts on one target in
     * a tick merge into one hurt call; insertion order fixes the order they are applied.
     */
    private static final Map<BlastKey, BlastDamage> IMPACTS = new LinkedHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            // Copying and then clearing means impacts queued while these are applied land in the
            // empty map for the next tick, instead of changing the map being iterated.
            var hits = new LinkedHashMap<>(IMPACTS);
            IMPACTS.clear();
            hits.forEach((key, value) -> {
                // Knockback needs a living, still-alive target that accepted the damage; vanilla
                // knockback pushes opposite the given x/z, so owner minus target drives it away
                // from the owner.
                if (key.target.isAlive() && hurt(key.level, key.owner, key.target, value.amount) && key.target instanceof LivingEntity living) {
                    living.knockback(value.knockback, key.owner.getX() - living.getX(), key.owner.getZ() - living.getZ());
                }
            });
        });
        // Cleared on server stop so queued entries holding levels and entities do not carry into a
        // later session.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> IMPACTS.clear());
    }

    /**
     * Any block destruction and particles from pulse happen at once, but entity damage is only
     * queued. Merging sums the amounts and keeps the larger knockback, so two tier-1 hand bolts
     * hitting one target in the same tick deal 8 + 8 = 16 with knockback 0.55.
     */
    public static void blastImpact(ServerLevel level, LivingEntity owner, HitResult hit, int tier, boolean chest) {
        var victims = new HashMap<Entity, Float>();
        pulse(level, owner, hit, tier, chest, false, victims);
        victims.forEach((target, amount) -> IMPACTS.merge(new BlastKey(level, owner, target), new BlastDamage(amount, chest ? 1.25D : 0.55D), (old, next) -> new BlastDamage(old.amount + next.amount, Math.max(old.knockback, next.knockback))));
    }

    private static final String[] SIDES = {"left", "right", "chest"};

    /**
     * A key with no matching ability in the same power reads as off.
     */
    private static boolean on(AbilityInstance<?> instance, String key) {
        var other = AbilityLookup.get(instance.getPowerInstance(), key);
        return other != null && other.isEnabled();
    }

    /**
     * Channel 2 reads the Unibeam tier and channels 0 and 1 the hand tier, both from the chest
     * item; tick treats tier 0 as unusable.
     */
    public static int tier(LivingEntity entity, int channel) {
        var chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        return channel == 2 ? Unibeams.tier(chest) : HandRepulsors.tier(chest);
    }

    /**
     * Tables are indexed by tier - 1, so only tiers 1 to 3 are valid and tier 0 would throw; hands
     * use the same values for blast and beam.
     */
    public static int damage(int tier, boolean chest, boolean beam) {
        return (chest ? beam ? new int[]{15, 20, 25} : new int[]{44, 60, 88} : new int[]{8, 11, 14})[tier - 1];
    }
    public static int cost(int tier, boolean chest, boolean beam) {
        // Beam cost is paid on every tick the beam is held, while a blast's total cost is spread
        // over its charge by chargeCost.
        return beam ? (chest ? new int[]{25_000, 35_000, 50_000} : new int[]{5_500, 7_500, 12_000})[tier - 1] : blastCost(tier, chest);
    }
    public static double radius(int tier, boolean chest) {
        // Sphere radius in blocks; pulse doubles it into the destruction diameter.
        return (chest ? new double[]{2, 3, 4} : new double[]{1, 1.5, 2})[tier - 1];
    }
    public static int chargeTicks(boolean chest) {
        // Ticks to full charge; a beam also only fires once its ticks reach this value.
        return chest ? 66 : 10;
    }
    public static int blastCost(int tier, boolean chest) {
        return chest ? (new int[]{1_500_000, 2_250_000, 3_500_000})[tier - 1] : (new int[]{30_000, 70_000, 130_000})[tier - 1];
    }
    /**
     * Splits a blast's total into per-tick payments that sum exactly: each tick pays the
     * difference of floored running totals in whole units, scaled back by SCALE. Hand tier 1 has a
     * total of 300 over 10 ticks, so each tick pays 3000; chest tier 1 spreads 15000 over 66 ticks
     * at 227 or 228 units a tick, summing to 15000 over ticks 0 to 65.
     */
    private static int chargeCost(int tier, boolean chest, boolean beam, int ticks, int full) {
        if (beam) {
            return cost(tier, chest, true);
        }
        var total = blastCost(tier, chest) / RfUnits.SCALE;
        return (total * (ticks + 1) / full - total * ticks / full) * RfUnits.SCALE;
    }
    public static int hardness(int tier, boolean chest) {
        // Block hardness limit handed to BlockDestruction for this emitter.
        return (chest ? new int[]{8, 16, 25} : new int[]{2, 4, 8})[tier - 1];
    }


    /**
     * Runs tick early for each enabled instance, treating it as active; returning false keeps the
     * search from stopping at the first instance, and the once-per-tick guard in tick makes the
     * regular call later in the same tick do nothing.
     */
    public static void prepare(LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            AbilityLookup.anyMatch(entity, RepulsorAbility.class, instance -> {
                if (instance.isEnabled()) {
                    instance.getAbility().tick(entity, instance, true);
                }
                return false;
            });
        }
    }

    // State bits: 0-11 charge progress (4 per channel), 12-14 beam firing, 15-17 aiming.
    public static int state(LivingEntity entity) {
        // The one-element array lets the lambda write the result; returning true takes the first
        // matching instance, and 0 is returned when there is none.
        final int[] value = {0};
        AbilityLookup.anyMatch(entity, RepulsorAbility.class, instance -> {
            value[0] = instance.getOrDefault(FenviliaAbilities.SUIT_REPULSOR_STATE.get(), 0);
            return true;
        });
        return value[0];
    }

    /**
     * Four bits per channel hold 0 to 10; channel 1 at 7 is stored as 7 << 4 = 112, which shifts
     * back to 7.
     */
    public static int progress(LivingEntity entity, int channel) {
        return (state(entity) >> (channel * 4)) & 0xF;
    }

    public static boolean beam(LivingEntity entity, int channel) {
        return (state(entity) & (1 << (12 + channel))) != 0;
    }

    public static boolean aiming(LivingEntity entity, int channel) {
        return (state(entity) & (1 << (15 + channel))) != 0;
    }

    /**
     * Works at most once per ArcReactor tick per instance and always returns true; on the client
     * it does nothing.
     */
    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean active) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        var s = states.computeIfAbsent(instance, key -> new State());
        long now = ArcReactor.now();
        // prepare and the regular tick can both call this in one tick; only the first call does
        // any work.
        if (s.tick == now) {
            return true;
        }
        s.tick = now;
        int flags = 0;
        // beamPulse is decided once for all channels, so simultaneous beams pulse together.
        boolean beamPulse = now >= s.nextBeamHit;
        boolean anyBeam = false;
        var victims = new HashMap<Entity, Float>();
        // ready is shared by all channels: an inactive ability, a failed zero-cost energy check,
        // stasis, prevented actions or the frozen effect stop all three.
        boolean ready = active && SuitEnergy.pay(entity, 0) && !StasisControl.itemsBlocked(entity) && !PreventActionsAbility.blocked(entity) && !entity.hasEffect(SerumEffects.FROZEN);
        for (int n = 0; n < 3; n++) {
            var c = s.channels[n];
            int tier = tier(entity, n);
            boolean chest = n == 2;
            String side = SIDES[n];
            boolean blast = on(instance, chest ? "unibeam_blast_input" : "repulsor_blast_" + side);
            boolean beam = on(instance, chest ? "unibeam_beam_input" : "repulsor_beam_" + side);
            // Blast input wins if both blast and beam are enabled.
            int mode = blast ? 1 : beam ? 2 : 0;
            int full = chargeTicks(chest);
            // safe also needs a tier and a hand free of wrist-missile aiming (the right hand
            // checks aiming(false), the left aiming(true)); hand channels also need an empty hand.
            boolean safe = ready && tier > 0 && (n != 1 || !WristMissiles.aiming(entity, false)) && (n != 0 || !WristMissiles.aiming(entity, true)) && (chest || HandRepulsors.emptyHand(entity, n == 0));
            // A blast fires on release: the previous tick must have held a full, uncancelled blast
            // charge at the same tier, and the channel must still be safe and not sneaking. This
            // runs before the fields below are overwritten.
            if (c.mode == 1 && mode == 0 && c.ticks == full && !c.cancelled && safe && tier == c.tier && !entity.isShiftKeyDown()) {
                launch(level, entity, n, tier, chest);
            }
            // Changing mode or tier restarts the charge and lifts a cancel.
            if (c.mode != mode || c.tier != tier) {
                c.ticks = 0;
                c.cancelled = false;
                c.started = now;
            }
            c.mode = mode;
            c.tier = tier;
            if (mode == 0) {
                c.ticks = 0;
                c.cancelled = false;
                continue;
            }
            // Being unsafe or sneaking cancels the charge; since cancelled only clears on release
            // or a mode or tier change, charging does not resume by itself.
            if (!safe || entity.isShiftKeyDown()) {
                c.ticks = 0;
                c.cancelled = true;
                continue;
            }
            // The aiming bit is set for any active, safe channel, even before the arm is raised.
            flags |= 1 << (15 + n);
            var aim = chest ? null : AbilityLookup.get(instance.getPowerInstance(), "repulsor_aim_" + side);
            // Hands charge only once their aim ability is enabled and its animation timer reaches
            // 4; the chest counts as always raised.
            boolean raised = chest || (aim != null && aim.isEnabled() && aim.getAnimationTimerValue() >= 4);
            // The chest waits until at least one tick after its mode started.
            if (raised && !c.cancelled && (!chest || now > c.started)) {
                // A full blast charge is held at no cost, while a beam pays every tick.
                boolean needsPower = beam || c.ticks < full;
                // Failing to pay cancels the charge, which blocks further payment attempts, so the
                // warning is sent once per press rather than every tick.
                if (needsPower && !SuitEnergy.pay(entity, chargeCost(tier, chest, beam, c.ticks, full))) {
                    c.ticks = 0;
                    c.cancelled = true;
                    if (entity instanceof ServerPlayer player) {
                        var id = AIImplant.chip(player).get(AIComponents.IDENTITY.get());
                        if (id != null) AIPresentation.cautionWarning(player, id, "Insufficient suit power for " + (chest ? "Unibeam." : "hand repulsors."));
                    }
                } else {
                    c.ticks = Math.min(full, c.ticks + 1);
                    if (beam && c.ticks == full) {
                        flags |= 1 << (12 + n);
                        anyBeam = true;
                        // A beam damages only on pulse ticks, collecting into victims rather than
                        // hurting directly.
                        if (beamPulse) pulse(level, entity, trace(entity, n), tier, chest, true, victims);
                    }
                }
            }
            // Progress is scaled to 0 to 10; the chest at 33 of 66 ticks gives 5.
            int progress = Math.min(10, c.ticks * 10 / full);
            flags |= progress << (n * 4);
            setProgress(entity, n, progress);
        }
        // Without a beam the next pulse is due at once, so a fresh beam hits on the tick it
        // reaches full charge; while a beam fires, pulses come every 10 ticks.
        if (!anyBeam) s.nextBeamHit = now; else if (beamPulse) s.nextBeamHit = now + 10;
        // Applied after all channels so several beams on one target sum into a single hurt call.
        victims.forEach((target, amount) -> hurt(level, entity, target, amount));
        for (int n = 0; n < 3; n++) {
            // Channels that are not aiming show 0, except that while ready and sneaking their
            // stored charge decays by one per tick.
            if ((flags & (1 << (15 + n))) == 0) {
                setProgress(entity, n, ready && entity.isShiftKeyDown() ? Math.max(0, entity.getData(SuitTelemetry.charge(n)) - 1) : 0);
            }
        }
        // Only written when the packed value differs.
        if (instance.getOrDefault(FenviliaAbilities.SUIT_REPULSOR_STATE.get(), 0) != flags) {
            instance.set(FenviliaAbilities.SUIT_REPULSOR_STATE.get(), flags);
        }
        return true;
    }
    private static void launch(ServerLevel level, LivingEntity entity, int channel, int tier, boolean chest) {
        var bolt = new RepulsorBolt(FenviliaEntities.REPULSOR_BOLT.get(), level);
        // The bolt starts at the emitter origin with the look direction scaled to length 6; the
        // sound plays only if the level accepted the entity.
        bolt.configure(entity, origin(entity, channel), entity.getLookAngle().scale(6), tier, chest);
        if (level.addFreshEntity(bolt)) {
            sound(entity, "repulsor_blast", chest ? 2 : 1.2f, chest ? 0.75f : 1);
        }
    }
    private static void setProgress(LivingEntity entity, int n, int value) {
        var type = SuitTelemetry.charge(n);
        // Entity data is only set when the value changes.
        if (entity.getData(type) != value) {
            entity.setData(type, value);
        }
    }

    /**
     * The muzzle point sits 0.245 below the eyes for hands, 0.375 to either side along a
     * horizontal vector perpendicular to the look (channel 0 on the positive side); the chest is
     * centred 0.33975 below. It is then pushed forward along the look, and a block clip keeps it
     * out of walls, backing off 0.01 from any hit face.
     */
    public static Vec3 origin(LivingEntity entity, int channel) {
        var aim = entity.getLookAngle();
        var lateral = new Vec3(aim.z, 0, -aim.x).normalize();
        var start = entity.getEyePosition().add(0, channel == 2 ? -0.33975D : -0.245D, 0).add(lateral.scale(channel == 2 ? 0 : channel == 0 ? 0.375D : -0.375D));
        var end = start.add(aim.scale(channel == 2 ? 0.19328125D : 0.64203125D));
        var block = entity.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        return block.getType() == HitResult.Type.MISS ? end : block.getLocation().subtract(aim.scale(0.01));
    }

    public static HitResult trace(LivingEntity entity, int channel) {
        // The chest reaches 64 blocks and the hands 48; the owner is excluded from entity hits.
        double range = channel == 2 ? 64 : 48;
        var start = origin(entity, channel);
        return EntityUtil.rayTraceWithEntities(entity, start, start.add(entity.getLookAngle().scale(range)), range, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, candidate -> candidate != entity);
    }

    /**
     * This public form applies damage and knockback immediately.
     */
    public static void pulse(ServerLevel level, LivingEntity owner, HitResult hit, int tier, boolean chest, boolean beam) {
        pulse(level, owner, hit, tier, chest, beam, null);
    }

    /**
     * With victims given, entity damage is summed per entity into the map instead of applied; a
     * miss does nothing, and otherwise block destruction and particles happen at the hit point.
     */
    private static void pulse(ServerLevel level, LivingEntity owner, HitResult hit, int tier, boolean chest, boolean beam, Map<Entity, Float> victims) {
        if (hit.getType() == HitResult.Type.MISS) {
            return;
        }
        var center = hit.getLocation();
        if (hit instanceof EntityHitResult target && target.getEntity() != owner) {
            if (victims == null) {
                var hitSuccessfully = hurt(level, owner, target.getEntity(), damage(tier, chest, beam));
                // Only blasts knock back.
                if (hitSuccessfully && !beam && target.getEntity() instanceof LivingEntity living) {
                    living.knockback(chest ? 1.25D : 0.55D, owner.getX() - living.getX(), owner.getZ() - living.getZ());
                }
            } else {
                victims.merge(target.getEntity(), (float) damage(tier, chest, beam), Float::sum);
            }
        }
        // Only the chest and beams break blocks; a hand blast only damages.
        if (chest || beam) {
            double diameter = radius(tier, chest) * 2;
            BlockDestruction.apply(
                level,
                owner,
                center,
                owner.getLookAngle(),
                new DestructionShape("sphere", diameter, diameter, diameter),
                hardness(tier, chest),
                new DestructionPolicy(false, true, 256, 0.08f),
                position -> false
            );
        }
        // Particles are sent only for ids registered as simple particle types.
        for (String id : new String[]{"fenvilia:sonic_wave", "fenvilia:explosion"}) {
            if (BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(id)) instanceof SimpleParticleType type) {
                level.sendParticles(type, true, false, center.x, center.y, center.z, 1, 0, 0, 0, 0);
            }
        }
    }

    private static boolean hurt(ServerLevel level, LivingEntity owner, Entity target, float amount) {
        // lookupOrThrow and getOrThrow throw if the damage type is not registered.
        var type = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:laser")));
        return target.hurtServer(level, new DamageSource(type, owner), amount);
    }

    public static void sound(LivingEntity entity, String id, float volume, float pitch) {
        if (entity.level() instanceof ServerLevel l) {
            // Ids without a namespace get the fenvilia namespace.
            l.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvent.createVariableRangeEvent(Identifier.parse(id.contains(":") ? id : "fenvilia:" + id)), SoundSource.PLAYERS, volume, pitch);
        }
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Drops the charge state and, on the server, clears the packed flags and all three
        // telemetry values so readers see idle emitters.
        states.remove(instance);
        if (!entity.level().isClientSide()) {
            instance.set(FenviliaAbilities.SUIT_REPULSOR_STATE.get(), 0);
            for (int n = 0; n < 3; n++) setProgress(entity, n, 0);
        }
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.SUIT_REPULSOR.get();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<RepulsorAbility> {
        @Override
        public MapCodec<RepulsorAbility> codec() {
            return RepulsorAbility.CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, RepulsorAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Physical hand/chest emitters; cancellable paid charge, one blast per press and continuous beam pulses. Shared suit reserve, server-authoritative damage and protected destruction.");
        }
    }
}
