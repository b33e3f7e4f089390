/*
 * Lets a player climb walls and ceilings by anchoring the chains of an appendage rig to nearby
 * surfaces. On the server each tick reads the player's last input. A quick double jump, or a
 * caught fall, switches climbing mode on. Then each chain keeps or replaces its anchor, using
 * cached inverse-kinematics solves. The resulting Frame is published to the instance's data
 * component, the gravity modifier is toggled and the player is moved along the surface. The client
 * reads the synced Frame for rendering and, once an input reader is installed, predicts gravity
 * and movement locally. Per-side weak maps of State and View are keyed by entity, and event
 * listeners clear them when entities go stale, leave or the server stops.
 */
package net.fenvilia.power.appendage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class SurfaceClimbAbility extends Ability {
    /**
     * A surface contact: the point is in world space, since it is compared against world positions
     * of chain roots, together with the block face it rests on.
     */
    public record Anchor(Vec3 point, Direction face) {}

    /**
     * Holds one optional anchor per rig chain, indexed by chain; catching marks frames produced
     * during a fall catch, which seed the client's velocity.
     */
    public record Frame(List<Optional<Anchor>> anchors, boolean catching) {
        public static final Frame EMPTY = new Frame(List.of());
        /**
         * Wire layout: the catching flag, the anchor count as a varint, then per entry a presence
         * flag followed by three doubles and the face ordinal. The reader rejects counts outside
         * 0..8, face bytes of 6 or more, and points whose squared length is NaN or infinite.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Frame> STREAM_CODEC =
                StreamCodec.of((b, f) -> { b.writeBoolean(f.catching); b.writeVarInt(f.anchors.size());
                    for (var a : f.anchors) { b.writeBoolean(a.isPresent()); if (a.isPresent()) { var v = a.get();
                        b.writeDouble(v.point.x); b.writeDouble(v.point.y); b.writeDouble(v.point.z); b.writeByte(v.face.ordinal()); } } },
                        b -> { boolean catching = b.readBoolean(); int n = b.readVarInt();
                            if (n < 0 || n > 8) throw new IllegalArgumentException("Appendage count exceeds eight");
                            var values = new ArrayList<Optional<Anchor>>(n);
                            for (int i = 0; i < n; i++) if (!b.readBoolean()) values.add(Optional.empty());
                                else { var point = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                                    int face = b.readUnsignedByte();
                                    if (face >= 6 || !Double.isFinite(point.lengthSqr())) throw new IllegalArgumentException("Invalid appendage anchor");
                                    values.add(Optional.of(new Anchor(point, Direction.values()[face]))); }
                            return new Frame(values, catching); });
        public Frame(List<Optional<Anchor>> anchors) { this(anchors, false); }
        /**
         * Copying makes the frame immutable, so the equality checks in publish and clear compare
         * contents.
         */
        public Frame { anchors = List.copyOf(anchors); }
        /**
         * True when at least one chain holds an anchor; EMPTY is never supported.
         */
        public boolean supported() { return anchors.stream().anyMatch(Optional::isPresent); }
    }

    public record View(SurfaceClimbAbility ability, Frame frame) {}
    /**
     * Separate server and client maps keep an integrated server and its client from sharing
     * entries; weak keys let entries vanish with their entities.
     */
    private static final Map<LivingEntity, View> SERVER_VIEWS = new WeakHashMap<>();
    private static final Map<LivingEntity, View> CLIENT_VIEWS = new WeakHashMap<>();
    private static Map<LivingEntity, View> views(LivingEntity e) { return e.level().isClientSide() ? CLIENT_VIEWS : SERVER_VIEWS; }
    private static final Map<LivingEntity, State> SERVER_STATES = new WeakHashMap<>();
    private static final Map<LivingEntity, State> CLIENT_STATES = new WeakHashMap<>();
    private static Map<LivingEntity, State> states(LivingEntity e) { return e.level().isClientSide() ? CLIENT_STATES : SERVER_STATES; }
    /** Gravity is owned only while anchors are supported; clearing removes exactly this identifier. */
    private static final Identifier GRAVITY = Identifier.parse("fenvilia:surface_climb");
    /**
     * The default reader returns null, so the client only records views and never predicts
     * movement until clientInput installs a reader.
     */
    private static Function<LivingEntity, Input> clientInput = e -> null;

    public final AppendageRig rig;
    private final double range;
    private final double speed;
    private final double jumpSpeed;
    private final boolean catchFalls;
    private final List<AbilityReference> attackAbilities;
    private final List<AbilityReference> releaseAbilities;
    public final List<AbilityReference> animationAbilities;
    private final Set<Integer> attackChains;

    private record Solved(Vec3 target, AppendageRig.Pose pose) {}

    /**
     * Per-entity climbing state, owned by one ability instance. lastPress starts at -100 so the
     * first press can never fall inside the 7-tick double-jump window. seen is the last tick the
     * owner ticked, used by the stale check. solves holds one pose cache slot per chain index
     * 0..7.
     */
    private static final class State {
        final Solved[] solves = new Solved[8];
        AbilityInstance<?> owner; int lastPress = -100; int seen; int catchTicks;
        boolean jump; boolean mode;
        Frame frame = Frame.EMPTY; Vec3 velocity = Vec3.ZERO, forward, previousPosition, observedVelocity = Vec3.ZERO;
        int positionTick;
    }

    public static final MapCodec<SurfaceClimbAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            AppendageRig.CODEC.fieldOf("rig").forGetter(a -> a.rig),
            Codec.doubleRange(.1, 8).optionalFieldOf("range", 3.).forGetter(a -> a.range),
            Codec.doubleRange(.01, 2).optionalFieldOf("speed", 1.).forGetter(a -> a.speed),
            Codec.doubleRange(.1, 2).optionalFieldOf("jump_speed", .45).forGetter(a -> a.jumpSpeed),
            AbilityReference.CODEC.listOf(0, 16).optionalFieldOf("attack_abilities", List.of()).forGetter(a -> a.attackAbilities),
            AbilityReference.CODEC.listOf(0, 16).optionalFieldOf("release_abilities", List.of()).forGetter(a -> a.releaseAbilities),
            Codec.intRange(0, 7).listOf(0, 8).optionalFieldOf("attack_chains", List.of(0, 1)).forGetter(a -> List.copyOf(a.attackChains)),
            AbilityReference.CODEC.listOf(0, 7).optionalFieldOf("animation_abilities", List.of()).forGetter(a -> a.animationAbilities),
            Codec.BOOL.optionalFieldOf("catch_falls", false).forGetter(a -> a.catchFalls),
            Ability.propertiesCodec(), Ability.stateCodec(), Ability.energyBarUsagesCodec()
    ).apply(i, SurfaceClimbAbility::new));

    public SurfaceClimbAbility(AppendageRig rig, double range, double speed, double jumpSpeed,
            List<AbilityReference> attackAbilities, List<AbilityReference> releaseAbilities,
            List<Integer> attackChains, List<AbilityReference> animationAbilities, boolean catchFalls,
            AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> energy) {
        // Set.copyOf keeps one of any duplicated index, so attack_chains [0, 0, 1] becomes {0, 1}.
        super(p, s, energy); this.rig = rig; this.range = range; this.speed = speed; this.jumpSpeed = jumpSpeed;
        this.attackAbilities = List.copyOf(attackAbilities); this.releaseAbilities = List.copyOf(releaseAbilities);
        this.attackChains = Set.copyOf(attackChains);
        // Every attack chain must index an existing chain; a rig with two chains and attack_chains
        // [2] throws here.
        if (this.attackChains.stream().anyMatch(c -> c >= rig.chains().size()))
            throw new IllegalArgumentException("Attack chain does not exist in rig");
        this.animationAbilities = List.copyOf(animationAbilities); this.catchFalls = catchFalls;
    }

    public static View view(LivingEntity entity) { return views(entity).get(entity); }
    /**
     * Prefers the definition of the last published view and otherwise falls back to the entity's
     * first SurfaceClimbAbility instance; returns null if the entity has neither.
     */
    public static SurfaceClimbAbility visualDefinition(LivingEntity entity) {
        View view = view(entity);
        if (view != null) return view.ability();
        for (var a : AbilityLookup.instances(entity, SurfaceClimbAbility.class)) return a.getAbility();
        return null;
    }
    public static void clientInput(Function<LivingEntity, Input> reader) { clientInput = reader; }
    /**
     * Maps model coordinates to world space: units of 1/16 scaled by .9375 and entity scale,
     * rotated by body yaw, with model y pointing down from a fixed height times scale above the
     * feet. At yaw 0 and scale 1, model (16, 0, 0) lands 0.9375 blocks along +x.
     */
    public static Vec3 world(LivingEntity e, Vec3 model) {
        double r = Math.toRadians(e.yBodyRot), c = Math.cos(r), s = Math.sin(r), scale = .9375 * e.getScale() / 16;
        return e.position().add((c * model.x + s * model.z) * scale, 1.4071874999999998 * e.getScale() - model.y * scale, (s * model.x - c * model.z) * scale);
    }
    /**
     * Inverse of world: the rotation matrix is its own inverse, so local(e, world(e, m)) returns
     * m.
     */
    public static Vec3 local(LivingEntity e, Vec3 point) {
        Vec3 d = point.subtract(e.position().add(0, 1.4071874999999998 * e.getScale(), 0));
        double r = Math.toRadians(e.yBodyRot), c = Math.cos(r), s = Math.sin(r), scale = 16 / (.9375 * e.getScale());
        return new Vec3((c * d.x + s * d.z) * scale, -d.y * scale, (s * d.x - c * d.z) * scale);
    }

    /**
     * True when any referenced ability, resolved in this instance's context, is enabled; an empty
     * list gives false.
     */
    private static boolean active(LivingEntity e, AbilityInstance<?> instance, List<AbilityReference> references) {
        DataContext ctx = DataContext.forAbility(e, instance);
        for (var ref : references) { var a = AbilityLookup.resolve(ref, ctx); if (a != null && a.isEnabled()) return true; }
        return false;
    }

    /**
     * Clip 0 is idle and is true only when no animation ability is enabled; clip k is true when
     * ability k-1 is enabled. With [A, B] and only B enabled, clips 0 and 1 give false and clip 2
     * gives true; clips outside 0..size give false.
     */
    public boolean animationActive(LivingEntity e, int clip) {
        if (clip < 0 || clip > animationAbilities.size()) return false;
        for (int i = 0; i < animationAbilities.size(); i++) { var a = animationAbilities.get(i).getInstance(e);
            if (a != null && a.isEnabled()) { if (clip == 0) return false; if (clip == i + 1) return true; } }
        return clip == 0;
    }

    @Override
    public void registerDataComponents(DataComponentMap.Builder b) {
        // Registering EMPTY as the default gives every instance a frame before the first publish.
        super.registerDataComponents(b); b.set(FenviliaAbilities.APPENDAGE_FRAME.get(), Frame.EMPTY);
    }

    private static boolean blocked(LivingEntity e) {
        return !e.isAlive() || e.isSpectator() || e.isPassenger() || e.hasEffect(SerumEffects.FROZEN) || StasisControl.movementLocked(e);
    }

    @Override
    public boolean tick(LivingEntity e, AbilityInstance<?> instance, boolean enabled) {
        // Any exit condition releases the climb through clear, which also drops the gravity
        // modifier.
        if (!enabled || !(e instanceof Player) || blocked(e) || e.isShiftKeyDown() || active(e, instance, releaseAbilities)) {
            clear(e, instance); return true;
        }
        // The client never writes the component. It records the synced frame as its view and
        // predicts only while the frame is supported. When the frame is unsupported, seen stops
        // advancing, so the post-tick listener discards the client state after more than two
        // ticks.
        if (e.level().isClientSide()) {
            Frame f = instance.getOrDefault(FenviliaAbilities.APPENDAGE_FRAME.get(), Frame.EMPTY);
            views(e).put(e, new View(this, f));
            Input input = clientInput.apply(e);
            if (input != null) { gravity(e, f.supported()); if (f.supported()) { var state = states(e).computeIfAbsent(e, ignored -> new State());
                state.owner = instance; state.seen = e.tickCount;
                // The catch velocity is seeded only on the first supported frame that arrives
                // flagged as catching, mirroring the server.
                if (!state.frame.supported() && f.catching) state.velocity = catchVelocity(e, state);
                state.frame = f; move(e, state, f, input); } }
            return true;
        }
        var state = states(e).computeIfAbsent(e, ignored -> new State());
        // A different instance taking over first clears the old owner's state, then starts from a
        // fresh State.
        if (state.owner != null && state.owner != instance) { clear(e, state.owner); state = new State(); states(e).put(e, state); }
        state.owner = instance; state.seen = e.tickCount;
        // The velocity is measured from the actual position change divided by the elapsed ticks
        // (at least 1), so moving 0.6 blocks over 2 ticks gives 0.3 per tick. On the first tick
        // getDeltaMovement is used instead.
        state.observedVelocity = state.previousPosition == null ? e.getDeltaMovement()
                : e.position().subtract(state.previousPosition).scale(1D / Math.max(1, e.tickCount - state.positionTick));
        state.previousPosition = e.position(); state.positionTick = e.tickCount;
        Input input = e instanceof ServerPlayer p ? p.getLastClientInput() : null;
        // Entities other than server players still get their position bookkeeping but no climbing
        // logic.
        if (input == null) return true;
        // A press is the rising edge of jump, so holding the key counts once.
        boolean press = input.jump() && !state.jump; state.jump = input.jump();
        boolean doubleJump = false;
        // A second press within 7 ticks of the previous one, while airborne and not yet climbing,
        // enters mode. Presses at ticks 100 and 106 qualify; lastPress updates on every press.
        if (press) { if (!state.mode && !e.onGround() && e.tickCount - state.lastPress <= 7) { state.mode = true; doubleJump = true; } state.lastPress = e.tickCount; }
        if (input.shift()) { clear(e, instance); return true; }
        boolean catching = !state.mode && catchFalls && e.fallDistance >= 2 && !e.onGround();
        // Not climbing publishes an empty frame but keeps the State, unlike clear, so jump and
        // lastPress survive for double-jump detection.
        if (!state.mode && !catching) { publish(e, instance, Frame.EMPTY); gravity(e, false); return true; }
        if (e.onGround() && Double.isFinite(AppendageSupport.groundHeight(state.frame))) { clear(e, instance); return true; }
        // A wall jump requires a fresh press that was not the entering double jump. With a wall
        // normal of (1, 0, 0) and jumpSpeed .45 the impulse is (.45, .45, 0); with a ceiling
        // normal of (0, -1, 0) no upward part is added, giving (0, -.45, 0). clear runs first, so
        // mode is off afterwards.
        if (press && !doubleJump && state.frame.supported()) { Vec3 n = AppendageSupport.normal(state.frame, e.getY()); clear(e, instance);
            // hurtMarked and the motion packet push the new velocity to the client, whose own
            // prediction would otherwise keep it.
            e.setDeltaMovement(n.scale(jumpSpeed).add(0, n.y < -.5 ? 0 : jumpSpeed, 0)); e.hurtMarked = true;
            if (e instanceof ServerPlayer p) p.connection.send(new ClientboundSetEntityMotionPacket(e)); return true; }
        boolean attacking = active(e, instance, attackAbilities); var anchors = new ArrayList<Optional<Anchor>>(rig.chains().size());
        for (int c = 0; c < rig.chains().size(); c++) {
            var old = c < state.frame.anchors.size() ? state.frame.anchors.get(c).orElse(null) : null;
            // Chains reserved for attacks are left unanchored while any attack ability is enabled.
            if (attacking && attackChains.contains(c)) anchors.add(Optional.empty()); else {
                if (old != null && !valid(e, c, old)) old = null;
                // Each chain reconsiders a distant anchor only once every 18 ticks, offset by 3
                // ticks per chain index: chain 0 at ticks 0, 18 and so on, chain 1 at 15, 33 and
                // so on. This spreads the searches.
                boolean stagger = (e.tickCount + c * 3) % 18 == 0;
                var root = world(e, rig.chains().get(c).joints().getFirst().offset());
                // An anchor is kept until it becomes invalid or, on a stagger tick, lies farther
                // from the chain root than range times the square root of .55. With range 3 that
                // is about 2.22 blocks.
                boolean replace = old == null || stagger && root.distanceToSqr(old.point()) > range * range * .55;
                var replacement = replace ? find(e, c) : old;
                anchors.add(Optional.ofNullable(replacement)); } }
        // A fall is caught only if at least one chain found a support. The catch turns mode on and
        // flags the next 8 frames as catching.
        if (catching) if (anchors.stream().anyMatch(Optional::isPresent)) {
            state.mode = true; state.catchTicks = 8; state.velocity = catchVelocity(e, state); }
        var f = new Frame(anchors, state.catchTicks > 0); if (state.catchTicks > 0) state.catchTicks--; state.frame = f;
        publish(e, instance, f); gravity(e, f.supported());
        if (f.supported()) { move(e, state, f, input);
            // Without support, the stored velocity resets, so the next supported tick accelerates
            // from rest while normal gravity applies.
            if (catching && e instanceof ServerPlayer p) p.connection.send(new ClientboundSetEntityMotionPacket(e)); } else state.velocity = Vec3.ZERO;
        return true;
    }

    /**
     * Caps horizontal speed at speed and keeps only downward vertical motion down to -speed. With
     * speed 1 and v = (3, .5, 4), the result is (.6, 0, .8).
     */
    private Vec3 catchVelocity(LivingEntity e, State state) {
        var v = e.level().isClientSide() ? e.getDeltaMovement() : state.observedVelocity;
        var horizontal = new Vec3(v.x, 0, v.z);
        if (horizontal.lengthSqr() > speed * speed) horizontal = horizontal.normalize().scale(speed);
        return horizontal.add(0, Math.clamp(v.y, -speed, 0), 0);
    }

    /**
     * Removes the normal component from the look vector. If the remainder is shorter than .05, it
     * falls back to the previous forward and then to world up, or to +z on floors and ceilings.
     * Looking straight into a wall with no previous forward therefore makes forward point up.
     */
    public static Vec3 tangent(Vec3 look, Vec3 normal, Vec3 previous) {
        var value = look.subtract(normal.scale(look.dot(normal)));
        if (value.lengthSqr() < .0025) {
            if (previous != null) value = previous.subtract(normal.scale(previous.dot(normal)));
            if (value.lengthSqr() < .0025) value = Math.abs(normal.y) < .9 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
        }
        return value.normalize();
    }

    /**
     * Builds input motion in the surface plane, with right as forward crossed with the normal.
     * Diagonals are normalized before scaling by speed, and the result is smoothed into
     * state.velocity.
     */
    private void move(LivingEntity e, State state, Frame f, Input input) {
        Vec3 n = AppendageSupport.normal(f, e.getY()); Vec3 forward = tangent(e.getLookAngle(), n, state.forward);
        state.forward = forward; Vec3 right = forward.cross(n).normalize();
        double forwardAmount = (input.forward() ? 1 : 0) - (input.backward() ? 1 : 0);
        double sideways = (input.right() ? 1 : 0) - (input.left() ? 1 : 0);
        var move = forward.scale(forwardAmount).add(right.scale(sideways));
        if (move.lengthSqr() > 1) move = move.normalize(); move = move.scale(speed);
        double groundY = AppendageSupport.groundHeight(f);
        // On floor-like supports the vertical part is overridden. Ground higher than the feet by
        // more than .05 rises only while moving; otherwise the player sinks by a quarter of the
        // gap, clamped to .035..0.2. One block above the ground gives -.2.
        if (n.y > .5 && Double.isFinite(groundY)) { double y = groundY > e.getY() + .05 ? forwardAmount == 0 && sideways == 0 ? 0 : Math.min(speed, (groundY - e.getY() + .08) * .6)
            : -Math.min(.2, Math.max(.035, (e.getY() - groundY) * .25)); move = new Vec3(move.x, y, move.z);
            if (move.lengthSqr() > speed * speed) move = move.normalize().scale(speed); }
        double previousY = state.velocity.y;
        // Idling without a catch blends 65% toward the target each tick; moving or catching blends
        // 35%, giving smoother motion.
        state.velocity = state.velocity.lerp(move, forwardAmount == 0 && sideways == 0 && !f.catching ? .65 : .35);
        if (n.y > .5 && Double.isFinite(groundY)) state.velocity = new Vec3(state.velocity.x, previousY + (move.y - previousY) * .6, state.velocity.z);
        // When idle, a residual velocity below 0.01 snaps to zero.
        if (forwardAmount == 0 && sideways == 0 && state.velocity.lengthSqr() < 1.0E-4) state.velocity = Vec3.ZERO;
        // Resetting fall distance each supported tick stops climbing from building up fall damage.
        e.setDeltaMovement(state.velocity); e.resetFallDistance();
    }

    public boolean valid(LivingEntity e, int chain, Anchor a) {
        return AppendageSupport.valid(e, rig, range, chain, a, target -> solve(e, chain, target));
    }

    /** Reuses the cached pose when the target lies within a tiny distance of the cached target. */
    private AppendageRig.Pose solve(LivingEntity e, int chain, Vec3 target) {
        // The cache belongs to the owning ability's State, so other callers always solve fresh.
        // The reuse tolerance is a squared distance of 1e-12, which is 1e-6 blocks.
        var state = states(e).get(e);
        if (state == null || state.owner == null || state.owner.getAbility() != this)
            return AppendageRig.solve(rig.chains().get(chain), target);
        var cached = state.solves[chain];
        if (cached != null && cached.target.distanceToSqr(target) < 1.0E-12) return cached.pose;
        var pose = AppendageRig.solve(rig.chains().get(chain), target);
        state.solves[chain] = new Solved(target, pose);
        return pose;
    }

    private Anchor find(LivingEntity e, int chain) {
        return AppendageSupport.find(e, rig, range, chain, target -> solve(e, chain, target));
    }

    private void publish(LivingEntity e, AbilityInstance<?> instance, Frame f) {
        // The component is written only when contents change; the view is refreshed every time.
        if (!f.equals(instance.getOrDefault(FenviliaAbilities.APPENDAGE_FRAME.get(), Frame.EMPTY))) instance.set(FenviliaAbilities.APPENDAGE_FRAME.get(), f);
        views(e).put(e, new View(this, f));
    }

    private static void gravity(LivingEntity e, boolean supported) {
        var attribute = e.getAttribute(Attributes.GRAVITY); if (attribute == null) return;
        // An ADD_MULTIPLIED_TOTAL modifier of -1 multiplies total gravity by zero. It is added
        // only when absent, so the identifier is never applied twice.
        if (!supported) attribute.removeModifier(GRAVITY);
        else if (!attribute.hasModifier(GRAVITY)) attribute.addTransientModifier(new AttributeModifier(GRAVITY, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Does nothing when another instance owns the state, so one instance's end cannot cancel
     * another's climb. Only the server resets the component, and only if it is not already EMPTY.
     */
    private static void clear(LivingEntity entity, AbilityInstance<?> instance) {
        var state = states(entity).get(entity);
        if (state != null && state.owner != instance) return;
        states(entity).remove(entity); views(entity).remove(entity); gravity(entity, false);
        if (!entity.level().isClientSide() && !instance.getOrDefault(FenviliaAbilities.APPENDAGE_FRAME.get(), Frame.EMPTY).equals(Frame.EMPTY))
            instance.set(FenviliaAbilities.APPENDAGE_FRAME.get(), Frame.EMPTY);
    }

    @Override public void lastTick(LivingEntity e, AbilityInstance<?> instance) { clear(e, instance); }

    /**
     * Installs the cleanup and fall listeners on the NeoForge bus; every call adds another set.
     */
    public static void registerEvents() {
        var bus = NeoForge.EVENT_BUS;
        bus.addListener((EntityLeaveLevelEvent event) -> {
            if (event.getEntity() instanceof LivingEntity entity) {
                var state = states(entity).get(entity); if (state != null) clear(entity, state.owner);
                // View and gravity are cleared even without a State, which covers clients that
                // hold only a view.
                views(entity).remove(entity); gravity(entity, false);
            }
        });
        bus.addListener((EntityTickEvent.Post event) -> {
            if (event.getEntity() instanceof LivingEntity e) { var state = states(e).get(e);
                // A state is dropped once the entity is blocked or its owner has not ticked for
                // more than two ticks: seen at 100 is cleared at tick 103.
                if (state != null && (blocked(e) || e.tickCount - state.seen > 2)) clear(e, state.owner); }
        });
        // At HIGH priority, a fall over a reachable upward-facing surface takes no damage. Each
        // chain is searched for a fresh anchor, and the first enabled catch_falls instance that
        // finds one ends the search.
        bus.addListener(EventPriority.HIGH, (LivingFallEvent event) -> {
            var e = event.getEntity(); if (event.isCanceled() || blocked(e) || e.isShiftKeyDown()) return;
            for (var instance : AbilityLookup.instances(e, SurfaceClimbAbility.class)) {
                if (!instance.isEnabled() || !instance.getAbility().catchFalls) continue;
                var a = instance.getAbility(); boolean floor = false;
                for (int c = 0; c < a.rig.chains().size() && !floor; c++) { var fresh = a.find(e, c);
                    floor = fresh != null && fresh.face == Direction.UP; }
                if (floor) { event.setDamageMultiplier(0); e.resetFallDistance(); break; }
            }
        });
        bus.addListener((ServerStoppedEvent event) -> { SERVER_STATES.clear(); SERVER_VIEWS.clear(); });
    }
    @Override public net.threetag.palladium.power.ability.AbilitySerializer<?> getSerializer() { return FenviliaAbilities.SURFACE_CLIMB.get(); }

    public static final class Serializer extends net.fenvilia.power.FenviliaAbilitySerializer<SurfaceClimbAbility> {
        @Override public MapCodec<SurfaceClimbAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, SurfaceClimbAbility> b, HolderLookup.Provider p) {
            b.setDescription("Double-jump wall/ceiling traversal with server-validated independent anchors; crouch or wall jump exits. Only supported climbing owns a gravity modifier. Native model bones consume the same synchronized anchors.");
            b.add("rig", SettingType.simple("AppendageRig"), "Fixed-length joints and tips, in native model coordinates.");
            b.addOptional("catch_falls", TYPE_BOOLEAN, "Automatically catch a fall only when real reachable supports exist; floor supports lower the player back onto the surface.", false);
            b.addOptional("range", TYPE_DOUBLE, "Maximum root-to-surface reach in blocks.", 3D);
            b.addOptional("speed", TYPE_DOUBLE, "Climbing speed in blocks per tick.", 1D);
            b.addOptional("jump_speed", TYPE_DOUBLE, "Outward and upward release impulse.", .45);
            b.add("attack_abilities", SettingType.simple("AbilityReference[]"), "Techniques reserving the configured attack_chains appendages.");
            b.add("release_abilities", SettingType.simple("AbilityReference[]"), "Full-body techniques that exit climbing.");
            b.add("animation_abilities", SettingType.simple("AbilityReference[]"), "Optional animation clocks; phase zero is idle, subsequent phases restart when the referenced technique activates.");
            b.add("attack_chains", SettingType.simple("Integer[]"), "Zero-based chains reserved for ordinary attacks.");
        }
    }
}
