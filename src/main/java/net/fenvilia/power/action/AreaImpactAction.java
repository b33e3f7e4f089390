/*
 * Applies an impact on the server at a centre taken from the context block or entity, shifted by a
 * world-space offset. It first damages every qualifying living entity within a spherical radius
 * and runs target actions on it. When a block strength is set, it then breaks blocks through
 * BlockDestruction, either over the whole shape or limited to a block tag with a volume and count
 * cap. Last, it sets fire around the centre. One random seed per execution feeds a single ignition
 * gate, shared by destruction and the fire pass, so both use the same coverage pattern.
 */
package net.fenvilia.power.action;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.destruction.DestructionShape;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;

public final class AreaImpactAction extends Action {
    /**
     * The default shape is a sphere of 6 on each axis, and ignition is off unless ignite_radius or
     * the policy asks for it. An empty excluded_entity_tag means no exclusion. A lambda is used
     * instead of a method reference because thirteen fields are applied.
     */
    public static final MapCodec<AreaImpactAction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0.0, 128.0).optionalFieldOf("radius", 4.0).forGetter(a -> a.radius),
            Codec.floatRange(0.0F, 10000.0F).optionalFieldOf("damage", 0.0F).forGetter(a -> a.damage),
            Identifier.CODEC.optionalFieldOf("damage_type", Identifier.parse("fenvilia:sonic"))
                    .forGetter(a -> a.damageType),
            Codec.STRING.optionalFieldOf("excluded_entity_tag", "").forGetter(a -> a.excluded),
            FloatValueHolder.CODEC.optionalFieldOf("block_strength").forGetter(a -> a.strength),
            DestructionShape.CODEC.optionalFieldOf("shape", new DestructionShape("sphere", 6.0, 6.0, 6.0))
                    .forGetter(a -> a.shape),
            DestructionPolicy.CODEC.optionalFieldOf("policy", new DestructionPolicy(false, false, 256, 0.15F))
                    .forGetter(a -> a.policy),
            Identifier.CODEC.optionalFieldOf("block_tag").forGetter(a -> a.blockTag),
            Codec.intRange(0, 15).optionalFieldOf("ignite_radius", 0).forGetter(a -> a.igniteRadius),
            Action.LIST_CODEC.optionalFieldOf("target_actions", List.of()).forGetter(a -> a.targetActions),
            Vec3.CODEC.optionalFieldOf("offset", Vec3.ZERO).forGetter(a -> a.offset),
            Codec.intRange(0, 15).optionalFieldOf("ignite_height", 1).forGetter(a -> a.igniteHeight),
            Codec.floatRange(0.0F, 1.0F).optionalFieldOf("ignite_coverage", 0.5F).forGetter(a -> a.igniteCoverage)
    ).apply(i, (radius, damage, type, excluded, strength, shape, policy, tag, ignite, targets, impactOffset, height, coverage) ->
            new AreaImpactAction(radius, damage, type, excluded, strength, shape, policy, tag, ignite, targets, impactOffset, height, coverage)));

    private final double radius; private final float damage; private final Identifier damageType;
    private final String excluded; private final Optional<FloatValueHolder> strength; private final DestructionShape shape;
    private final DestructionPolicy policy; private final Optional<Identifier> blockTag;
    private final int igniteRadius; private final List<Action> targetActions; private final Vec3 offset; private final int igniteHeight; private final float igniteCoverage;

    public AreaImpactAction(double radius, float damage, Identifier damageType, String excluded,
                            Optional<FloatValueHolder> strength, DestructionShape shape, DestructionPolicy policy,
                            Optional<Identifier> blockTag) {
        // Shorter constructors chain down, filling in the codec defaults: ignite radius 0, no
        // target actions, zero offset, ignite height 1 and coverage 0.5.
        this(radius, damage, damageType, excluded, strength, shape, policy, blockTag, 0, List.of());
    }
    public AreaImpactAction(double radius, float damage, Identifier damageType, String excluded,
                            Optional<FloatValueHolder> strength, DestructionShape shape, DestructionPolicy policy,
                            Optional<Identifier> blockTag, int igniteRadius, List<Action> targetActions) {
        this(radius, damage, damageType, excluded, strength, shape, policy, blockTag, igniteRadius, targetActions, Vec3.ZERO, 1);
    }

    public AreaImpactAction(double radius, float damage, Identifier damageType, String excluded,
                            Optional<FloatValueHolder> strength, DestructionShape shape, DestructionPolicy policy,
                            Optional<Identifier> blockTag, int igniteRadius, List<Action> targetActions,
                            Vec3 offset, int igniteHeight) {
        this(radius, damage, damageType, excluded, strength, shape, policy, blockTag, igniteRadius, targetActions,
                offset, igniteHeight, 0.5F);
    }

    public AreaImpactAction(double radius, float damage, Identifier damageType, String excluded,
                            Optional<FloatValueHolder> strength, DestructionShape shape, DestructionPolicy policy,
                            Optional<Identifier> blockTag, int igniteRadius, List<Action> targetActions,
                            Vec3 offset, int igniteHeight, float igniteCoverage) {
        this.radius = radius; this.damage = damage; this.damageType = damageType; this.excluded = excluded;
        this.strength = strength; this.shape = shape; this.policy = policy; this.blockTag = blockTag;
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list have no
        // effect; a null element throws.
        this.igniteRadius = igniteRadius; this.targetActions = List.copyOf(targetActions); this.offset = offset;
        this.igniteHeight = igniteHeight; this.igniteCoverage = igniteCoverage;
    }

    @Override
    public boolean execute(DataContext ctx) {
        // Runs only on a ServerLevel and with a context entity; otherwise it returns false and
        // does nothing.
        if (!(ctx.getLevel() instanceof ServerLevel level) || ctx.getEntity() == null) return false;
        Entity source = ctx.getEntity();
        // A block at (10, 64, -3) with offset (0, 1, 0) gives the centre (10.5, 65.5, -2.5).
        Vec3 center = (ctx.getBlockPos() != null ? Vec3.atCenterOf(ctx.getBlockPos()) : source.position()).add(offset);
        // A projectile credits its owner, which may be null. Any other entity credits the power
        // instance's entity, if there is one. An explicit context source, set on the next line,
        // overrides both.
        Entity attacker = source instanceof Projectile projectile ? projectile.getOwner()
                : ctx.getPowerInstance() != null ? ctx.getPowerInstance().getEntity() : null;
        if (ctx.getSource() != null) attacker = ctx.getSource();
        Entity damageCause = attacker;
        // A seed is drawn only when some ignition can happen; otherwise it stays 0 and no
        // randomness is used.
        long fireSeed = igniteRadius > 0 || policy.igniteChance() > 0.0F ? level.getRandom().nextLong() : 0L;
        Predicate<BlockPos> igniteGate = pos -> allowsIgnition(pos, fireSeed, igniteCoverage);
        // The entity pass is skipped entirely when there is no damage and no target action.
        if (damage > 0.0F || !targetActions.isEmpty()) {
            // Resolving damage_type throws if that id is not a registered damage type.
            DamageSource damageSource = new DamageSource(level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, damageType)), damageCause);
            // The cube of half-side radius is only a coarse search. The squared-distance check
            // below turns it into a sphere: with radius 4, an entity offset by (3, 3, 0) lies
            // inside the box but has 18 > 16, so it is left out.
            AABB area = new AABB(center, center).inflate(radius);
            // The attacker is never hit. Armor stands are skipped only when the context carries an
            // explicit source. Entities carrying the excluded tag among their entity tags are left
            // out.
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area, e -> e.isAlive() && e != damageCause
                    && (ctx.getSource() == null || !(e instanceof ArmorStand))
                    && e.position().distanceToSqr(center) <= radius * radius
                    && (excluded.isEmpty() || !e.entityTags().contains(excluded)))) {
                if (damage > 0.0F) {
                    target.hurtServer(level, damageSource, damage);
                }
                // Target actions run on every entity that passes the filter, in that entity's own
                // context, even when damage is 0.
                Action.runList(targetActions, DataContext.forEntity(target));
            }
        }
        if (strength.isPresent()) {
            LivingEntity strengthUser = damageCause instanceof LivingEntity living ? living : null;
            // Block strength is evaluated in the attacker's context when the attacker is living,
            // else in the original context.
            float hardness = strength.get().get(strengthUser == null ? ctx : DataContext.forEntity(strengthUser));
            // A projectile's shape points along its velocity; any other source points along its
            // look direction.
            Vec3 direction = source instanceof Projectile ? source.getDeltaMovement() : source.getLookAngle();
            if (!blockTag.isEmpty()) {
                DestructionShape.Frame frame = shape.frame(center, direction);
                AABB bounds = shape.bounds(frame);
                int changed = 0;
                // The "lateral" falloff mode builds its strength frame with the extra flag; other
                // modes reuse the shape frame.
                DestructionShape.Frame strengthFrame = policy.falloff().mode().equals("lateral")
                        ? shape.frame(center, direction, true) : frame;
                // Counts whole blocks per axis, inclusive at both ends, in long to avoid overflow.
                // An x span of 0.0..10.2 gives 11 - 0 + 1 = 12 columns.
                long volume = (long) (Math.ceil(bounds.maxX) - Math.floor(bounds.minX) + 1)
                        * (long) (Math.ceil(bounds.maxY) - Math.floor(bounds.minY) + 1)
                        * (long) (Math.ceil(bounds.maxZ) - Math.floor(bounds.minZ) + 1);
                // Boxes above 32768 blocks abort the whole execution with false. The ignition step
                // below is skipped too, while the entity pass has already run.
                if (volume > 32768) {
                    return false;
                }
                TagKey<Block> tag = TagKey.create(Registries.BLOCK, blockTag.get());
                for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                        BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))) {
                    // The checks short-circuit in order: chunk loaded, block inside the shape,
                    // block in the tag, destroy succeeded. Only successes count, so with maxBlocks
                    // 256 the loop stops after the 256th broken block.
                    if (level.hasChunkAt(pos) && shape.contains(Vec3.atCenterOf(pos), frame)
                            && level.getBlockState(pos).is(tag)
                            && BlockDestruction.destroy(level, strengthUser, pos,
                            policy.localStrength(hardness, Vec3.atCenterOf(pos), shape, strengthFrame),
                            policy, igniteGate)
                            && ++changed >= policy.maxBlocks()) break;
                }
            } else {
                // Without a tag, BlockDestruction handles the whole shape itself.
                BlockDestruction.apply(level, strengthUser, center, direction, shape, hardness, policy, igniteGate);
            }
        }
        if (igniteRadius > 0) {
            // Fire centres on the block containing the impact point and credits the attacker, or
            // the source entity when there is no attacker.
            BlockPos blockCenter = BlockPos.containing(center);
            BlockDestruction.igniteArea(level, damageCause != null ? damageCause : source, blockCenter,
                    igniteRadius, igniteHeight, igniteGate);
        }
        // Returns true even when nothing was hit or broken.
        return true;
    }

    @Override public ActionSerializer<?> getSerializer() { return FenviliaAbilities.AREA_IMPACT.get(); }

    /**
     * Passes through to BlockDestruction with the caller's seed and coverage; the same seed and
     * coverage give the same answer for a position.
     */
    public static boolean allowsIgnition(BlockPos pos, long seed, float coverage) {
        return BlockDestruction.allowsIgnition(pos, seed, coverage);
    }

    public static final class Serializer extends ActionSerializer<AreaImpactAction> {
        @Override public MapCodec<AreaImpactAction> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Action, AreaImpactAction> b, HolderLookup.Provider p) {
            b.setDescription("Area damage and optional shared hardness destruction at the context entity/block. offset shifts the center in world coordinates. ignite_radius/ignite_height set ignition extent after destruction. block_strength accepts a constant or dynamic value, evaluated on the projectile owner. policy.falloff optionally uses mode radial/lateral (default none), core_radius (default 0.2) and edge_strength (default 0.25); affects block strength only. Shape follows projectile motion; hemisphere stays world-horizontal. No built-in sounds/particles; compose native actions. The shared native projectile context hook preserves shooter attribution on entity hits, including friendly-fire protection.");
            // Each listed option gets a generic entry; ignite_coverage is documented separately
            // with its range and default.
            for (String option : new String[]{"radius", "damage", "damage_type", "excluded_entity_tag",
                    "block_strength", "shape", "policy", "block_tag", "ignite_radius", "ignite_height",
                    "target_actions", "offset"}) {
                b.add(option, SettingType.simple("value"), "Optional area impact setting: " + option);
            }
            b.addOptional("ignite_coverage", SettingType.floatRange(0.0F, 1.0F),
                    "Fraction of otherwise valid fire positions eligible per impact. Default 0.5 leaves patchy gaps; shared by destruction and post-impact ignition. Does not change damage or blast dimensions.", 0.5F);
        }
    }
}
