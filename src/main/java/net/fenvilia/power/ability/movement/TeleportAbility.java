/*
 * Implements a one-shot teleport ability for living entities, along with static helpers that move
 * entities without any aiming. On the server's first tick, firstTick picks a destination from the
 * aim ray (eject, through-wall, behind-target, block top or the plain adjacent point) and passes
 * it to attempt. attempt checks the destination, stamina and landing light, gathers nearby
 * entities to carry, runs departure actions, moves the caster, then moves the passengers and runs
 * the arrival and success actions before charging stamina. valid is the destination check behind
 * both attempt and transport, and transport holds the only teleportTo call. randomSafePosition and
 * transportArea are standalone utilities built on similar checks.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.ability.combat.Targeting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** One-shot collision-checked teleport. range controls raycasting; an empty aim ray travels ten blocks along look, capped by range. Behind-target and embedded-ejection variants retain their target requirements. raycast=false exposes command-only transport. carry_radius carries living entities at relative offsets. departure_actions/arrival_actions run at each endpoint; success_actions run once on the caster, for costs/progression. Invalid destinations do not consume resources. */
public final class TeleportAbility extends Ability {
    /**
     * RecordCodecBuilder's group takes at most 16 fields, and this one uses all 16. The Effects
     * fields are therefore bundled into one inlined MapCodec, so they still sit at the same JSON
     * level as the other fields. Out-of-range numbers fail decoding. target_orientation accepts
     * any string here and is checked only by the constructor.
     */
    public static final MapCodec<TeleportAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0.1, 256.0).optionalFieldOf("range", 70.0).forGetter(a -> a.range),
            Codec.doubleRange(0.0, 16.0).optionalFieldOf("carry_radius", 0.0).forGetter(a -> a.radius),
            Codec.BOOL.optionalFieldOf("raycast", true).forGetter(a -> a.raycast),
            Codec.BOOL.optionalFieldOf("prefer_block_top", false).forGetter(a -> a.preferTop),
            Codec.BOOL.optionalFieldOf("eject", false).forGetter(a -> a.eject),
            Codec.BOOL.optionalFieldOf("behind_target", false).forGetter(a -> a.behindTarget),
            Codec.BOOL.optionalFieldOf("face_target", false).forGetter(a -> a.faceTarget),
            Codec.doubleRange(0.5, 8.0).optionalFieldOf("behind_distance", 1.5).forGetter(a -> a.behindDistance),
            Codec.doubleRange(-8.0, 8.0).optionalFieldOf("behind_height", 0.0).forGetter(a -> a.behindHeight),
            Codec.BOOL.optionalFieldOf("preserve_caster_height", false).forGetter(a -> a.preserveCasterHeight),
            Codec.STRING.optionalFieldOf("target_orientation", "look").forGetter(a -> a.targetOrientation),
        FloatValueHolder.CODEC.optionalFieldOf("target_damage", FloatValueHolder.ZERO).forGetter(a -> a.targetDamage),
            Effects.CODEC.forGetter(a -> new Effects(a.departure, a.arrival, a.success, a.passengerEffects,
                a.maxLandingLight, a.throughWall, a.staminaCost, a.progression)),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, TeleportAbility::new));
    private final double range;
    /**
     * Holds carry_radius. Zero turns off carrying entirely, because attempt then skips the entity
     * search.
     */
    private final double radius;
    private final boolean raycast;
    private final boolean preferTop;
    private final boolean eject;
    /**
     * Set through Effects. When true, firstTick only looks past a hit block and ignores entity
     * hits and aimed points.
     */
    private final boolean throughWall;
    private final int staminaCost;
    private final String progression;
    private final List<Action> departure;
    private final List<Action> arrival;
    private final List<Action> success;
    private final boolean behindTarget;
    private final boolean faceTarget;
    private final double behindDistance;
    private final double behindHeight;
    private final boolean preserveCasterHeight;
    private final String targetOrientation;
    private final boolean passengerEffects;
    /**
     * Read in attempt as a cap on the raw brightness at the landing block. When it is empty, any
     * light level is allowed.
     */
    private final Optional<Integer> maxLandingLight;
    private final FloatValueHolder targetDamage;

    /**
     * Groups the effect and cost settings so the main codec stays within its field limit. The
     * constructor copies each component into its own field.
     */
    public record Effects(List<Action> departure, List<Action> arrival, List<Action> success,
                          boolean passengers, Optional<Integer> maxLandingLight, boolean throughWall,
                          int staminaCost, String progression) {
        /**
         * Short form with no light cap, no through-wall search, no stamina cost and an empty
         * progression attachment.
         */
        public Effects(List<Action> d, List<Action> a, List<Action> s, boolean p) {
            this(d, a, s, p, Optional.empty(), false, 0, "");
        }

        static final MapCodec<Effects> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Action.LIST_CODEC.optionalFieldOf("departure_actions", List.of()).forGetter(Effects::departure),
                Action.LIST_CODEC.optionalFieldOf("arrival_actions", List.of()).forGetter(Effects::arrival),
                Action.LIST_CODEC.optionalFieldOf("success_actions", List.of()).forGetter(Effects::success),
                Codec.BOOL.optionalFieldOf("passenger_effects", true).forGetter(Effects::passengers),
                Codec.intRange(0, 15).optionalFieldOf("max_landing_light").forGetter(Effects::maxLandingLight),
                Codec.BOOL.optionalFieldOf("through_wall", false).forGetter(Effects::throughWall),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("stamina_cost", 0).forGetter(Effects::staminaCost),
                Codec.STRING.optionalFieldOf("progression_attachment", "").forGetter(Effects::progression)

        ).apply(i, Effects::new));
    }

    /**
     * Convenience overload: no behind-target mode, no facing, a behind distance of 1.5 and zero
     * target damage. It then chains to the next constructor.
     */
    public TeleportAbility(double range, double radius, boolean raycast, boolean preferTop, boolean eject,
                           List<Action> departure, List<Action> arrival, List<Action> success,
                           AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        this(range, radius, raycast, preferTop, eject, false, false, 1.5, FloatValueHolder.ZERO, departure, arrival, success, p, s, e);
    }

    public TeleportAbility(double range, double radius, boolean raycast, boolean preferTop, boolean eject,
                           boolean behindTarget, boolean faceTarget, double behindDistance,
                           FloatValueHolder targetDamage,
                           List<Action> departure, List<Action> arrival, List<Action> success,
                           AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        // Fills the newer settings with their codec defaults: height offset 0, no caster-height
        // floor, "look" orientation and passenger effects on.
        this(range, radius, raycast, preferTop, eject, behindTarget, faceTarget, behindDistance,
                0.0, false, "look", targetDamage, new Effects(departure, arrival, success, true), p, s, e);
    }

    public TeleportAbility(double range, double radius, boolean raycast, boolean preferTop, boolean eject,
                           boolean behindTarget, boolean faceTarget, double behindDistance,
                           double behindHeight, boolean preserveCasterHeight, String targetOrientation, FloatValueHolder targetDamage,
                           Effects effects, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        this.range = range;
        this.radius = radius;
        this.raycast = raycast;
        this.preferTop = preferTop;
        this.eject = eject;
        // The codec does not restrict this string, so an unknown value is rejected here and fails
        // construction, including construction during decoding.
        if (!Set.of("look", "body").contains(targetOrientation)) throw new IllegalArgumentException("Unknown target_orientation");
        this.behindTarget = behindTarget;
        this.faceTarget = faceTarget;
        this.behindDistance = behindDistance;
        this.targetDamage = targetDamage;
        this.behindHeight = behindHeight;
        this.targetOrientation = targetOrientation;
        this.passengerEffects = effects.passengers;
        this.preserveCasterHeight = preserveCasterHeight;
        this.maxLandingLight = effects.maxLandingLight;
        this.throughWall = effects.throughWall;
        this.staminaCost = effects.staminaCost;
        this.progression = effects.progression;
        // List.copyOf makes unmodifiable copies, so later changes to the caller's lists never
        // alter the actions this ability runs.
        this.departure = List.copyOf(effects.departure);
        this.arrival = List.copyOf(effects.arrival);
        this.success = List.copyOf(effects.success);
    }

    /**
     * Links instances back to the registered TELEPORT serializer, whose codec is CODEC below.
     */
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.TELEPORT.get(); }

    @Override
    public void firstTick(LivingEntity e, AbilityInstance<?> i) {
        // Runs only on the server and only when raycast is on. With raycast=false, aiming does
        // nothing and movement happens only through the public teleport, transport and
        // transportArea methods.
        if (!raycast || !(e.level() instanceof ServerLevel level)) return;
        if (eject) {
            // Uses the larger of the current box height and the type's default height, so a
            // crouching or swimming entity is not placed in a spot that only fits its reduced
            // pose.
            double height = Math.max(e.getBbHeight(), e.getType().getDimensions().height());
            double w = e.getBbWidth() / 2;
            Vec3 origin = e.position();
            AABB shape = new AABB(origin.x - w, origin.y, origin.z - w, origin.x + w, origin.y + height, origin.z + w);
            // An entity that is not embedded is left where it is, and nothing is attempted.
            if (level.noCollision(shape)) return;
            // Steps outward in half-block increments along the look direction up to range. It
            // stops at the first spot where the full-height box is clear and teleport succeeds.
            // For range 3 it tries at most 6 spots.
            for (double d = 0.5; d <= range; d += 0.5) {
                Vec3 target = origin.add(e.getLookAngle().scale(d));
                if (level.noCollision(shape.move(target.subtract(origin))) && teleport(e, level, target)) return;
            }
            return;
        }
        HitResult hit = Targeting.hit(e, range);
        // A miss without behind_target jumps min(10, range) blocks along the look vector. With
        // range 70 that is 10 blocks, and with range 4 it is 4. The spot must still pass valid.
        if (hit.getType() == HitResult.Type.MISS && !behindTarget) { teleport(e, level, e.position().add(e.getLookAngle().scale(Math.min(10, range)))); return; }
        if (throughWall) {
            if (hit.getType() != HitResult.Type.BLOCK) return;
            Vec3 eye = e.getEyePosition();
            Vec3 direction = e.getLookAngle();
            // Starts a quarter block past the hit point and advances in quarter-block steps up to
            // range. If the wall is hit 4.0 blocks from the eye, the candidates are 4.25, 4.5, and
            // so on.
            double start = eye.distanceTo(hit.getLocation()) + 0.25;
            for (double d = start; d <= range; d += 0.25) {
                // The search runs along the eye line, so the eye height is subtracted to turn each
                // eye point into a feet position for valid and teleport.
                Vec3 candidate = eye.add(direction.scale(d)).subtract(0, e.getEyeHeight(), 0);
                if (valid(e, level, candidate)) { teleport(e, level, candidate); return; }
            }
            return;
        }
        Vec3 target;
        if (hit instanceof EntityHitResult entityHit) {
            if (behindTarget) {
                Entity victim = entityHit.getEntity();
                // With "body", a living victim's visible torso yaw is used. Otherwise, and for any
                // non-living victim, its plain yaw is used.
                float orientation = targetOrientation.equals("body") && victim instanceof LivingEntity living ? living.yBodyRot : victim.getYRot();
                Vec3 facing = Vec3.directionFromRotation(0, orientation);
                // directionFromRotation(0, yaw) gives the victim's horizontal facing. For yaw 0
                // this is (0, 0, 1), so with distance 1.5 the arrival point is the victim's
                // position minus (0, 0, 1.5), raised by behindHeight.
                Vec3 behind = victim.position().subtract(facing.scale(behindDistance)).add(0, behindHeight, 0);
                // Only raises the arrival point, never lowers it. A caster at y 80 with
                // behindHeight 0 and a victim at y 64 lands at y 80.
                if (preserveCasterHeight) behind = new Vec3(behind.x, Math.max(behind.y, e.getY() + behindHeight), behind.z);
                // Compares the caster's eye at the arrival point with the victim's eye. atan2(-x,
                // z) follows the game's yaw convention, and the negated pitch makes the caster
                // look up at a target whose eye is higher.
                Vec3 toTarget = victim.getEyePosition().subtract(behind.add(0, e.getEyeHeight(), 0));
                float yaw = faceTarget ? (float)Math.toDegrees(Math.atan2(-toTarget.x, toTarget.z)) : e.getYRot();
                float pitch = faceTarget ? (float)-Math.toDegrees(Math.atan2(toTarget.y, toTarget.horizontalDistance())) : e.getXRot();
                // Damage is applied only after a successful move and only to living victims. The
                // amount is evaluated in the ability's data context, and nothing is dealt when it
                // is zero or less.
                if (teleport(e, level, behind, yaw, pitch) && victim instanceof LivingEntity livingVictim) {
                    float damage = targetDamage.get(DataContext.forAbility(e, i));
                    // Uses a player attack source for players and a mob attack source for every
                    // other caster.
                    if (damage > 0) livingVictim.hurtServer(level, e instanceof Player p ? e.damageSources().playerAttack(p) : e.damageSources().mobAttack(e), damage);
                }
                return;
            }
            // aimedPoint always returns a value for an entity hit, so orElseThrow cannot throw
            // here. The same holds for the block-hit branch below.
            target = aimedPoint(e, hit).orElseThrow();
        } else if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            // Behind-target mode needs an entity. A block hit therefore ends the activation
            // without moving.
            if (behindTarget) return;
            // The filter runs teleport on the top point. If that move fails, execution falls
            // through and the adjacent point is tried as well.
            if (preferTop && aimedTopPoint(e, hit).filter(result -> teleport(e, level, result)).isPresent()) return;
            target = aimedPoint(e, hit).orElseThrow();
        } else return;
        teleport(e, level, target);
    }

    public boolean teleport(LivingEntity subject, ServerLevel destination, Vec3 target) {
        // Public entry point that keeps the subject's current yaw and pitch and reports only
        // success or failure.
        return teleport(subject, destination, target, subject.getYRot(), subject.getXRot());
    }

    /**
     * Outcomes of attempt. INVALID_DESTINATION covers a dead subject, a subject not on the server,
     * and a target that fails valid.
     */
    public enum Result { SUCCESS, INVALID_DESTINATION, INSUFFICIENT_STAMINA, TOO_BRIGHT, CANCELLED }

    public Result teleportResult(LivingEntity subject, ServerLevel destination, Vec3 target) {
        // Same as teleport, but returns the detailed reason so callers can tell a bright or
        // stamina-blocked landing from an invalid one.
        return attempt(subject, destination, target, subject.getYRot(), subject.getXRot());
    }

    private boolean teleport(LivingEntity subject, ServerLevel destination, Vec3 target, float yaw, float pitch) {
        return attempt(subject, destination, target, yaw, pitch) == Result.SUCCESS;
    }

    private Result attempt(LivingEntity subject, ServerLevel destination, Vec3 target, float yaw, float pitch) {
        // Every check that can refuse the move runs before any action, so a refused destination
        // consumes no resources and triggers no effects.
        if (!(subject.level() instanceof ServerLevel source) || !subject.isAlive() || !valid(subject, destination, target)) return Result.INVALID_DESTINATION;
        // Players with a negative stamina balance are refused before any departure actions run.
        if (subject instanceof Player && (Integer) PlayerAttachments.get(subject, "fenvilia:stamina") < 0) return Result.INSUFFICIENT_STAMINA;
        // getRawBrightness with zero sky darkening takes the higher of sky and block light. With
        // max_landing_light 7, a landing block at level 8 returns TOO_BRIGHT.
        if (maxLandingLight.isPresent() && destination.getRawBrightness(BlockPos.containing(target), 0) > maxLandingLight.get()) return Result.TOO_BRIGHT;
        // The box inflation is a coarse prefilter, and the squared distance test makes the area a
        // sphere around the caster's position. Dead entities and the caster itself are excluded.
        List<LivingEntity> carried = radius == 0 ? List.of() : source.getEntitiesOfClass(LivingEntity.class, subject.getBoundingBox().inflate(radius), e -> e != subject && e.isAlive() && e.distanceToSqr(subject) <= radius * radius);
        Vec3 origin = subject.position();
        // Offsets are measured from the caster's position before it moves, so each passenger keeps
        // its relative placement around the arrival point.
        List<Vec3> offsets = carried.stream().map(e -> e.position().subtract(origin)).toList();
        // Departure actions run while the caster is still at the origin. If transport then fails,
        // CANCELLED is returned after they have run, and passengers, arrival and success actions,
        // and stamina are all skipped.
        Action.runList(this.departure, DataContext.forEntity(subject));
        if (!transport(subject, destination, target, yaw, pitch)) return Result.CANCELLED;
        for (int i = 0; i < carried.size(); i++) {
            LivingEntity entity = carried.get(i);
            Vec3 destinationPosition = target.add(offsets.get(i));
            // Each passenger is checked at its own offset target. A passenger whose spot is
            // blocked stays behind without any effects, and the caster's result is unaffected.
            if (valid(entity, destination, destinationPosition)) {
                if (passengerEffects) Action.runList(this.departure, DataContext.forEntity(entity));
                if (transport(entity, destination, destinationPosition) && passengerEffects) Action.runList(this.arrival, DataContext.forEntity(entity));
            }
        }
        // The caster's arrival actions run after every passenger has been moved. Success actions
        // follow once, on the caster only.
        Action.runList(this.arrival, DataContext.forEntity(subject));
        Action.runList(this.success, DataContext.forEntity(subject));
        // Stamina is charged only on success; mobs are exempt.
        if (staminaCost > 0 && subject instanceof Player) StaminaAccounting.spend(subject, staminaCost, progression);
        return Result.SUCCESS;
    }

    public static boolean valid(LivingEntity entity, ServerLevel level, Vec3 destination) {
        // Rejects non-finite coordinates, feet below the minimum build height, a head above the
        // maximum, and feet or a box outside the world border.
        if (!Double.isFinite(destination.x) || !Double.isFinite(destination.y) || !Double.isFinite(destination.z) || destination.y < level.getMinY() || destination.y + entity.getBbHeight() > level.getMaxY() || !level.getWorldBorder().isWithinBounds(BlockPos.containing(destination))) return false;
        AABB box = entity.getBoundingBox().move(destination.subtract(entity.position()));
        if (!level.getWorldBorder().isWithinBounds(box)) return false;
        // Requests each chunk column overlapping the box widened by one block. For a box from x
        // 15.2 to 15.8 this covers chunk x 0 to 1, so the collision check below sees real blocks
        // in those chunks.
        for (int x = Mth.floor(box.minX - 1) >> 4; x <= (Mth.floor(box.maxX + 1) >> 4); x++)
            for (int z = Mth.floor(box.minZ - 1) >> 4; z <= (Mth.floor(box.maxZ + 1) >> 4); z++) level.getChunk(x, z);
        return level.noCollision(entity, box);
    }

    /** Searches at most 48 random candidates, then falls back to an exact scan of the requested square/vertical window. Chunks that are not loaded are never loaded. */
    public static Optional<Vec3> randomSafePosition(LivingEntity entity, ServerLevel level, double radius) {
        Vec3 origin = entity.position();
        // Rounds the radius up for the scan window. A radius of 2.3 gives horizontal 3, so x and z
        // run from -3 to 3 (7 columns) and y runs from -3 to 4 (8 rows).
        int horizontal = (int) Math.ceil(radius);
        int upper = horizontal * 2 + 1, vertical = horizontal * 2 + 2;
        // Makes 48 random tries, then an exhaustive pass over upper·upper·vertical cells. For
        // radius 2.3 that is 48 + 392 = 440 iterations in total.
        for (int attempt = 0; attempt < 48 + upper * upper * vertical; attempt++) {
            // The random y uses the same -horizontal to +horizontal+1 range as the scan. X and z
            // are snapped to block centres in both modes.
            Vec3 candidate = attempt < 48 ? new Vec3(
                    Math.floor(origin.x + (entity.getRandom().nextDouble() * 2 - 1) * radius) + 0.5,
                    Math.floor(origin.y) + entity.getRandom().nextInt(vertical) - horizontal,
                    Math.floor(origin.z + (entity.getRandom().nextDouble() * 2 - 1) * radius) + 0.5)
                    : new Vec3(Math.floor(origin.x) + (attempt - 48) / (upper * vertical) - horizontal + 0.5,
                    Math.floor(origin.y) + ((attempt - 48) % vertical) - horizontal,
                    Math.floor(origin.z) + ((attempt - 48) / vertical) % upper - horizontal + 0.5);
            // Cuts the square window down to a horizontal circle, so corner cells beyond the
            // radius are skipped.
            if (candidate.subtract(origin).horizontalDistanceSqr() > radius * radius) continue;
            // Looks just below the candidate's feet to find the block it would stand on. An
            // unloaded chunk is skipped rather than loaded.
            BlockPos support = BlockPos.containing(candidate.add(0, -0.01, 0));
            if (!level.hasChunkAt(support)) continue;
            VoxelShape shape = level.getBlockState(support).getCollisionShape(level, support);
            if (shape.isEmpty()) continue;
            // Places the feet on the top of the support's collision shape, for example y + 0.5 on
            // a bottom slab.
            Vec3 base = new Vec3(candidate.x, support.getY() + shape.max(Direction.Axis.Y), candidate.z);
            // Rejects spots within half a block of the start, so the entity really moves, and
            // spots whose 3D distance exceeds the radius.
            if (base.distanceToSqr(origin) < 0.25 || base.distanceToSqr(origin) > radius * radius) continue;
            AABB box = entity.getBoundingBox().move(base.subtract(origin));
            if (base.y < level.getMinY() || box.maxY > level.getMaxY() || !level.getWorldBorder().isWithinBounds(box)) continue;
            boolean safe = true;
            // Scans every block from 0.1 below the feet to the top of the box. Any unloaded chunk,
            // any fluid, or any block tagged unsafe_teleport rules the candidate out.
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY - 0.1, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                if (!level.hasChunkAt(pos)) { safe = false; break; }
                BlockState state = level.getBlockState(pos);
                if (!state.getFluidState().isEmpty() || state.is(UNSAFE_TELEPORT)) { safe = false; break; }
            }
            // Also requires a clear box and at least one block collision within 0.1 below it, so
            // the entity lands standing on something.
            if (safe && level.noCollision(entity, box) && level.getBlockCollisions(entity, box.move(0, -0.1, 0)).iterator().hasNext()) return Optional.of(base);
        }
        return Optional.empty();
    }

    /**
     * Block tag that marks blocks randomSafePosition must never place an entity in or on.
     */
    private static final TagKey<Block> UNSAFE_TELEPORT = TagKey.create(Registries.BLOCK, Identifier.parse("fenvilia:unsafe_teleport"));

    public static Optional<Vec3> aimedPoint(LivingEntity subject, HitResult hit) {
        if (hit instanceof EntityHitResult aimed)
            return Optional.of(aimed.getEntity().position().subtract(subject.getLookAngle().multiply(1, 0, 1).normalize().scale(1.5)));
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            // Takes the bottom centre of the block adjacent to the hit face.
            Vec3 point = Vec3.atBottomCenterOf(block.getBlockPos().relative(block.getDirection()));
            // For a hit on a block's underside, the point drops by height − 1 so the body fits
            // below. A 1.8-tall entity is lowered 0.8 so its head ends at the top of that adjacent
            // block.
            if (block.getDirection().getAxis().isVertical() && block.getDirection().getStepY() < 0)
                point = point.add(0, 1.0F - subject.getBbHeight(), 0);
            return Optional.of(point);
        }
        return Optional.empty();
    }

    public static Optional<Vec3> aimedTopPoint(LivingEntity subject, HitResult hit) {
        // Only side hits qualify. Top and bottom face hits go straight to aimedPoint.
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK && !block.getDirection().getAxis().isVertical()) {
            VoxelShape shape = subject.level().getBlockState(block.getBlockPos()).getCollisionShape(subject.level(), block.getBlockPos());
            if (shape.isEmpty()) return aimedPoint(subject, hit);
            BlockPos pos = block.getBlockPos();
            // Centres the entity on the hit block and sets its feet at the top of that block's
            // collision shape.
            Vec3 top = new Vec3(pos.getX() + 0.5, pos.getY() + shape.max(Direction.Axis.Y), pos.getZ() + 0.5);
            // Falls back to the adjacent side point when the top spot fails valid or the level is
            // not a server level.
            return subject.level() instanceof ServerLevel level && valid(subject, level, top) ? Optional.of(top) : aimedPoint(subject, hit);
        }
        return aimedPoint(subject, hit);
    }

    public static boolean transport(LivingEntity entity, ServerLevel destination, Vec3 target) {
        // Public form that keeps the entity's current rotation and skips every ability check and
        // action.
        return transport(entity, destination, target, entity.getYRot(), entity.getXRot());
    }

    private static boolean transport(LivingEntity entity, ServerLevel destination, Vec3 target, float yaw, float pitch) {
        // Repeats the same liveness and valid checks, because the public transport and
        // transportArea reach this method without going through attempt.
        if (!(entity.level() instanceof ServerLevel) || !entity.isAlive() || !valid(entity, destination, target)) return false;
        if (!entity.teleportTo(destination, target.x, target.y, target.z, Set.of(), yaw, pitch, true)) return false;
        // Sets head and body yaw to the requested yaw so the rendered facing matches the new
        // rotation.
        entity.setYHeadRot(yaw);
        entity.setYBodyRot(yaw);
        // Clears the fall distance so a fall in progress before the move does not cause damage on
        // landing.
        entity.resetFallDistance();
        return true;
    }

    /** Moves every living entity within radius of source by the same offset towards destination; returns how many were moved. */
    public static int transportArea(ServerLevel level, Vec3 source, Vec3 destination, double radius) {
        // Selects living, non-removed entities inside a sphere of the given radius around source.
        // The AABB is only a prefilter.
        List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, new AABB(source, source).inflate(radius), e -> e.isAlive() && !e.isRemoved() && e.position().distanceToSqr(source) <= radius * radius);
        // Targets are all computed before any entity moves. Source (0, 64, 0) and destination
        // (100, 70, 0) send an entity at (2, 64, 1) to (102, 70, 1).
        List<Vec3> targets = entities.stream().map(e -> e.position().add(destination.subtract(source))).toList();
        int count = 0;
        // Each entity is validated on its own. Blocked ones are skipped and are not counted.
        for (int i = 0; i < entities.size(); i++) if (transport(entities.get(i), level, targets.get(i))) count++;
        return count;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<TeleportAbility> {
        /**
         * Reuses CODEC, so the documented fields and the decoded fields come from the same
         * definition.
         */
        @Override public MapCodec<TeleportAbility> codec() {
            return TeleportAbility.CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, TeleportAbility> d, HolderLookup.Provider p) {
            d.setDescription("One-shot collision-checked teleport. range controls raycasting; an empty aim ray travels ten blocks along look, capped by range. Behind-target and embedded-ejection variants retain their target requirements. raycast=false exposes command-only transport. carry_radius carries living entities at relative offsets. departure_actions/arrival_actions run at each endpoint; success_actions run once on the caster, for costs/progression. Invalid destinations do not consume resources.");
            d.addOptional("range", SettingType.doubleRange(0.1, 256), "Maximum raycast distance.", 70);
            d.addOptional("carry_radius", SettingType.doubleRange(0, 16), "Radius around the caster for transported living entities. Zero transports only the caster.", 0);
            d.addOptional("raycast", SettingType.simple("boolean"), "Activate by aiming, or expose transport only to a command.", true);
            d.addOptional("prefer_block_top", SettingType.simple("boolean"), "For side hits, try the collision-checked top surface before the adjacent position.", false);
            d.addOptional("eject", SettingType.simple("boolean"), "When embedded, find a clear full-height position along the look direction within range.", false);
            d.add("behind_target", TYPE_BOOLEAN, "Only teleport behind an aimed entity, based on its facing, not the caster's. Defaults to false.");
            d.add("face_target", TYPE_BOOLEAN, "Orient the caster toward the target after behind-target transport. Defaults to false.");
            d.add("behind_distance", TYPE_FLOAT, "Distance behind the aimed target; defaults to 1.5.");
            d.add("behind_height", TYPE_FLOAT, "Additional vertical offset for behind-target arrival; defaults to zero.");
            d.add("preserve_caster_height", TYPE_BOOLEAN, "Behind-target arrival cannot be lower than the caster plus behind_height. Defaults to false.");
            d.add("target_orientation", TYPE_STRING, "look (default) uses entity yaw; body uses the target's visible torso yaw.");
            d.add("passenger_effects", TYPE_BOOLEAN, "Whether carried entities repeat departure/arrival effects. Defaults to true; false produces one shared effect per endpoint.");
            d.add("max_landing_light", SettingType.intRange(0, 15), "Optional maximum light level at the landing position. Rejected destinations consume no resources.");
            d.add("target_damage", TYPE_FLOAT, "Optional dynamic damage on successful behind-target transport; defaults to zero.");
            d.add("through_wall", TYPE_BOOLEAN, "Find the first clear full-body position beyond the aimed wall, within range. Defaults to false.");
            d.add("stamina_cost", SettingType.intRange(0, Integer.MAX_VALUE), "Optional success-only player stamina cost, zero by default. Mobs are exempt.");
            d.add("progression_attachment", TYPE_STRING, "Optional progression attachment credited with the stamina cost.");
            // Documents the three action-list keys with one generic line each, naming the key
            // itself.
            for (String field : new String[]{"departure_actions", "arrival_actions", "success_actions"}) d.add(field, SettingType.simple("actions"), "Optional native action list: " + field);
        }
    }
}
