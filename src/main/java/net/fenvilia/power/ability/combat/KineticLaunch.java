/*
 * Runs a server-side launch that pushes a living entity along a direction and lets it break
 * through the blocks in its way. launch builds a Reaction, stores it in ACTIVE and sets the synced
 * Flight attachment so that ground friction rises on both sides. Each pending movement passed to
 * beforeMove, and each server tick for players, goes through prepare. prepare sweeps the path in
 * quarter-block steps, spends the breaking budget on blocks, carves a crater, deals collision
 * damage and slows the launch. stop removes the entry and resets the attachment. register must be
 * given the bus for the attachment type, and registerEvents must run for ticking and cleanup.
 */
package net.fenvilia.power.ability.combat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.fenvilia.power.ability.utility.PreventActionsAbility;

/** Server-side launch of an entity that can break through blocks along its path. */
public final class KineticLaunch {
    /** Replicated state used only to synchronize friction; launch authority stays server-side. */
    public record Flight(float drag, long until) {
        /**
         * Default and reset value: with until 0, the expiry check in friction fails for any
         * non-negative game time, so vanilla friction applies.
         */
        static final Flight NONE = new Flight(0, 0);
        /**
         * Writes drag and then until; the reader must consume them in the same order.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Flight> STREAM = StreamCodec.of((buf, f) -> {
            buf.writeFloat(f.drag);
            buf.writeLong(f.until);
        }, buf -> new Flight(buf.readFloat(), buf.readLong()));
    }

    private static final DeferredRegister<AttachmentType<?>> DATA = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Attachment defaulting to Flight.NONE and synced through STREAM, so client-side friction sees
     * the same drag and expiry as the server.
     */
    public static final Supplier<AttachmentType<Flight>> FLIGHT = DATA.register("kinetic_launch",
        () -> AttachmentType.builder(() -> Flight.NONE).sync(Flight.STREAM).build());

    /**
     * One Reaction per launched body, weakly keyed so a collected entity drops out; a new launch
     * replaces the previous entry.
     */
    private static final Map<LivingEntity, Reaction> ACTIVE = new WeakHashMap<>();
    private static final ResourceKey<DamageType> COLLISION =
        ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:kinetic_collision"));

    /**
     * Mutable per-launch state; broken, cosmetic, impact and the velocity decay are refreshed per
     * game tick inside prepare.
     */
    private static final class Reaction {
        final WeakReference<LivingEntity> owner;
        final ServerLevel level;
        final KineticStrikeAbility ability;
        /**
         * initial is the impact scaled by resistance, while hardness uses the unscaled impact, so
         * resistance weakens budget and damage but not the hardness passed to destruction.
         */
        final float initial, budgetStart, hardness;
        final long until;
        final boolean downward;
        final Vec3 axis;
        final double minimumSpeed;
        final long started;
        boolean impact;
        /**
         * budget is breaking strength still unspent, and damageLeft is collision damage not yet
         * dealt; both only decrease.
         */
        float budget, damageLeft;
        /**
         * Long.MIN_VALUE marks that prepare has not run yet, so no decay is applied on the first
         * call.
         */
        long tick = Long.MIN_VALUE;
        /**
         * Per-tick counters, so maxBlocks limits blocks per game tick rather than per launch.
         */
        int broken, cosmetic;
        Vec3 velocity;

        Reaction(LivingEntity owner, LivingEntity body, KineticStrikeAbility ability, float initial, float resistance, Vec3 velocity) {
            this.owner = new WeakReference<>(owner);
            this.level = (ServerLevel) body.level();
            this.ability = ability;
            this.initial = initial * resistance;
            this.budgetStart = this.initial * ability.settings.budgetMultiplier();
            this.budget = budgetStart;
            this.hardness = initial * ability.settings.hardnessMultiplier();
            this.damageLeft = this.initial * ability.settings.collisionFraction();
            this.until = level.getGameTime() + ability.settings.duration();
            this.velocity = velocity;
            // Downward means more than 45 degrees below horizontal, since 0.70710678 is cos 45°.
            this.downward = velocity.y < -0.70710678 * velocity.length();
            Vec3 lateral = new Vec3(velocity.x, 0, velocity.z);
            // The axis is the horizontal heading unless the launch is almost vertical (lateral
            // length squared at most 1.0E-4), in which case the full direction is used.
            this.axis = (lateral.lengthSqr() > 1.0E-4 ? lateral : velocity).normalize();
            // Example: speed 10 gives min(5, max(.35, 1.5)) = 1.5, speed 2 gives min(1, .35) =
            // .35, and speed 0.5 gives min(.25, .35) = .25.
            double speed = velocity.dot(axis);
            // Below this speed along the axis the launch ends and movement is ordinary again.
            this.minimumSpeed = Math.min(speed * 0.5, Math.max(.35, speed * 0.15));
            this.started = level.getGameTime();
        }
    }

    /**
     * FLIGHT can only be resolved after DATA has been registered on this bus.
     */
    public static void register(IEventBus bus) {
        DATA.register(bus);
    }

    /**
     * Ignored on the client, for non-positive impact, for full knockback resistance, or when the
     * resulting speed is negligible.
     */
    public static void launch(LivingEntity owner, LivingEntity body, KineticStrikeAbility ability, float impact, Vec3 direction) {
        if (!(body.level() instanceof ServerLevel) || impact <= 0) return;

        // Knockback resistance scales the launch down; full resistance cancels it.
        float resistance = (float) (1 - Math.clamp(body.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1));
        if (resistance <= 0) return;

        // Example: impact 9, launchMultiplier 1 and resistance .5 give min(16, 3) * .5 = 1.5; the
        // 16 cap applies before resistance.
        double speed = Math.min(16, Math.sqrt(impact) * ability.settings.launchMultiplier()) * resistance;
        if (speed <= 0.001) return;

        Vec3 velocity = direction.normalize().scale(speed);
        Reaction reaction = new Reaction(owner, body, ability, impact, resistance, velocity);
        // The entry is stored before prepare because prepare may call stop. The containsKey check
        // below then skips the motion when the very first sweep already ended the launch.
        ACTIVE.put(body, reaction);
        body.setData(FLIGHT, new Flight(ability.settings.groundDrag(), reaction.until));
        // The first sweep may break blocks at once and scale the velocity before it is applied.
        velocity = prepare(body, reaction, velocity);
        if (ACTIVE.containsKey(body)) DirectedMotionAbility.motion(body, velocity);
    }

    /** Raises ground friction to the launch drag while the launch lasts. */
    public static float friction(LivingEntity body, float vanilla) {
        // Vanilla friction applies off the ground, for bodies without the attachment, or while
        // their actions are blocked.
        if (!body.onGround() || !body.hasData(FLIGHT) || PreventActionsAbility.blocked(body)) return vanilla;
        Flight flight = body.getData(FLIGHT);
        // Math.max means the launch can only raise friction, never lower it.
        return flight.until > body.level().getGameTime() ? Math.max(vanilla, flight.drag) : vanilla;
    }

    private static void stop(LivingEntity body) {
        // The attachment is reset only for a body that was actually active and only on the server;
        // clients receive the change through sync.
        if (ACTIVE.remove(body) != null && !body.level().isClientSide()) body.setData(FLIGHT, Flight.NONE);
    }

    /**
     * Adjusts movement about to be applied to a launched entity, ending the launch once the
     * movement no longer follows the launch axis.
     */
    public static Vec3 beforeMove(LivingEntity body, Vec3 desired) {
        if (body.level().isClientSide()) return desired; // synchronized drag, no client-side stop decisions
        Reaction reaction = ACTIVE.get(body);
        if (reaction == null) return desired;
        // A movement that is too slow or turned more than 15 degrees off the axis ends the launch,
        // and the movement is then left untouched.
        if (!valid(body, reaction) || !carried(reaction, desired)) {
            stop(body);
            return desired;
        }
        return prepare(body, reaction, desired);
    }

    private static boolean carried(Reaction reaction, Vec3 desired) {
        // For a horizontal axis the vertical part is dropped, so falling or jumping alone does not
        // end the launch.
        Vec3 relevant = Math.abs(reaction.axis.y) < 0.001 ? new Vec3(desired.x, 0, desired.z) : desired;
        double speed = relevant.length();
        // Example: with minimumSpeed .35, a movement of (0.3, 0, 0) fails on speed whatever its
        // heading.
        return speed >= reaction.minimumSpeed && relevant.dot(reaction.axis) >= speed * 0.965925826; // within 15 degrees
    }

    /**
     * A launch ends when the body dies, is removed or changes level, when the duration runs out,
     * when the owner is gone or removed, or when the body's actions are blocked.
     */
    private static boolean valid(LivingEntity body, Reaction reaction) {
        LivingEntity owner = reaction.owner.get();
        return body.isAlive() && !body.isRemoved() && body.level() == reaction.level
            && reaction.level.getGameTime() < reaction.until && owner != null && !owner.isRemoved()
            && !PreventActionsAbility.blocked(body);
    }

    private static Vec3 prepare(LivingEntity body, Reaction reaction, Vec3 desired) {
        // Near-zero movement passes through unchanged without touching the per-tick state.
        if (desired.lengthSqr() < 1.0E-6) return desired;
        LivingEntity owner = reaction.owner.get();
        if (owner == null) return desired;
        long now = reaction.level.getGameTime();
        // The first call in a game tick clears the per-tick counters, so feedback plays and
        // maxBlocks applies once per tick.
        if (reaction.tick != now) {
            if (reaction.tick != Long.MIN_VALUE)
                // Decay the carried velocity for every tick since the last update.
                reaction.velocity = reaction.velocity.scale(Math.pow(body.onGround() ? reaction.ability.settings.groundDrag() : .91, now - reaction.tick));
            reaction.tick = now;
            reaction.cosmetic = 0;
            reaction.broken = 0;
            reaction.impact = false;
        }

        if (reaction.velocity.dot(reaction.axis) < reaction.minimumSpeed) {
            stop(body);
            return desired;
        }

        // Unless launched downward, downward movement is ignored when sweeping for obstacles.
        Vec3 path = reaction.downward || desired.y >= 0 ? desired : new Vec3(desired.x, 0, desired.z);
        if (path.lengthSqr() < 1.0E-6) {
            // Nothing left to sweep; movement is left unchanged.
            return desired;
        }

        // Clamps the sweep to the carried speed along the axis. Example: remaining 1 and a path
        // reaching 2 along the axis scale the path by 0.5.
        double remaining = Math.max(0, reaction.velocity.dot(reaction.axis));
        double allowed = path.dot(reaction.axis);
        if (allowed > remaining && allowed > 1.0E-4) {
            path = path.scale(remaining / allowed);
        }

        // Steps advance by .25 and the last one lands exactly on the distance. Example: distance
        // 0.6 sweeps .25, .5 and .6, and a distance under .25 sweeps once.
        double distance = Math.min(16, path.length());
        Vec3 direction = path.normalize();
        float cost = 0;
        for (double step = Math.min(.25, distance); step <= distance + 1.0E-5; step = Math.min(distance, step + .25)) {
            AABB body_box = body.getBoundingBox().move(direction.scale(step));
            // The box is widened .08 horizontally and shrunk .001 vertically, so the floor
            // underneath and a ceiling just touched do not count as obstacles.
            AABB front = new AABB(body_box.minX - .08, body_box.minY + .001, body_box.minZ - .08,
                body_box.maxX + .08, body_box.maxY - .001, body_box.maxZ + .08);
            if (!reaction.level.noCollision(body, front)) {
                List<BlockPos> blocks = coreBlocks(body, reaction, front);
                // Unbreakable obstacles crater around the contact point, deal all remaining damage
                // scaled by the remaining budget, and stop the launch.
                if (blocks == null) { // the obstacle cannot be broken through
                    crater(body, reaction, owner, front.getCenter(), direction);
                    damage(body, reaction, owner, true, 0);
                    stop(body);
                    return desired;
                }

                // All strength and limits are decided before any block is changed.
                float needed = 0;
                // Each block costs its destroy speed, at least .1, so even instant-break blocks
                // drain the budget.
                for (BlockPos pos : blocks) needed += Math.max(.1f, reaction.level.getBlockState(pos).getDestroySpeed(reaction.level, pos));
                if (needed > reaction.budget || reaction.broken + blocks.size() > reaction.ability.settings.maxBlocks()) {
                    damage(body, reaction, owner, true, 0);
                    stop(body);
                    return desired;
                }

                BlockState material = blocks.isEmpty() ? null : reaction.level.getBlockState(blocks.getFirst());
                for (BlockPos pos : blocks) {
                    // If one destruction fails, the blocks already destroyed in this loop stay
                    // destroyed and counted, but their cost is not taken from the budget.
                    if (!BlockDestruction.destroy(reaction.level, owner, pos, reaction.hardness, reaction.ability.policy)) {
                        damage(body, reaction, owner, true, 0);
                        stop(body);
                        return desired;
                    }
                    reaction.broken++;
                }
                // An empty list means the collision came from something other than intersecting
                // block shapes; nothing is spent and the sweep continues.
                if (!blocks.isEmpty()) {
                    if (!reaction.impact) {
                        KineticStrikeAbility.blockFeedback(reaction.level, Vec3.atCenterOf(blocks.getFirst()), material, owner, blocks.getFirst());
                        reaction.impact = true;
                    }
                    reaction.budget = Math.max(0, reaction.budget - needed);
                    cost += needed;
                    damage(body, reaction, owner, false, needed);
                    crater(body, reaction, owner, front.getCenter(), direction);
                }
            }
            if (step >= distance) break;
        }

        // Example: spending the whole starting budget keeps exp(-.35) ≈ 0.705 of both the movement
        // and the carried velocity.
        if (cost > 0) {
            // Breaking blocks slows the launch in proportion to the resistance spent.
            double keep = Math.exp(-.35 * cost / Math.max(.1, reaction.budgetStart));
            desired = desired.scale(keep);
            reaction.velocity = reaction.velocity.scale(keep);
            // The slowed movement is pushed to the body again, since the caller may not use the
            // returned vector.
            DirectedMotionAbility.motion(body, desired);
        }
        return desired;
    }

    /**
     * Returns null when the front cannot be broken through: destruction is disabled, the region
     * exceeds 4096 blocks, a chunk is unloaded, or an intersecting block is refused. Otherwise it
     * returns every block whose collision shape overlaps the front.
     */
    private static List<BlockPos> coreBlocks(LivingEntity body, Reaction reaction, AABB front) {
        LivingEntity owner = reaction.owner.get();
        if (owner == null || !BlockDestruction.enabled(reaction.level, owner)) return null;
        BlockPos min = BlockPos.containing(front.minX, front.minY, front.minZ);
        BlockPos max = BlockPos.containing(front.maxX, front.maxY, front.maxZ);
        // Computed in long so a large box cannot overflow before the 4096 check.
        long volume = (long) (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
        if (volume > 4096) return null;

        ArrayList<BlockPos> blocks = new ArrayList<>();
        VoxelShape bounds = Shapes.create(front);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (!reaction.level.hasChunkAt(pos)) return null;
            BlockState state = reaction.level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(reaction.level, pos, CollisionContext.of(body));
            if (shape.isEmpty()) continue;
            // The collision shape is moved into world coordinates before being intersected with
            // the front box.
            if (!Shapes.joinIsNotEmpty(shape.move(pos.getX(), pos.getY(), pos.getZ()), bounds, BooleanOp.AND)) continue;
            if (!reaction.ability.policy.allows(state, reaction.level, pos, reaction.hardness) || !BlockDestruction.mayChange(reaction.level, owner, pos))
                return null;
            blocks.add(pos.immutable());
        }
        return blocks;
    }

    private static void crater(LivingEntity body, Reaction reaction, LivingEntity owner, Vec3 impact, Vec3 direction) {
        // Caps the crater by both the per-tick total and a quarter of maxBlocks. Example:
        // maxBlocks 32, broken 10 and cosmetic 2 leave min(22, 6) = 6.
        int remaining = Math.min(reaction.ability.settings.maxBlocks() - reaction.broken, reaction.ability.settings.maxBlocks() / 4 - reaction.cosmetic);
        if (remaining <= 0) return;
        float radius = reaction.ability.settings.radius(reaction.initial);
        if (radius <= .35f) return;

        AABB bounds = body.getBoundingBox();
        // Blocks along the segment from the body through the impact point are left in place.
        Vec3 bodyTarget = bounds.getCenter();
        // The segment runs from the body's centre past the impact point by the radius plus the
        // body's largest size plus one, so the sweep test below covers the whole tunnel ahead.
        Vec3 approach = impact.add(direction.scale(radius + Math.max(bounds.getYsize(), bounds.getXsize()) + 1));
        int local = Math.min(remaining, reaction.ability.settings.maxBlocks() / 4);
        int count = 0;
        for (BlockPos pos : BlockPos.betweenClosed(
            BlockPos.containing(impact.subtract(radius, radius, radius)),
            BlockPos.containing(impact.add(radius, radius, radius)))) {
            // Unless launched downward, leave blocks below the body's feet.
            if (!reaction.downward && pos.getY() < Math.floor(body.getY() + 0.001)) continue;
            Vec3 offset = Vec3.atCenterOf(pos).subtract(impact);
            if (offset.lengthSqr() > radius * radius) continue;
            // Skip blocks whose body-sized neighbourhood touches the body's path.
            AABB sweep = new AABB(pos).inflate(
                bounds.getXsize() * .5 + .08,
                Math.max(0, bounds.getYsize() * .5 - 0.001),
                bounds.getZsize() * .5 + .08);
            if (sweep.contains(bodyTarget) || sweep.clip(bodyTarget, approach).isPresent()) continue;
            if (BlockDestruction.destroy(reaction.level, owner, pos, reaction.hardness, reaction.ability.policy)) {
                reaction.broken++;
                reaction.cosmetic++;
                // Only successful destructions count toward the local limit; failed positions are
                // skipped.
                if (++count >= local) break;
            }
        }
    }

    private static void damage(LivingEntity body, Reaction reaction, LivingEntity owner, boolean complete, float usedBudget) {
        if (reaction.damageLeft <= 0 || !body.isAlive()) return;
        // Damage shrinks with the budget already spent; a budgetStart of zero or less yields no
        // damage.
        float ratio = reaction.budgetStart <= 0 ? 0 : Math.clamp(reaction.budget / reaction.budgetStart, 0, 1);
        // Example: initial 10 and collisionFraction .4 give damageLeft 4; with full budget and
        // usage of 0.1 × budgetStart, the factor min(.5, .25) yields 1, and a complete hit at
        // ratio .5 yields half of what is left.
        float amount = complete ? reaction.damageLeft * ratio : Math.min(reaction.damageLeft,
            reaction.initial * reaction.ability.settings.collisionFraction() * ratio * Math.min(.5f, .15f + usedBudget / Math.max(.1f, reaction.budgetStart)));
        if (amount <= 0) return;
        // Since each amount is at most damageLeft, the total over a launch never exceeds initial
        // times collisionFraction.
        reaction.damageLeft -= amount;
        // The owner is the causing entity, and getOrThrow fails if the collision damage type is
        // not in the registry.
        body.hurtServer(reaction.level, new DamageSource(reaction.level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
            .getOrThrow(COLLISION), owner), amount);
    }

    private static void tick() {
        if (ACTIVE.isEmpty()) return;
        // Iterates over a copy because stop removes entries during the loop.
        for (LivingEntity body : List.copyOf(ACTIVE.keySet())) {
            Reaction reaction = ACTIVE.get(body);
            if (reaction == null) continue;
            if (!valid(body, reaction)) {
                stop(body);
                continue;
            }
            // Non-players are only validated here; their sweeping happens through beforeMove.
            if (body instanceof ServerPlayer player) {
                // Players are moved by their client, so the launch is checked against their known movement.
                Vec3 known = player.getKnownMovement();
                if (reaction.level.getGameTime() - reaction.started <= 2) {
                    prepare(body, reaction, reaction.velocity); // first ticks follow the carried velocity
                    continue;
                }
                // Movement that no longer follows the launch axis ends the launch.
                if (!carried(reaction, known)) {
                    stop(body);
                    continue;
                }
                prepare(body, reaction, known);
            }
        }
    }

    public static void registerEvents() {
        // Listeners on the game event bus: a sweep after every server tick, a stop when a living
        // entity leaves a level on the server, and a full reset on server stop.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> {
            if (event.getEntity() instanceof LivingEntity body && !body.level().isClientSide()) stop(body);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> ACTIVE.clear());
    }

    /**
     * Only static members; no instances.
     */
    private KineticLaunch() {}
}
