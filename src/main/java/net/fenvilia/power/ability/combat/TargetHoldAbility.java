/*
 * Implements a server-side hold ability in which a caster grabs one living entity and keeps it in
 * place or in front of its aim. The entity comes from Targeting.hit, or in area mode from the
 * first suitable one near the caster, and may bring a group of nearby entities with it. firstTick
 * fills per-instance state, tick reads it every enabled tick and calls moveTarget for the primary
 * and each group member, and release, releaseAll and lastTick clear it. All per-instance state
 * lives in weak maps keyed by AbilityInstance: targets, groups and released. A static HELD map
 * stores short game-time leases, so held() can report whether an entity is currently being held.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.context.DataContextKeys;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * The configuration fields are immutable, so the per-instance hold state is kept in maps keyed by
 * the instance rather than in fields.
 */
public final class TargetHoldAbility extends Ability {

    /**
     * Every key is optional and has a default, so an empty object decodes to range 2.5, distance
     * 1.0 and every flag off. The five selection keys come from the MapCodec Selection.CODEC, so
     * they sit flat in the same object. This keeps the group at fifteen entries, within the
     * sixteen that RecordCodecBuilder.group accepts.
     */
    public static final MapCodec<TargetHoldAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> {
        return instance.group(
                Codec.doubleRange(0.1D, 128.0D).optionalFieldOf("range", 2.5D).forGetter(ability -> ability.range),
                Codec.doubleRange(0.1D, 16.0D).optionalFieldOf("distance", 1.0D).forGetter(ability -> ability.distance),
                Codec.BOOL.optionalFieldOf("allow_inside_blocks", false).forGetter(ability -> ability.inside),
                Codec.STRING.optionalFieldOf("excluded_entity_tag", "").forGetter(ability -> ability.excludedTag),
                Action.LIST_CODEC.optionalFieldOf("target_actions", List.of()).forGetter(ability -> ability.actions),
                Condition.CODEC.optionalFieldOf("target_condition").forGetter(ability -> ability.targetCondition),
                Identifier.CODEC.optionalFieldOf("distance_attachment").forGetter(ability -> ability.distanceAttachment),
                Codec.BOOL.optionalFieldOf("lock_position", false).forGetter(ability -> ability.lockPosition),
                Codec.BOOL.optionalFieldOf("smooth_motion", false).forGetter(ability -> ability.smoothMotion),
                ConditionalActions.CODEC.listOf().optionalFieldOf("conditional_target_actions", List.of()).forGetter(ability -> ability.conditionalActions),
                Codec.BOOL.optionalFieldOf("retarget", false).forGetter(ability -> ability.retarget),
                Selection.CODEC.forGetter(ability -> new Selection(ability.groupRadius, ability.areaRadius, ability.startAtTarget, ability.acquireWhileEnabled, ability.acquisitionCondition)),
                propertiesCodec(),
                stateCodec(),
                energyBarUsagesCodec()
        ).apply(instance, (range, distance, inside, excludedTag, actions, targetCondition, distanceAttachment, lockPosition, smoothMotion, conditionalActions, retarget, selection, properties, state, energyBarUsages) ->
                new TargetHoldAbility(range, distance, inside, excludedTag, actions, targetCondition, distanceAttachment, lockPosition, smoothMotion, conditionalActions, retarget, selection, properties, state, energyBarUsages));
    });

    /**
     * Holds the group and area radii, each limited to 0..20, where 0 turns that mode off, plus the
     * acquisition flags. The private constructor unpacks it into fields and does not keep it.
     */
    private record Selection(double group, double area, boolean startAtTarget, boolean acquireWhileEnabled, Optional<Condition> acquisitionCondition) {
        static final MapCodec<Selection> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.doubleRange(0D, 20D).optionalFieldOf("group_radius", 0D).forGetter(Selection::group),
                Codec.doubleRange(0D, 20D).optionalFieldOf("area_radius", 0D).forGetter(Selection::area),
                Codec.BOOL.optionalFieldOf("start_at_target", false).forGetter(Selection::startAtTarget),
                Codec.BOOL.optionalFieldOf("acquire_while_enabled", false).forGetter(Selection::acquireWhileEnabled),
                Condition.CODEC.optionalFieldOf("acquisition_condition").forGetter(Selection::acquisitionCondition)
        ).apply(i, Selection::new));
    }

    /**
     * Reach passed to Targeting.hit when acquiring, and also the base of the leash distance range
     * + length + 2 used by tick and target.
     */
    private final double range;
    /**
     * Hold length in blocks, used only when distanceAttachment is empty.
     */
    private final double distance;
    /**
     * When true, moveTarget skips both collision checks and may place targets inside blocks.
     */
    private final boolean inside;
    /**
     * When empty, no entity is excluded; otherwise entities carrying this tag are never acquired.
     */
    private final String excludedTag;
    /**
     * Run against every moved entity on every tick it is actually moved, after the move.
     */
    private final List<Action> actions;
    // Weak reference to a held entity together with its position at acquisition.
    private record Hold(WeakReference<LivingEntity> target, Vec3 anchor) {}
    /**
     * Primary hold per instance. Weak keys let entries vanish once an instance is no longer
     * referenced anywhere else.
     */
    private final Map<AbilityInstance<?>, Hold> targets = new WeakHashMap<>();
    /**
     * Extra members per instance, at most 128, each with its own anchor taken at acquisition.
     */
    private final Map<AbilityInstance<?>, List<Hold>> groups = new WeakHashMap<>();
    // Explicitly released instances; acquisition is suppressed until the ability stops.
    private final Set<AbilityInstance<?>> released = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * When both radii are positive, area mode wins. The group is gathered around the caster with
     * the larger radius, and moveTarget uses area placement.
     */
    private final double groupRadius;
    private final double areaRadius;
    private final Optional<Condition> targetCondition;
    /**
     * When present, its value is read as an Integer from PlayerAttachments and clamped to 0.1..128
     * blocks before use.
     */
    private final Optional<Identifier> distanceAttachment;
    private final boolean lockPosition;
    private final boolean smoothMotion;
    /**
     * Makes tick call firstTick on every enabled tick, so aiming at a new entity switches the
     * hold.
     */
    private final boolean retarget;
    private final boolean startAtTarget;
    /**
     * Makes tick call firstTick only while the instance holds nothing.
     */
    private final boolean acquireWhileEnabled;
    /**
     * Tested against the caster only in firstTick. Once a target is held, it no longer matters.
     */
    private final Optional<Condition> acquisitionCondition;
    private final List<ConditionalActions> conditionalActions;

    /**
     * Overload with no condition, attachment, flags, conditional actions or selection.
     */
    public TargetHoldAbility(double range, double distance, boolean inside, String excludedTag, List<Action> actions, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energyBarUsages) {
        this(range, distance, inside, excludedTag, actions, Optional.empty(), Optional.empty(), false, false, List.of(), false, properties, state, energyBarUsages);
    }

    public TargetHoldAbility(double range, double distance, boolean inside, String excludedTag, List<Action> actions, Optional<Condition> targetCondition, Optional<Identifier> distanceAttachment, boolean lockPosition, boolean smoothMotion, List<ConditionalActions> conditionalActions, boolean retarget, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energyBarUsages) {
        this(range, distance, inside, excludedTag, actions, targetCondition, distanceAttachment, lockPosition, smoothMotion, conditionalActions, retarget, 0D, 0D, properties, state, energyBarUsages);
    }

    /**
     * Overload that sets the radii but leaves startAtTarget and acquireWhileEnabled off and has no
     * acquisition condition.
     */
    public TargetHoldAbility(double range, double distance, boolean inside, String excludedTag, List<Action> actions, Optional<Condition> targetCondition, Optional<Identifier> distanceAttachment, boolean lockPosition, boolean smoothMotion, List<ConditionalActions> conditionalActions, boolean retarget, double groupRadius, double areaRadius, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energyBarUsages) {
        this(range, distance, inside, excludedTag, actions, targetCondition, distanceAttachment, lockPosition, smoothMotion, conditionalActions, retarget, new Selection(groupRadius, areaRadius, false, false, Optional.empty()), properties, state, energyBarUsages);
    }

    private TargetHoldAbility(double range, double distance, boolean inside, String excludedTag, List<Action> actions, Optional<Condition> targetCondition, Optional<Identifier> distanceAttachment, boolean lockPosition, boolean smoothMotion, List<ConditionalActions> conditionalActions, boolean retarget, Selection selection, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energyBarUsages) {
        super(properties, state, energyBarUsages);
        this.range = range;
        this.distance = distance;
        this.inside = inside;
        this.excludedTag = excludedTag;
        // Unmodifiable copies, so later changes to the caller's lists do not reach the ability.
        this.actions = List.copyOf(actions);
        this.targetCondition = targetCondition;
        this.distanceAttachment = distanceAttachment;
        this.lockPosition = lockPosition;
        this.smoothMotion = smoothMotion;
        this.conditionalActions = List.copyOf(conditionalActions);
        this.retarget = retarget;
        this.groupRadius = selection.group;
        this.areaRadius = selection.area;
        this.startAtTarget = selection.startAtTarget;
        this.acquireWhileEnabled = selection.acquireWhileEnabled;
        this.acquisitionCondition = selection.acquisitionCondition;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.TARGET_HOLD.get();
    }

    /**
     * Picks a primary target and, in group or area mode, its companions. It returns without
     * touching state when the instance was released, the caster is not on a server level, the
     * caster fails acquisitionCondition, or no valid living entity is found.
     */
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (released.contains(instance) || !(entity.level() instanceof ServerLevel level)) return;
        // With no acquisition condition set, orElse(true) lets acquisition proceed.
        if (!acquisitionCondition.map(condition -> condition.test(DataContext.forAbility(entity, instance))).orElse(true)) return;
        HitResult hit = Targeting.hit(entity, this.range);
        // Area fallback applies only when nothing is held yet and the aim hit no entity. It then
        // takes the first entity the level query returns, filtered by the same rules as a normal
        // target. inflate grows the box on every side, so radius 3 around a 0.6-wide caster
        // searches a 6.6-wide box.
        if (this.areaRadius > 0D && !this.targets.containsKey(instance) && !(hit instanceof EntityHitResult)) {
            List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(this.areaRadius), e -> e != entity && e.isAlive() && !(e instanceof ArmorStand) && (this.excludedTag.isEmpty() || !e.entityTags().contains(this.excludedTag)) && this.targetCondition.map(c -> c.test(DataContext.forEntity(e))).orElse(true));
            if (!nearby.isEmpty()) hit = new EntityHitResult(nearby.getFirst());
        }
        // Also rejects an entity hit that is not a LivingEntity.
        if (!(hit instanceof EntityHitResult entityHit) || !(entityHit.getEntity() instanceof LivingEntity target)) return;
        if (!this.excludedTag.isEmpty() && target.entityTags().contains(this.excludedTag)) return;
        if (!this.targetCondition.map(condition -> condition.test(DataContext.forEntity(target))).orElse(true)) return;
        Hold existing = this.targets.get(instance);
        // Aiming at the entity already held keeps its anchor and group. Without this, retarget
        // would reset the anchors on every tick the aim stays on it.
        if (existing != null && existing.target.get() == target) return;
        // Removes this instance's leases from the old targets before replacing them, so held()
        // stops reporting them.
        unmark(instance);
        if (this.startAtTarget) this.distanceAttachment.ifPresent(id -> Targeting.initializeDistance(entity, id, Targeting.center(target)));
        // The anchor is the target's position at acquisition. lockPosition keeps it there, and
        // group and area placement measure from it.
        this.targets.put(instance, new Hold(new WeakReference<>(target), target.position()));
        if (this.groupRadius > 0D || this.areaRadius > 0D) {
            // With groupRadius 4 and areaRadius 0, the box is the target's box grown by 4 in each
            // direction. With any area radius, the box is the caster's box instead.
            LivingEntity center = this.areaRadius > 0D ? entity : target;
            double radius = Math.max(this.groupRadius, this.areaRadius);
            // The caster and the primary are excluded. The list is cut to 128 and stored as an
            // unmodifiable list of weak holds.
            this.groups.put(instance, level.getEntitiesOfClass(LivingEntity.class, center.getBoundingBox().inflate(radius), e -> e != entity && e != target && e.isAlive() && !(e instanceof ArmorStand) && (this.excludedTag.isEmpty() || !e.entityTags().contains(this.excludedTag)) && this.targetCondition.map(c -> c.test(DataContext.forEntity(e))).orElse(true)).stream().limit(128).map(e -> new Hold(new WeakReference<>(e), e.position())).toList());
        }
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (!enabled || released.contains(instance) || !(entity.level() instanceof ServerLevel level)) return true;
        // Reads as retarget || (acquireWhileEnabled && nothing held), because && binds tighter
        // than ||.
        if (this.retarget || this.acquireWhileEnabled && !this.targets.containsKey(instance)) firstTick(entity, instance);
        Hold ref = this.targets.get(instance);
        LivingEntity target = ref == null ? null : ref.target.get();
        double length = this.distanceAttachment.map(id -> ((Integer)PlayerAttachments.get(entity, id.toString())).doubleValue()).orElse(this.distance);
        // For example, an attachment value of 200 becomes 128, and with no attachment the default
        // distance 1.0 is used as is.
        length = Math.clamp(length, 0.1D, 128D);
        // Leash check: with range 2.5 and length 1, the target is dropped beyond 5.5 blocks,
        // compared as squared distance 30.25. A failure clears leases, the primary and the group,
        // but not released, so acquisition can still retry.
        if (target == null || !target.isAlive() || target.level() != level || target.distanceToSqr(entity) > Math.pow(this.range + length + 2D, 2D) || !this.targetCondition.map(condition -> condition.test(DataContext.forEntity(target))).orElse(true)) {
            unmark(instance);
            this.targets.remove(instance);
            this.groups.remove(instance);
            return true;
        }
        // The primary passes its own anchor as primaryAnchor, so its group offset in moveTarget is
        // zero.
        moveTarget(entity, instance, target, ref, ref.anchor, length, level);
        for (Hold other : this.groups.getOrDefault(instance, List.of())) {
            LivingEntity member = other.target.get();
            // Dead, unloaded or out-of-leash members are skipped for this tick but stay in the
            // list.
            if (member == null || !member.isAlive() || member.level() != level || member.distanceToSqr(entity) >= Math.pow(this.range + length + 2D, 2D)) continue;
            moveTarget(entity, instance, member, other, ref.anchor, length, level);
        }
        return true;
    }

    // Per-entity leases from each holding instance, each valid until the stored game time.
    private static final Map<LivingEntity, Map<AbilityInstance<?>, Long>> HELD = new WeakHashMap<>();

    /**
     * Prunes expired leases for the entity and reports whether any remain. moveTarget stamps now +
     * 2, so a move at game time 100 keeps held() true through 102 and false from 103. Leases are
     * only pruned when this method is queried.
     */
    public static boolean held(LivingEntity entity) {
        Map<AbilityInstance<?>, Long> map = HELD.get(entity);
        if (map == null) return false;
        map.values().removeIf(v -> v < entity.level().getGameTime());
        if (map.isEmpty()) { HELD.remove(entity); return false; }
        return true;
    }

    /**
     * Removes only this instance's lease from each still-loaded held entity. Leases from other
     * instances on the same entity stay.
     */
    private void unmark(AbilityInstance<?> instance) {
        // Copied into an ArrayList because the stored group list is unmodifiable and the primary
        // is appended.
        List<Hold> refs = new ArrayList<>(this.groups.getOrDefault(instance, List.of()));
        Hold primary = this.targets.get(instance);
        if (primary != null) refs.add(primary);
        for (Hold ref : refs) {
            LivingEntity target = ref.target.get();
            if (target == null) continue;
            Map<AbilityInstance<?>, Long> map = HELD.get(target);
            if (map == null) continue;
            map.remove(instance);
            // An empty inner map is dropped so held() returns false at once.
            if (map.isEmpty()) HELD.remove(target);
        }
    }

    private void moveTarget(LivingEntity entity, AbilityInstance<?> instance, LivingEntity target, Hold ref, Vec3 primaryAnchor, double length, ServerLevel level) {
        // The lease is refreshed before the collision check, so a target blocked this tick still
        // counts as held.
        HELD.computeIfAbsent(target, ignored -> new WeakHashMap<>()).put(instance, level.getGameTime() + 2L);
        // The aim point is lowered by half the target's height so its middle sits on the aim line.
        // Eyes at y 65.62 looking level with length 2 and a 1.8-tall target give a point two
        // blocks ahead at y 64.72.
        Vec3 point = this.lockPosition ? ref.anchor : entity.getEyePosition().add(entity.getLookAngle().scale(length)).add(0D, -target.getBbHeight() / 2D, 0D);
        // Area mode ignores the aim and lifts each entity one block above its anchor. Group mode
        // shifts the aim point by the member's anchor minus the primary's, so a member anchored 3
        // blocks east stays 3 blocks east of the aim point.
        if (this.areaRadius > 0D && !this.lockPosition) point = ref.anchor.add(0D, 1D, 0D);
        else if (this.groupRadius > 0D && !this.lockPosition) point = point.add(ref.anchor.subtract(primaryAnchor));
        // If the target's box would collide at the point, the target is not moved and no actions
        // run this tick.
        if (!this.inside && !level.noCollision(target, target.getBoundingBox().move(point.subtract(target.position())))) return;
        Vec3 destination = point;
        // Moves 35% of the remaining gap, capped at 2 blocks: a 4-block gap gives a 1.4-block
        // step, and a 10-block gap gives 3.5, capped to 2.
        if (this.smoothMotion) {
            Vec3 delta = point.subtract(target.position()).scale(0.35D);
            if (delta.length() > 2D) delta = delta.normalize().scale(2D);
            destination = target.position().add(delta);
            // The partial step is checked again only for players. Other entities receive it as
            // motion instead of a teleport.
            if (!this.inside && target instanceof ServerPlayer && !level.noCollision(target, target.getBoundingBox().move(destination.subtract(target.position())))) return;
        }
        // The player moves with zero velocity. Rotation is marked relative with a zero change, so
        // the player's view direction is kept.
        if (target instanceof ServerPlayer player) player.connection.teleport(new PositionMoveRotation(destination, Vec3.ZERO, 0F, 0F), Relative.ROTATION);
        else if (this.smoothMotion) DirectedMotionAbility.motion(target, destination.subtract(target.position()));
        else {
            // Non-player entities without smooth motion are teleported straight to the point, then
            // passed a zero vector through DirectedMotionAbility.motion.
            target.teleportTo(destination.x, destination.y, destination.z);
            DirectedMotionAbility.motion(target, Vec3.ZERO);
        }
        // Clears fall distance gathered while being carried.
        target.resetFallDistance();
        // Actions see the held entity as the context entity and the caster as SOURCE.
        DataContext context = DataContext.forEntity(target).copy().with(DataContextKeys.SOURCE, entity);
        Action.runList(this.actions, context);
        // Each condition is tested against the caster and instance, while its actions run on the
        // held entity's context.
        for (ConditionalActions definition : this.conditionalActions)
            if (definition.condition.test(DataContext.forAbility(entity, instance))) Action.runList(definition.actions, context);
    }

    /**
     * Full reset, including released, so the next activation can acquire again.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        unmark(instance);
        this.targets.remove(instance);
        this.groups.remove(instance);
        this.released.remove(instance);
    }

    /**
     * Returns the still-loaded group members followed by the primary, and drops the whole hold.
     */
    public List<LivingEntity> releaseAll(AbilityInstance<?> instance) {
        unmark(instance);
        // This local list hides the released field, which is why the set is reached as
        // this.released below.
        List<LivingEntity> released = new ArrayList<>();
        for (Hold ref : this.groups.getOrDefault(instance, List.of())) if (ref.target.get() != null) released.add(ref.target.get());
        this.groups.remove(instance);
        Hold primary = this.targets.remove(instance);
        if (primary != null && primary.target.get() != null) released.add(primary.target.get());
        // The instance is marked released only when something was actually let go, so an empty
        // release does not block later acquisition.
        if (!released.isEmpty()) this.released.add(instance);
        return released;
    }

    /**
     * Read-only version of tick's validity test. It returns the primary or null and never clears
     * state, and it also returns null after a release.
     */
    public LivingEntity target(LivingEntity caster, AbilityInstance<?> instance) {
        Hold ref = this.targets.get(instance);
        LivingEntity target = ref == null ? null : ref.target.get();
        double length = this.distanceAttachment.map(id -> ((Integer)PlayerAttachments.get(caster, id.toString())).doubleValue()).orElse(this.distance);
        return !this.released.contains(instance)
                && target != null && target.isAlive() && target.level() == caster.level()
                && target.distanceToSqr(caster) <= Math.pow(this.range + Math.clamp(length, 0.1D, 128D) + 2D, 2D)
                && this.targetCondition.map(condition -> condition.test(DataContext.forEntity(target))).orElse(true)
                ? target : null;
    }

    /**
     * Drops the group without returning it and returns only the primary, which may be null if
     * unloaded. The instance is marked released only when a primary hold existed.
     */
    public LivingEntity release(AbilityInstance<?> instance) {
        unmark(instance);
        this.groups.remove(instance);
        Hold ref = this.targets.remove(instance);
        if (ref != null) this.released.add(instance);
        return ref == null ? null : ref.target.get();
    }

    /**
     * Both keys are required; unlike the ability's own settings, they have no defaults.
     */
    public record ConditionalActions(Condition condition, List<Action> actions) {
        static final Codec<ConditionalActions> CODEC = RecordCodecBuilder.create(i -> i.group(
                Condition.CODEC.fieldOf("condition").forGetter(ConditionalActions::condition),
                Action.LIST_CODEC.fieldOf("actions").forGetter(ConditionalActions::actions)
        ).apply(i, ConditionalActions::new));
    }

    /**
     * Exposes CODEC and registers the documentation text for the ability's settings.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<TargetHoldAbility> {
        public MapCodec<TargetHoldAbility> codec() { return CODEC; }

        public void addDocumentation(CodecDocumentationBuilder<Ability, TargetHoldAbility> builder, HolderLookup.Provider registries) {
            builder.addOptional("target_condition", SettingType.simple("Condition"), "Condition a target must satisfy.");
            builder.addOptional("distance_attachment", SettingType.simple("String"), "Data attachment storing the hold distance in blocks.");
            builder.addOptional("lock_position", SettingType.simple("Boolean"), "Keep the target at the original anchor instead of following the caster aim.");
            builder.addOptional("smooth_motion", SettingType.simple("Boolean"), "Approach the hold point gradually instead of moving there immediately.");
            builder.addOptional("conditional_target_actions", SettingType.simple("List"), "Condition and action groups evaluated on the held target.");
            builder.addOptional("retarget", SettingType.simple("Boolean"), "Allow selecting a new target during the same hold.");
            builder.addOptional("acquire_while_enabled", TYPE_BOOLEAN, "Retry acquisition while active and empty; never switch a held target or reacquire after an explicit throw.", false);
            builder.addOptional("acquisition_condition", SettingType.simple("Condition"), "Caster condition checked only when acquiring a target, not while maintaining a grip.");
            builder.setDescription("Acquire one aimed living target at activation, then hold it distance blocks in front of the eyes. range limits acquisition. Optional target_actions, excluded_entity_tag and allow_inside_blocks. Releases on death, distance, dimension change or ability stop; an explicit release/throw suppresses reacquisition until ability stop. No global scans.");
            builder.addOptional("range", SettingType.doubleRange(0.1D, 128D), "Maximum acquisition range.", 2.5D);
            builder.addOptional("distance", SettingType.doubleRange(0.1D, 16D), "Distance ahead of the caster's eyes.", 1);
            builder.addOptional("allow_inside_blocks", SettingType.simple("boolean"), "Allow held targets inside solid blocks for phasing effects.", false);
            builder.add("excluded_entity_tag", SettingType.simple("string"), "Optional entity scoreboard tag that cannot be acquired.");
            builder.add("target_actions", SettingType.simple("actions"), "Optional native actions applied to the held target each active tick.");
            builder.addOptional("group_radius", TYPE_DOUBLE, "Acquire a bounded group around the aimed target, preserving their spacing.", 0);
            builder.addOptional("area_radius", TYPE_DOUBLE, "Acquire nearby living targets around the caster and lift them in place.", 0);
            builder.addOptional("start_at_target", TYPE_BOOLEAN, "Initialize distance_attachment from the acquired target, then retain manual distance changes until acquiring a different target.", false);
        }
    }
}
