/*
 * Breaks blocks near or ahead of a living entity on the server, using a configured shape, strength
 * and policy, and can run impact particles and actions after a successful break. With
 * before_movement off, each enabled tick calls destroy directly; with it on, tick only registers
 * the instance in MOVING, and the work runs from the post-tick listener and from beforeMove, which
 * takes a movement delta. On the client, beforeMove records velocity that a collision would block
 * in PENDING, and the tick listener re-applies it once the path is clear. registerEvents must be
 * called for the listeners, and so the before_movement mode, to take effect.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.context.DataContextKeys;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class BlockDestructionAbility extends Ability {

    /**
     * origin is a plain string here, but the constructor rejects anything outside its five known
     * values, so a bad origin fails while the codec builds the ability. range is capped to 0 to
     * 128 blocks and both tick intervals to 1 to 1200.
     */
    public static final MapCodec<BlockDestructionAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            DestructionShape.CODEC.fieldOf("shape").forGetter(ability -> ability.shape),
            FloatValueHolder.CODEC.fieldOf("strength").forGetter(ability -> ability.strength),
            DestructionPolicy.CODEC.optionalFieldOf("policy", new DestructionPolicy(false, true, 256)).forGetter(ability -> ability.policy),
            Codec.doubleRange(0D, 128D).optionalFieldOf("range", 4D).forGetter(ability -> ability.range),
            Codec.BOOL.optionalFieldOf("from_eyes", false).forGetter(ability -> ability.fromEyes),
            Codec.intRange(1, 1200).optionalFieldOf("interval_ticks", 1).forGetter(ability -> ability.interval),
            Codec.STRING.optionalFieldOf("origin", "target").forGetter(ability -> ability.origin),
            Codec.BOOL.optionalFieldOf("before_movement", false).forGetter(ability -> ability.beforeMovement),
            Codec.BOOL.optionalFieldOf("impact_particles", false).forGetter(ability -> ability.impactParticles),
            Codec.intRange(1, 1200).optionalFieldOf("impact_particle_interval_ticks", 10).forGetter(ability -> ability.impactParticleInterval),
            Action.LIST_CODEC.optionalFieldOf("impact_actions", java.util.List.of()).forGetter(ability -> ability.impactActions),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, BlockDestructionAbility::new));

    private final DestructionShape shape;
    private final FloatValueHolder strength;
    private final DestructionPolicy policy;
    /**
     * Read only by the default "target" origin when from_eyes is false, as the length of the look
     * ray.
     */
    private final double range;
    /**
     * Only consulted by the default "target" origin; the other origins ignore it.
     */
    private final boolean fromEyes;
    /**
     * destroy runs only on ticks where tickCount is a multiple of this, so a value of 20 acts on
     * ticks 0, 20, 40 and so on.
     */
    private final int interval;
    private final String origin;
    private final boolean beforeMovement;
    private final boolean impactParticles;
    /**
     * Measured against the level's game time, and throttles both impact particles and impact
     * actions.
     */
    private final int impactParticleInterval;
    private final java.util.List<Action> impactActions;
    /**
     * Game time of the last impact per instance; weak keys let entries go once an instance is no
     * longer referenced, and it is only touched from destroy on the server.
     */
    private static final java.util.Map<net.threetag.palladium.power.ability.AbilityInstance<?>, Long> LAST_IMPACT = new java.util.WeakHashMap<>();
    /**
     * Per entity, the before_movement instances keyed by ability reference, held weakly so stale
     * instances can be pruned by the tick listener; inner maps are ConcurrentHashMaps created in
     * tick.
     */
    private static final Map<LivingEntity, Map<AbilityReference, WeakReference<AbilityInstance<?>>>> MOVING = Collections.synchronizedMap(new WeakHashMap<>());
    // Client-side velocity remembered when movement was blocked, re-applied once the path is clear again
    private record PendingMotion(Vec3 velocity, int tick) {}
    /**
     * Written only by the client branch of beforeMove and read or removed only by the client
     * branch of the tick listener.
     */
    private static final Map<LivingEntity, PendingMotion> PENDING = new WeakHashMap<>();

    public BlockDestructionAbility(DestructionShape shape, FloatValueHolder strength, DestructionPolicy policy, double range, boolean fromEyes, int interval, String origin, boolean beforeMovement,
                                   boolean impactParticles, int impactParticleInterval, java.util.List<Action> impactActions,
                                   AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.shape = shape;
        this.strength = strength;
        this.policy = policy;
        this.range = range;
        this.fromEyes = fromEyes;
        this.interval = interval;
        // Must match the cases handled in destroy; anything else would fall through to the
        // "target" branch there.
        if (!Set.of("target", "eyes", "feet", "body", "movement").contains(origin)) {
            throw new IllegalArgumentException("Unknown destruction origin: " + origin);
        }
        this.origin = origin;
        this.beforeMovement = beforeMovement;
        this.impactParticles = impactParticles;
        this.impactParticleInterval = impactParticleInterval;
        // Stored as an unmodifiable copy, so later changes to the decoded list do not reach this
        // ability.
        this.impactActions = java.util.List.copyOf(impactActions);
    }

    public static void registerEvents() {
        // Empties both server-side maps when the server stops, so entries do not carry into the
        // next server in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            MOVING.clear();
            LAST_IMPACT.clear();
        });
        // Client branch resolves queued motion; server branch runs destroy for every registered,
        // enabled before_movement instance of this entity.
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof LivingEntity entity)) {
                return;
            }
            var active = MOVING.get(entity);
            if (entity.level().isClientSide()) {
                var queued = PENDING.get(entity);
                if (queued == null) {
                    return;
                }
                // Queued motion is dropped when no registered instance is still alive and enabled,
                // or when it is more than 12 ticks old, e.g. recorded at tick 100 and discarded at
                // tick 113.
                if (active == null || active.values().stream().noneMatch(ref -> ref.get() != null && ref.get().isEnabled())
                        || entity.tickCount - queued.tick > 12) {
                    PENDING.remove(entity);
                    return;
                }
                // A collision-free box stretched by the remembered velocity means the blocking
                // blocks are gone on the client.
                if (entity.level().noCollision(entity, entity.getBoundingBox().expandTowards(queued.velocity))) {
                    var current = entity.getDeltaMovement();
                    // Restores velocity only if the entity has slowed below half the remembered
                    // squared speed (a remembered speed of 1 allows restoring at 0.6, since 0.36 <
                    // 0.5, but not at 0.8) and the remembered direction is within about 60 degrees
                    // of the look direction.
                    if (current.lengthSqr() < queued.velocity.lengthSqr() * 0.5 && queued.velocity.normalize().dot(entity.getLookAngle()) > 0.5) {
                        entity.setDeltaMovement(queued.velocity);
                    }
                    PENDING.remove(entity);
                }
                return;
            }
            if (active == null) {
                return;
            }
            // Prunes references whose instance has been collected before running destruction.
            active.values().removeIf(ref -> ref.get() == null);
            // Iterates a snapshot, so removals from the map during destroy do not affect this
            // loop.
            for (var ref : java.util.List.copyOf(active.values())) {
                var instance = ref.get();
                if (instance != null && instance.isEnabled()) {
                    ((BlockDestructionAbility) instance.getAbility()).destroy(entity, instance);
                }
            }
            // Drops the entity's entry once nothing is registered, keeping MOVING limited to
            // entities with active instances.
            if (active.isEmpty()) {
                MOVING.remove(entity);
            }
        });
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // In before_movement mode, gives one immediate server-side pass on activation; destroy's
        // interval check still applies.
        if (beforeMovement && entity.level() instanceof ServerLevel) {
            destroy(entity, instance);
        }
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.BLOCK_DESTRUCTION.get();
    }

    /**
     * Before_movement mode only registers or unregisters here, re-registering when the stored
     * reference is cleared or points at another instance; otherwise it destroys on each enabled
     * tick. Always returns true.
     */
    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (this.beforeMovement) {
            if (enabled) {
                var active = MOVING.computeIfAbsent(entity, unused -> new ConcurrentHashMap<>());
                var existing = active.get(instance.getReference());
                if (existing == null || existing.get() != instance) {
                    active.put(instance.getReference(), new WeakReference<>(instance));
                }
            } else {
                lastTick(entity, instance);
            }
        } else if (enabled) {
            this.destroy(entity, instance);
        }
        return true;
    }

    /**
     * Deltas with squared length below 0.000001 (speed under 0.001) are ignored. On the server
     * each enabled instance destroys along the delta; on the client a blocked path only records
     * the current velocity.
     */
    public static void beforeMove(LivingEntity entity, Vec3 delta) {
        var active = MOVING.get(entity);
        if (active == null || delta.lengthSqr() < 0.000001) {
            return;
        }
        for (var ref : java.util.List.copyOf(active.values())) {
            var instance = ref.get();
            if (instance != null && instance.isEnabled()) {
                if (entity.level() instanceof ServerLevel) {
                    ((BlockDestructionAbility) instance.getAbility()).destroy(entity, instance, delta);
                } else if (!entity.level().noCollision(entity, entity.getBoundingBox().expandTowards(delta))) {
                    var predicted = entity.getDeltaMovement();
                    // Keeps the fastest velocity seen within a 12-tick window: a new entry
                    // replaces the queued one if there is none, if it is older than 12 ticks, or
                    // if the new velocity is larger.
                    PENDING.compute(entity, (ignored, queued) ->
                            queued == null || entity.tickCount - queued.tick > 12 || predicted.lengthSqr() > queued.velocity.lengthSqr()
                                    ? new PendingMotion(predicted, entity.tickCount) : queued);
                }
            }
        }
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Unregisters this instance and removes the entity's map once it is empty.
        var active = MOVING.get(entity);
        if (active != null) {
            active.remove(instance.getReference());
            if (active.isEmpty()) {
                MOVING.remove(entity);
            }
        }
    }

    private void destroy(LivingEntity entity, AbilityInstance<?> instance) {
        // Uses the entity's current delta movement as the sweep direction for the "movement"
        // origin.
        destroy(entity, instance, entity.getDeltaMovement());
    }

    private void destroy(LivingEntity entity, AbilityInstance<?> instance, Vec3 movement) {
        // Runs only on interval ticks, only on a server level, and only when BlockDestruction
        // reports destruction enabled for that level.
        if (entity.tickCount % this.interval != 0 || !(entity.level() instanceof ServerLevel level) || !BlockDestruction.enabled(level)) {
            return;
        }
        var eyes = entity.getEyePosition();
        var direction = entity.getLookAngle();
        // "target" casts a ray from the eyes along the look direction for range blocks against
        // block colliders, ignoring fluids, and uses its hit location; with from_eyes set it uses
        // the eyes directly.
        var originPos = switch (origin) {
            case "eyes" -> eyes;
            case "feet" -> entity.position();
            case "body", "movement" -> entity.getBoundingBox().getCenter();
            default -> fromEyes ? eyes
                    : level.clip(new ClipContext(eyes, eyes.add(direction.scale(range)), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, entity)).getLocation();
        };
        // Evaluated on every call with the ability context, so the strength can change between
        // ticks.
        float strengthValue = this.strength.get(DataContext.forAbility(entity, instance));
        // The "movement" origin ignores originPos and sweeps boxes along the movement instead of
        // one shape from one point.
        var result = origin.equals("movement")
                ? sweep(level, entity, movement, strengthValue)
                : BlockDestruction.apply(level, entity, originPos, direction, shape, strengthValue, policy);
        long time = level.getGameTime();
        Long last = LAST_IMPACT.get(instance);
        // Fires only if there is something to emit, at least one block broke, and the interval has
        // passed: with an interval of 10 and a last impact at 100, time 105 is skipped and 110
        // fires.
        if ((this.impactParticles || !this.impactActions.isEmpty()) && result.destroyed() > 0 && (last == null || time - last >= this.impactParticleInterval)) {
            LAST_IMPACT.put(instance, time);
            // Impact effects are centred on the first destroyed block, not on the origin.
            Vec3 impact = Vec3.atCenterOf(result.firstDestroyed());
            if (this.impactParticles) {
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, impact.x, impact.y, impact.z, 1, 0, 0, 0, 0);
            }
            // Actions receive the first destroyed block position and its centre in their context.
            Action.runList(this.impactActions, DataContext.forAbility(entity, instance)
                    .with(DataContextKeys.BLOCK_POS, result.firstDestroyed()).with(DataContextKeys.POSITION, impact));
        }
    }

    /**
     * Steps boxes from the hitbox centre along the path, two samples per block. A 5-block span
     * gives 10 samples, indices 0 to 10, so 11 boxes. It stops when policy.maxBlocks is reached,
     * after 32768 scanned blocks, or when a call reports its scan limit exceeded, and it keeps the
     * first non-null destroyed position.
     */
    private BlockDestruction.Result sweep(ServerLevel level, LivingEntity entity, Vec3 movement, float strength) {
        // Below a movement length of 0.01 the look direction is used as the sweep direction.
        Vec3 forward = movement.lengthSqr() > 0.0001 ? movement.normalize() : entity.getLookAngle();
        // The path covers three ticks of movement plus the shape's length, capped at 64 blocks.
        Vec3 span = movement.scale(3.0).add(forward.scale(this.shape.length()));
        if (span.length() > 64) {
            span = span.normalize().scale(64);
        }
        int samples = Math.max(1, (int) Math.ceil(span.length() * 2));
        int scanned = 0;
        int destroyed = 0;
        BlockPos first = null;
        AABB hitbox = entity.getBoundingBox();
        // Each box is one block larger than the larger of the hitbox size and the shape size, so
        // the swept boxes include block edges.
        double side = Math.max(hitbox.getXsize(), this.shape.width()) + 1;
        double height = Math.max(hitbox.getYsize(), this.shape.height()) + 1;
        var broad = new DestructionShape("box", side, height, side);
        for (int index = 0; index <= samples && destroyed < policy.maxBlocks() && scanned < 32768; index++) {
            Vec3 center = hitbox.getCenter().add(span.scale((double) index / samples));
            // The origin is shifted half a side toward negative z and aimed along positive z.
            Vec3 origin = center.add(0, 0, -side / 2);
            // Each step receives only the remaining block budget: with a maximum of 256 and 200
            // already destroyed, the next call is limited to 56.
            var remaining = this.policy.withMaxBlocks(this.policy.maxBlocks() - destroyed);
            BlockDestruction.Result local = BlockDestruction.apply(level, entity, origin, new Vec3(0, 0, 1), broad, strength, remaining);
            scanned += local.scanned();
            destroyed += local.destroyed();
            if (first == null) {
                first = local.firstDestroyed();
            }
            if (local.scanLimitExceeded()) {
                return new BlockDestruction.Result(scanned, destroyed, true, first);
            }
        }
        return new BlockDestruction.Result(scanned, destroyed, false, first);
    }

    /**
     * Grows the hitbox on each axis by half the shortfall to the shape's width or height, never
     * shrinking it, then stretches it along twice the movement and along forward by the shape's
     * length. A 0.6-wide hitbox with a width-3 shape grows 1.2 per side to 3.
     */
    public static AABB movementBounds(AABB hitbox, Vec3 movement, Vec3 forward, DestructionShape shape) {
        AABB sideChannel = hitbox.inflate(Math.max(0, (shape.width() - hitbox.getXsize()) / 2D), Math.max(0, (shape.height() - hitbox.getYsize()) / 2D),
                Math.max(0, (shape.width() - hitbox.getZsize()) / 2D));
        return sideChannel.expandTowards(movement.scale(2D)).expandTowards(forward.scale(shape.length()));
    }

    /**
     * Provides the codec and the documentation entries for this ability type.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<BlockDestructionAbility> {

        @Override
        public MapCodec<BlockDestructionAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, BlockDestructionAbility> builder, HolderLookup.Provider provider) {
            builder.add("shape", SettingType.simple("JSON object"), "Shape used to select affected blocks.");
            builder.add("strength", SettingType.simple("Number"), "Destruction strength used by the configured block policy.");
            builder.addOptional("policy", SettingType.simple("JSON object"), "Destruction policy, including hardness limits and protection rules.");
            builder.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            builder.addOptional("from_eyes", SettingType.simple("Boolean"), "Measure the destruction origin from the entity eyes.");
            builder.addOptional("interval_ticks", SettingType.simple("Integer"), "Ticks between consecutive updates.");
            builder.addOptional("origin", SettingType.simple("String"), "Origin used for the destruction volume.");
            builder.addOptional("before_movement", SettingType.simple("Boolean"), "Evaluate destruction before movement rather than after movement.");
            builder.addOptional("impact_particles", SettingType.simple("Boolean"), "Particle actions emitted at the impact.");
            builder.addOptional("impact_particle_interval_ticks", SettingType.simple("Integer"), "Ticks between impact particle emissions.");
            builder.setDescription("Hardness destruction with origin target/eyes/feet/body/movement. Movement covers the swept hitbox including block edges; before_movement clears before collision. impact_particles emits an explosion only after successful destruction, limited by impact_particle_interval_ticks (default 10). policy.falloff accepts mode radial/lateral/none, core_radius (default 0.2), edge_strength (default 0.25). Falloff is off by default and affects block hardness only. Policy particle_chance controls debris and break sounds. Strength and protections remain shared; container contents drop independently.");
            builder.add("impact_actions", TYPE_ACTION_LIST, "Optional native actions after actual block destruction, throttled by impact_particle_interval_ticks. Empty by default; use for impact sounds and effects rather than idle particles.");
        }
    }
}
