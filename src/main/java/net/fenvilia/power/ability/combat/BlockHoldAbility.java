/*
 * Lets an entity lift tagged blocks out of the world, steer them in front of its eyes, and throw
 * them as falling blocks that strike the nearest living entity in their path. On activation,
 * acquire() ray-casts for a block and takes it, plus its cube neighbours, into StoredBlocks
 * escrow. It spawns one visual entity per block and records them as a Hold in the static HELD map,
 * keyed by ability instance. Each enabled tick either steers the visuals toward the aim point or,
 * once the named throw ability is enabled, turns them into launched FallingBlockEntity instances
 * tracked in THROWN. Listeners added by register() resolve thrown-block impacts and drop holds
 * whose owner, level or server is gone, and lastTick releases whatever is still held.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.spacetime.StoredBlocks;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.util.EntityUtil;

public final class BlockHoldAbility extends Ability {
    /**
     * Optional fields fall back to range 35 (allowed 0.1 to 128), throw_speed 5 (0 to 16),
     * damage_multiplier 2 (0 to 100), radius 0 (0 to 2), no launch actions, start_at_target false
     * and an empty throw_ability name; block_tag and distance_attachment are required.
     */
    public static final MapCodec<BlockHoldAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(Codec.doubleRange(0.1, 128).optionalFieldOf("range", 35D).forGetter(ability -> ability.range),
                    Identifier.CODEC.fieldOf("block_tag").forGetter(ability -> ability.tag), Identifier.CODEC.fieldOf("distance_attachment").forGetter(ability -> ability.distance), Codec.STRING.optionalFieldOf("throw_ability", "").forGetter(ability -> ability.throwAbility),
                    Codec.doubleRange(0, 16).optionalFieldOf("throw_speed", 5D).forGetter(ability -> ability.throwSpeed), Codec.floatRange(0, 100).optionalFieldOf("damage_multiplier", 2F).forGetter(ability -> ability.damage), Codec.intRange(0, 2).optionalFieldOf("radius", 0).forGetter(ability -> ability.radius),
                    Action.LIST_CODEC.optionalFieldOf("launch_actions", List.of()).forGetter(ability -> ability.launchActions), Codec.BOOL.optionalFieldOf("start_at_target", false).forGetter(ability -> ability.startAtTarget), propertiesCodec(), stateCodec(), energyBarUsagesCodec())
            .apply(instance, BlockHoldAbility::new));

    /**
     * One lifted block: the escrow handle that can give the block back, the visual entity shown in
     * its place, its fixed offset from the aimed block, and the current centre point the visual is
     * steered from.
     */
    private static final class Lift {
        final StoredBlocks.Handle receipt;
        final Entity block;

        final Vec3 offset;
        Vec3 point;

        Lift(StoredBlocks.Handle receipt, Entity block, Vec3 offset, Vec3 point) {
            this.receipt = receipt;
            this.block = block;
            this.offset = offset;
            this.point = point;
        }

        /**
         * The point is kept as the block centre; only the visual's entity position is adjusted, so
         * tick() can keep doing centre-based maths.
         */
        void move(Vec3 next) {
            point = next;
            block.setPos(block instanceof Display.BlockDisplay ? next.add(-0.5, -0.5, -0.5) : next);
        }

        /**
         * Ends the lift: it tries to turn the escrowed block into a falling block at the current
         * point, and the visual is discarded either way; the return may be null, which callers
         * skip.
         */
        FallingBlockEntity release() {
            // The point is the block centre, so lowering it by 0.49 brings the spawn position down
            // to about the bottom of the block.
            FallingBlockEntity falling = receipt.fallingAt(point.add(0, -0.49, 0));
            // With no falling block produced and the escrow still live, the original block is
            // restored rather than left in escrow.
            if (falling == null && receipt.active())
                receipt.restoreOriginal();
            block.discard();
            return falling;
        }
    }

    /**
     * Holds only a weak reference to the owner, so a hold never keeps a removed entity alive; the
     * server tick listener drops holds whose owner has been collected.
     */
    private record Hold(WeakReference<LivingEntity> owner, List<Lift> blocks) {
    }

    /**
     * Strong map keyed by ability instance; entries leave it only on throw, lastTick, or the
     * stopping and server tick listeners. Every stored Hold has at least one lift.
     */
    private static final Map<AbilityInstance<?>, Hold> HELD = new HashMap<>();

    /**
     * expires is an owner tickCount, 200 ticks after the throw, beyond which the impact listener
     * stops tracking the block.
     */
    private record Thrown(WeakReference<LivingEntity> owner, float damage, int expires) {
    }

    /**
     * Weak keys, so a falling block that is discarded and collected drops out without explicit
     * removal.
     */
    private static final Map<FallingBlockEntity, Thrown> THROWN = new WeakHashMap<>();
    /**
     * Instances that already threw during the current activation; membership stops tick() from
     * grabbing again until firstTick or lastTick clears it.
     */
    private static final Set<AbilityInstance<?>> RELEASED = Collections.newSetFromMap(new WeakHashMap<>());
    private final double range, throwSpeed;
    private final Identifier tag, distance;
    private final String throwAbility;
    private final float damage;
    private final List<Action> launchActions;
    private final int radius;
    private final boolean startAtTarget;

    /**
     * Shorter constructors chain down with radius 0, no launch actions and start_at_target false.
     */
    public BlockHoldAbility(double range, Identifier tag, Identifier distance, String throwAbility, double throwSpeed, float damage, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energyBars) {
        this(range, tag, distance, throwAbility, throwSpeed, damage, 0, properties, state, energyBars);
    }

    /**
     * @param tag        Block tag the aimed block must match to be held. Block entities never qualify.
     * @param distance   Player attachment holding the hold distance (in blocks).
     * @param throwAbility ID of the sibling ability that throws the held blocks while it is enabled.
     * @param throwSpeed Launch speed of the thrown block.
     */
    public BlockHoldAbility(double range, Identifier tag, Identifier distance, String throwAbility, double throwSpeed, float damage, int radius, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energyBars) {
        this(range, tag, distance, throwAbility, throwSpeed, damage, radius, List.of(), properties, state, energyBars);
    }

    /**
     * @param damage     Contact damage multiplier, scaled by the squared motion of the block. Impacts of
     *                   thrown blocks are clamped between 3 and 40 points.
     */
    public BlockHoldAbility(
            double range,
            Identifier tag,
            Identifier distance,
            String throwAbility,
            double throwSpeed,
            float damage,
            int radius,
            List<Action> launchActions,
            AbilityProperties properties,
            AbilityStateManager state,
            List<EnergyBarUsage> energyBars) {
        this(range, tag, distance, throwAbility, throwSpeed, damage, radius, launchActions, false, properties, state, energyBars);
    }

    /** Extended constructor that can initialize the hold distance from the acquired block. */
    public BlockHoldAbility(
            double range,
            Identifier tag,
            Identifier distance,
            String throwAbility,
            double throwSpeed,
            float damage,
            int radius,
            List<Action> launchActions,
            boolean startAtTarget,
            AbilityProperties properties,
            AbilityStateManager state,
            List<EnergyBarUsage> energyBars) {
        super(properties, state, energyBars);
        this.range = range;
        this.tag = tag;
        this.distance = distance;
        this.throwAbility = throwAbility;
        this.throwSpeed = throwSpeed;
        this.damage = damage;
        this.radius = radius;
        // Copied into an immutable list so later changes to the caller's list don't affect the
        // ability.
        this.launchActions = List.copyOf(launchActions);
        this.startAtTarget = startAtTarget;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.BLOCK_HOLD.get();
    }

    /**
     * Does nothing off the server or when this instance already holds blocks, so repeated calls
     * can't stack holds.
     */
    private void acquire(LivingEntity owner, AbilityInstance<?> instance) {
        if (!(owner.level() instanceof ServerLevel level) || HELD.containsKey(instance))
            return;
        var hit = level.clip(new ClipContext(owner.getEyePosition(), owner.getEyePosition().add(owner.getLookAngle().scale(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // A mob whose look ray misses falls back to aiming at the block under its target, if that
        // target is within range; with range 35 this needs a squared distance of at most 1225.
        if (hit.getType() == HitResult.Type.MISS && owner instanceof Mob mob && mob.getTarget() != null && owner.distanceToSqr(mob.getTarget()) <= range * range) {
            Vec3 ground = mob.getTarget().blockPosition().below().getCenter();
            hit = level.clip(new ClipContext(owner.getEyePosition(), ground, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        }
        // Anything other than a block hit, including the mob fallback missing too, leaves nothing
        // held.
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK)
            return;
        var center = block.getBlockPos();
        var lifts = new ArrayList<Lift>();
        // Scans the cube of side 2*radius+1 around the aimed block: 1 block at radius 0, 27 at
        // radius 1, 125 at radius 2.
        for (var candidate : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            var pos = candidate.immutable();
            // Unloaded positions are skipped rather than loaded.
            if (!level.hasChunkAt(pos))
                continue;
            var state = level.getBlockState(pos);
            // Besides the tag, blocks with block entities, two-half blocks such as doors, and beds
            // are excluded, since lifting one part of these would split them.
            if (!state.is(TagKey.create(Registries.BLOCK, tag)) || state.hasBlockEntity() || state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) || state.hasProperty(BlockStateProperties.BED_PART))
                continue;
            // Both the destruction permission and the escrow check must pass before anything is
            // taken.
            if (!BlockDestruction.enabled(level, owner) || !StoredBlocks.canTake(level, owner, pos, Float.MAX_VALUE))
                continue;
            // Escrow the block for 400 ticks; the lease is renewed while it is held.
            var saved = StoredBlocks.take(level, owner, List.of(pos), 400, Float.MAX_VALUE);
            if (saved.isEmpty())
                continue;
            var receipt = saved.get().getFirst();
            var visual = receipt.createVisual();
            // The offset keeps the cube's shape: a block at (11,64,5) around centre (10,64,5) gets
            // offset (1,0,0) and is steered one block to the side of the aim point.
            var lift = new Lift(receipt, visual, Vec3.atLowerCornerOf(pos.subtract(center)), pos.getCenter());
            // Place the visual over the source block; block displays are shifted to their corner origin in move().
            lift.move(lift.point);
            // When the visual can't be spawned, the block is put back at once and not tracked, so
            // it is never left in escrow without a visual.
            if (!level.addFreshEntity(visual))
                receipt.restoreOriginal();
            else
                lifts.add(lift);
        }
        // A hold is stored only when at least one block was lifted; the listeners rely on this
        // when they call getFirst.
        if (!lifts.isEmpty()) {
            if (startAtTarget)
                Targeting.initializeDistance(owner, distance, Vec3.atCenterOf(center));
            HELD.put(instance, new Hold(new WeakReference<>(owner), List.copyOf(lifts)));
        }
    }

    @Override
    public boolean tick(LivingEntity owner, AbilityInstance<?> instance, boolean enabled) {
        if (enabled && owner.level() instanceof ServerLevel level) {
            var held = HELD.get(instance);
            // Retry the grab every 5 ticks until something is held, unless this activation already threw.
            if (held == null && !RELEASED.contains(instance) && owner.tickCount % 5 == 0) {
                acquire(owner, instance);
                held = HELD.get(instance);
            }
            if (held == null)
                return true;

            // If no ability in the same power matches the name, the throw branch never runs and
            // blocks stay held until lastTick.
            var throwInstance = instance.getPowerInstance().getAbilities().get(throwAbility);
            if (throwInstance != null && throwInstance.isEnabled()) {
                // The hold is removed and the instance marked released before launching, so the
                // next tick neither throws again nor re-grabs.
                HELD.remove(instance);
                RELEASED.add(instance);
                var eye = owner.getEyePosition();
                // The aim point is the first living, non-armor-stand entity or block along the
                // look ray, or the ray end at full range.
                var aimed = EntityUtil.rayTraceWithEntities(owner, eye, eye.add(owner.getLookAngle().scale(range)), range, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e -> e != owner && e instanceof LivingEntity && e.isAlive() && !(e instanceof ArmorStand)).getLocation();
                for (var lift : held.blocks) {
                    var block = lift.release();
                    if (block == null)
                        continue;
                    block.setHurtsEntities(damage, 40);
                    // Direction runs from the block's mid-height to the aim point; when shorter
                    // than 0.1 blocks it falls back to the look vector, since normalizing a
                    // near-zero vector is unreliable.
                    var direction = aimed.subtract(block.position().add(0, block.getBbHeight() * 0.5, 0));
                    if (direction.lengthSqr() < 0.01)
                        direction = owner.getLookAngle();
                    block.setDeltaMovement(direction.normalize().scale(throwSpeed));
                    // The throw is tracked for up to 200 owner ticks.
                    THROWN.put(block, new Thrown(new WeakReference<>(owner), damage, owner.tickCount + 200));
                }
                Action.runList(launchActions, DataContext.forEntity(owner));
                return true;
            }

            for (var lift : held.blocks) {
                var block = lift.block;
                // Lifts whose visual is gone, whose escrow is inactive, or whose visual sits in
                // another level are left untouched.
                if (block.isRemoved() || !lift.receipt.active() || block.level() != level)
                    continue;
                // The attachment value is clamped to 2 through 50 blocks, so 60 becomes 50 and 0
                // becomes 2.
                var arm = Math.clamp((Integer) PlayerAttachments.get(owner, distance.toString()), 2, 50);
                var target = owner.getEyePosition().add(owner.getLookAngle().scale(arm)).add(lift.offset);
                // Moves 35% of the remaining gap per tick, capped at 2 blocks: a gap of 10 gives
                // 3.5, which is cut to 2, while a gap of 1 gives 0.35.
                var motion = target.subtract(lift.point).scale(0.35);
                if (motion.length() > 2)
                    motion = motion.normalize().scale(2);
                // A 0.98-wide box around the current point, used both to clip the move against
                // world blocks and to find entities the block sweeps through.
                var remaining = new AABB(lift.point.x - 0.49, lift.point.y - 0.49, lift.point.z - 0.49, lift.point.x + 0.49, lift.point.y + 0.49, lift.point.z + 0.49);
                motion = Entity.collideBoundingBox(block, motion, remaining, level, List.of());
                lift.move(lift.point.add(motion));
                // Renew the 400-tick escrow lease once per second while held.
                if (owner.tickCount % 20 == 0)
                    lift.receipt.renew(400);
                // Contact damage is the multiplier times squared motion: multiplier 2 at the
                // 2-block cap deals 8 per tick, at 0.35 blocks about 0.25, and a block at rest
                // deals none.
                float damageAmount = (float) (damage * motion.lengthSqr());
                if (damageAmount > 0) {
                    for (var victim : level.getEntitiesOfClass(LivingEntity.class, remaining.expandTowards(motion), e -> e != owner && e.isAlive())) {
                        victim.hurtServer(level, owner.damageSources().fallingBlock(block), damageAmount);
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Releases every lift, leaving each block as a falling block or restored in place.
     */
    private static void release(Hold held) {
        for (var lift : held.blocks)
            lift.release();
    }

    /**
     * Clears the held marker and gives the falling block gravity and collision back, restarting
     * its fall timer.
     */
    private static void release(FallingBlockEntity block) {
        block.removeTag("fenvilia.held_block");
        block.noPhysics = false;
        block.setNoGravity(false);
        block.time = 0;
    }

    @Override
    public void firstTick(LivingEntity owner, AbilityInstance<?> instance) {
        // Clearing RELEASED lets a fresh activation grab again, and the immediate acquire avoids
        // waiting for the 5-tick retry.
        RELEASED.remove(instance);
        acquire(owner, instance);
    }

    @Override
    public void lastTick(LivingEntity owner, AbilityInstance<?> instance) {
        RELEASED.remove(instance);
        // Removing before releasing ensures the same hold is never released twice by a listener.
        var held = HELD.remove(instance);
        if (held != null)
            release(held);
    }

    /**
     * Each call adds another set of listeners, so calling it more than once would run every
     * handler that many times.
     */
    public static void register() {
        // Each tick, a thrown block sweeps its upcoming movement and strikes the nearest living entity in
        // its path, unless a wall is closer.
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre event) -> {
            if (!(event.getEntity() instanceof FallingBlockEntity block) || !(block.level() instanceof ServerLevel level))
                return;
            var thrown = THROWN.get(block);
            if (thrown == null)
                return;
            var owner = thrown.owner.get();
            // Stop tracking throws whose owner is gone, elsewhere or expired, and blocks that have landed.
            if (owner == null || owner.level() != level || owner.tickCount > thrown.expires || block.onGround()) {
                THROWN.remove(block);
                return;
            }
            // Targets are inflated by half the block's width so the centre-line sweep covers its footprint.
            var impactHalfExtent = block.getBbWidth() * 0.5;
            var start = block.position().add(0, block.getBbHeight() * 0.5, 0);
            var end = start.add(block.getDeltaMovement());
            BlockHitResult wall = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, block));
            // Squared distances are compared throughout, matching the squared victim distances
            // below.
            double wallDist = wall.getType() == HitResult.Type.BLOCK
                    ? start.distanceToSqr(wall.getLocation()) : Double.MAX_VALUE;
            LivingEntity struck = null;
            // Only entities closer than the wall can be struck.
            double victimDist = wallDist;
            // Broad-phase search: the block's box stretched along this tick's motion and padded by
            // 0.5, excluding the owner and armor stands.
            for (var victim : level.getEntitiesOfClass(LivingEntity.class, block.getBoundingBox().expandTowards(block.getDeltaMovement()).inflate(0.5), v -> v != owner && v.isAlive() && !(v instanceof ArmorStand))) {
                var shape = victim.getBoundingBox().inflate(impactHalfExtent);
                var hit = shape.clip(start, end);
                // A block already overlapping the target hits immediately.
                double dist = shape.contains(start) ? 0.0 : hit.map(start::distanceToSqr).orElse(Double.MAX_VALUE);
                if (dist < victimDist) {
                    victimDist = dist;
                    struck = victim;
                }
            }
            if (struck != null) {
                // Damage scales with squared speed, clamped to 3..40.
                float amount = (float) Math.clamp(thrown.damage * block.getDeltaMovement().lengthSqr(), 3.0, 40.0);
                // Players are credited with a player attack, any other owner with a mob attack.
                struck.hurtServer(level, owner instanceof Player shooter ? owner.damageSources().playerAttack(shooter) : owner.damageSources().mobAttack(owner), amount);
                // Knockback of 0.6 along the flight direction plus a 0.15 upward lift.
                struck.push(block.getDeltaMovement().normalize().scale(0.6).add(0, 0.15, 0));
                // Slow the block and stop tracking it so each throw strikes only once.
                block.setDeltaMovement(block.getDeltaMovement().scale(0.15));
                THROWN.remove(block);
                level.playSound(null, block.blockPosition(), SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 1, 0.8f);
                return;
            }
            // A wall hit ends the throw.
            if (wall.getType() == HitResult.Type.BLOCK) {
                THROWN.remove(block);
                level.playSound(null, block.blockPosition(), SoundEvents.STONE_BREAK, SoundSource.PLAYERS, 1, 0.8f);
            }
        });

        // Release the holds that belong to the stopping server.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> HELD.entrySet().removeIf(entry -> {
            // Holds in another server's levels are kept; the first lift's visual stands for the
            // whole hold's level.
            if (entry.getValue().blocks.getFirst().block.level().getServer() != e.getServer())
                return false;
            release(entry.getValue());
            return true;
        }));

        // Falling blocks saved while still marked as held get normal physics back when loaded again.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            // Only blocks restored from saved data are checked, so freshly spawned falling blocks
            // keep whatever state their spawner gives them.
            if (event.loadedFromDisk() && event.getEntity() instanceof FallingBlockEntity block
                    && block.entityTags().contains("fenvilia.held_block"))
                release(block);
        });

        // Release holds of this server whose owner is gone, dead or in another level, or whose visuals
        // were all removed.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> HELD.entrySet().removeIf(entry -> {
            var lifted = entry.getValue();
            var owner = lifted.owner.get();
            // Holds belonging to a different server are left for that server's own tick.
            if (lifted.blocks.getFirst().block.level().getServer() != e.getServer())
                return false;
            // A hold survives only while its owner is present, alive, in the same level as the
            // first visual, and at least one visual remains.
            if (owner != null && !owner.isRemoved() && owner.isAlive()
                    && owner.level() == lifted.blocks.getFirst().block.level()
                    && !lifted.blocks.stream().allMatch(held -> held.block.isRemoved()))
                return false;
            release(lifted);
            return true;
        }));
    }

    public static final class Serializer extends FenviliaAbilitySerializer<BlockHoldAbility> {
        @Override
        public MapCodec<BlockHoldAbility> codec() {
            return BlockHoldAbility.CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, BlockHoldAbility> builder, HolderLookup.Provider provider) {
            builder.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            builder.add("block_tag", SettingType.simple("Identifier"), "Block tag restricting eligible blocks.");
            builder.add("distance_attachment", SettingType.simple("String"), "Data attachment storing the hold distance in blocks.");
            builder.addOptional("throw_ability", SettingType.simple("String"), "Ability that triggers throwing the held block.");
            builder.addOptional("throw_speed", SettingType.simple("Number"), "Speed of the thrown block.");
            builder.addOptional("damage_multiplier", SettingType.simple("Number"), "Multiplier applied to the damage calculation.");
            builder.setDescription("Lift tagged non-container blocks with native interpolated displays backed by shared block escrow. Shared destruction permissions apply. distance_attachment controls hold distance; optional throw_ability/throw_speed. Released blocks use vanilla placement/drop and recover safely after logout or reload. damage_multiplier scales contact damage by motion squared.");
            // Documents the radius limit of two that the codec enforces.
            builder.addOptional("radius", TYPE_INT, "Lift a bounded cube around the aimed block, preserving offsets. Zero retains single-block behavior; maximum two.", 0);
            builder.add("launch_actions", TYPE_STRING, "Actions executed once as the caster when held blocks are thrown.");
            builder.addOptional("start_at_target", TYPE_BOOLEAN, "Initialize distance_attachment from the acquired block; subsequent scrolling remains manual.", false);
        }
    }
}
