/*
 * Runs the server side of a set of mechanical arms: button presses start an arm reaching for what
 * the owner aims at, and each tick moves the arm, grabs a living entity, item, block cargo or
 * container, holds it, or strikes and lets go. Each arm keeps its progress in an Arm object inside
 * the ability's runtime. input sets the phase and goal, tick calls advance until the reach ends in
 * contact or release, and release returns the arm to idle. A Frame of arm poses is rebuilt every
 * tick and stored on the ability only when it changes. ACTIVE links owners to their arm state so
 * the world events and remoteRange can find it.
 */
package net.fenvilia.power.appendage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.ControlRestraints;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.ability.combat.KineticLaunch;
import net.fenvilia.power.ability.combat.KineticStrikeAbility;
import net.fenvilia.power.ability.combat.Targeting;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.fenvilia.power.hand.HandContext;
import net.fenvilia.power.spacetime.SpatialOperations;
import net.threetag.palladium.entity.PalladiumAttributes;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.util.EntityUtil;

import org.joml.Quaternionf;

public final class MechanicalArmActions {
    /**
     * Tunable values per ability: range bounds aiming and holding, damage is a strike's hit, grip
     * is compared against a held player's bare-hand strength when they try to escape, hardness and
     * radius drive block destruction and cargo size, cooldown is in ticks between strikes, and
     * launch names the ability used when throwing.
     */
    public record Settings(
            double range,
            float damage,
            float grip,
            float hardness,
            int radius,
            int cooldown,
            AbilityReference launch
    ) {
        public static final Settings DEFAULT = new Settings(16, 15, 15, 20, 3, 12, AbilityReference.parse("launch_reaction"));
        /**
         * A missing key takes the same value as DEFAULT; a value outside its range, such as a
         * radius of 4 or a range of 40, makes decoding fail instead of being clamped.
         */
        public static final Codec<Settings> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.doubleRange(1, 32).optionalFieldOf("range", 16.0).forGetter(Settings::range),
                Codec.floatRange(0, 1000).optionalFieldOf("damage", 15f).forGetter(Settings::damage),
                Codec.floatRange(0.1F, 1000).optionalFieldOf("grip_strength", 15f).forGetter(Settings::grip),
                Codec.floatRange(0, 1000).optionalFieldOf("hardness", 20f).forGetter(Settings::hardness),
                Codec.intRange(0, 3).optionalFieldOf("radius", 3).forGetter(Settings::radius),
                Codec.intRange(1, 100).optionalFieldOf("cooldown", 12).forGetter(Settings::cooldown),
                AbilityReference.CODEC.optionalFieldOf("launch_ability", Settings.DEFAULT.launch).forGetter(Settings::launch)
        ).apply(i, Settings::new));
    }

    /**
     * kind is a code from 0 to 8 picked from the arm's phase in tick, which is why the decoder
     * accepts nothing above 8.
     */
    public record Pose(Vec3 point, Vec3 direction, int kind) {
    }

    public record Frame(List<Optional<Pose>> arms) {
        public static final Frame EMPTY = new Frame(List.of());
        /**
         * Layout per frame: a varint count, then for each arm a presence flag and, when present,
         * six doubles for point and direction followed by one byte of kind.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Frame> STREAM_CODEC = StreamCodec.of((b, f) -> {
            b.writeVarInt(f.arms.size());
            for (var p : f.arms) {
                b.writeBoolean(p.isPresent());
                if (p.isPresent()) {
                    var a = p.get();
                    for (var n : new double[]{a.point.x, a.point.y, a.point.z, a.direction.x, a.direction.y, a.direction.z}) {
                        b.writeDouble(n);
                    }
                    b.writeByte(a.kind);
                }
            }
        }, b -> {
            var n = b.readVarInt();
            // Bounds checked before allocating anything, so a bad count cannot make the loop run
            // long; more than eight arms is rejected.
            if (n < 0 || n > 8) {
                throw new IllegalArgumentException("Invalid arm task count");
            }
            var result = new ArrayList<Optional<Pose>>();
            for (var c = 0; c < n; c++) {
                if (!b.readBoolean()) {
                    result.add(Optional.empty());
                    continue;
                }
                var p = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                var d = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                var k = b.readUnsignedByte();
                // Summing the squared lengths catches NaN or infinite components in either vector,
                // and also huge ones: an x of 1e200 squares to infinity and is rejected.
                if (!Double.isFinite(p.lengthSqr() + d.lengthSqr()) || k > 8) {
                    throw new IllegalArgumentException("Invalid arm task");
                }
                result.add(Optional.of(new Pose(p, d, k)));
            }
            return new Frame(result);
        });

        /**
         * Stores an unmodifiable copy so a frame cannot change after it is stored, which keeps the
         * equals check in tick meaningful; List.copyOf also refuses null elements.
         */
        public Frame {
            arms = List.copyOf(arms);
        }
    }

    /**
     * Mutable per-arm state. phase 0 means not moving, which is idle unless something is held; 1
     * is a strike reach, 2 a grab reach, 3 and 4 are precision reaches for left and right, and the
     * other values belong to the spin and technique code.
     */
    public static final class Arm {
        /**
         * point is the claw tip in world space and local the same tip in the owner's frame;
         * ownerPosition remembers where the owner stood last tick so a held point can be carried
         * along with them.
         */
        Vec3 point, local, goal, start, ownerPosition;
        long began;
        /**
         * leftAt is the tick of an unreleased left press or -1; cooldown is an absolute tickCount,
         * not a duration; escape counts consecutive sneaking ticks of a held player.
         */
        int phase, cooldown, leftAt = -1, escape;
        /**
         * gravity keeps the target's own no-gravity flag from before the grab so release can put
         * it back.
         */
        boolean precision, gravity;
        /**
         * contactScale is the extension scale of the last solved contact pose and seeds the next
         * solve; 1.0 is the reset value.
         */
        double range, distance, contactScale = 1.0;
        boolean suppressed;
        AppendageRig.Pose contactPose;
        String mode = "base";
        Entity target;
        BlockHitResult block;
        MechanicalBlockCargo cargo;
        AbstractContainerMenu menu;

        /**
         * An arm counts as busy while reaching or while it holds a target, cargo or open menu.
         */
        boolean busy() {
            return phase != 0 || target != null || cargo != null || menu != null;
        }
    }

    public static final class State {
        public final Arm[] arms;

        State(int count) {
            arms = new Arm[count];
            Arrays.setAll(arms, i -> new Arm());
        }
    }

    /**
     * Keys are held weakly so an owner removed without events does not stay reachable through this
     * map; the synchronized wrapper covers single calls only, which is why the stopping listener
     * copies the key set before iterating.
     */
    private static final Map<LivingEntity, State> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());
    // Movement penalty applied while every arm is holding something
    private static final Identifier LOAD = Identifier.parse("fenvilia:mechanical_arm_load");

    private MechanicalArmActions() {
    }

    /**
     * An index at or past the arm count reports not busy instead of failing.
     */
    public static boolean busy(AbilityInstance<?> own, int c) {
        var r = (MechanicalArmsAbility.Runtime) own.getState();
        return c < r.actions.arms.length && r.actions.arms[c].busy();
    }

    public static Frame frame(AbilityInstance<?> own) {
        return own.getOrDefault(FenviliaAbilities.MECHANICAL_ACTION_FRAME.get(), Frame.EMPTY);
    }

    /**
     * Forward kinematics of the rest pose: rotations are multiplied down the chain and each next
     * joint offset, or the tip for the last joint, is rotated and added, giving the tip in the
     * owner's frame before conversion to world space.
     */
    public static Vec3 rest(LivingEntity e, MechanicalArmsAbility a, int c) {
        var chain = a.rig.chains().get(c);
        var q = new Quaternionf();
        var p = chain.joints().getFirst().offset();
        for (var j = 0; j < chain.joints().size(); j++) {
            q.mul(AppendageRig.rotation(chain.joints().get(j).rotation())).normalize();
            p = p.add(AppendageRig.rotate(q, j + 1 < chain.joints().size() ? chain.joints().get(j + 1).offset() : chain.tip()));
        }
        return SurfaceClimbAbility.world(e, p);
    }

    /**
     * Only living entities and item entities can be picked, and armor stands are skipped even
     * though they are living.
     */
    static HitResult aim(LivingEntity e, double range) {
        return Targeting.hit(e, range, t -> t.isAlive() && (t instanceof LivingEntity || t instanceof ItemEntity) && !(t instanceof ArmorStand));
    }

    public static void input(LivingEntity e, AbilityInstance<?> own, MechanicalArmsAbility a, int index, String mode, String button, boolean pressed) {
        // Techniques get the first chance and consume the input when they return true.
        if (MechanicalArmTechniques.input(e, own, a, index, mode, button, pressed)) return;
        // Besides bounds and mode, the arms must have been deployed for at least 20 animation
        // ticks before they react.
        if (index < 0 || index >= a.rig.chains().size() || !(e instanceof ServerPlayer p) || !a.deployed(e) || a.deployment.getInstance(e).getAnimationTimerValue() < 20 || !(mode.equals("base") || mode.equals("precision"))) return;
        var r = (MechanicalArmsAbility.Runtime) own.getState();
        var arm = r.actions.arms[index];
        // Registering here lets remoteRange and the world events find this owner even before tick
        // runs.
        ACTIVE.put(e, r.actions);
        // Releases of the right button carry no meaning; only left releases continue.
        if (!button.equals("left") && !pressed) return;
        if (button.equals("left") && !pressed) {
            // A short left tap while holding throws the held target
            if (arm.leftAt >= 0 && arm.busy() && e.tickCount - arm.leftAt < 6 && !arm.precision) {
                throwHeld(e, own, a, arm);
            }
            // Clearing leftAt also stops the squeeze timing in tick, which needs leftAt to be set.
            arm.leftAt = -1;
            return;
        }
        // Presses are ignored while the arm is still travelling.
        if (arm.phase != 0) {
            return;
        }
        var precision = mode.equals("precision");
        // With something already held: right lets go, a precision left places cargo or pockets an
        // item, and a base left starts the tap-or-hold timer.
        if (arm.busy()) {
            if (button.equals("right")) {
                MechanicalArmAudio.play(e, own, a, "claw_open", arm.point);
                MechanicalArmAudio.play(e, own, a, "release", arm.point);
                release(e, arm);
            } else if (precision) {
                if (arm.cargo != null) {
                    var hit = aim(e, a.actions.range);
                    // Cargo is placed in the block next to the face that was hit, and the arm is
                    // freed only if place reports success.
                    if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK && arm.cargo.place(b.getBlockPos().relative(b.getDirection()))) {
                        release(e, arm);
                    }
                } else if (arm.target instanceof ItemEntity item) {
                    var stack = item.getItem();
                    // Inventory.add takes what fits out of the stack; the remainder is written
                    // back to the entity, and the item is discarded and released only when nothing
                    // is left.
                    p.getInventory().add(stack);
                    item.setItem(stack);
                    if (stack.isEmpty()) {
                        item.discard();
                        release(e, arm);
                    }
                    p.inventoryMenu.broadcastChanges();
                }
            } else {
                // A release within 6 ticks of this throws, holding longer squeezes in tick.
                arm.leftAt = e.tickCount;
            }
            return;
        }
        // The strike cooldown gates only base left presses; grabs and precision actions ignore it.
        if (!precision && button.equals("left") && e.tickCount < arm.cooldown) {
            return;
        }
        var hit = aim(e, a.actions.range);
        // Precision left may only target a block, and base right refuses items, which only
        // precision right can collect.
        if (precision && button.equals("left") && (!(hit instanceof BlockHitResult) || hit.getType() != HitResult.Type.BLOCK)) return;
        if (!precision && button.equals("right") && hit instanceof EntityHitResult h && h.getEntity() instanceof ItemEntity) return;
        // The cap counts living entities across every arm of this owner, so a fourth living grab
        // is refused with a message.
        if (!precision && button.equals("right") && hit instanceof EntityHitResult
                && Arrays.stream(r.actions.arms).filter(t -> t.target instanceof LivingEntity).count() >= 3) {
            message(p, "At most three entities can be held");
            return;
        }
        arm.range = a.actions.range;
        arm.mode = mode;
        arm.precision = precision;
        arm.point = rest(e, a, index);
        arm.start = arm.point;
        arm.goal = hit.getLocation();
        arm.began = e.level().getGameTime();
        // precision left gives 3, precision right 4, base left 1 (strike) and base right 2 (grab).
        arm.phase = precision ? button.equals("left") ? 3 : 4 : button.equals("left") ? 1 : 2;
        arm.block = hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK ? b : null;
        arm.target = hit instanceof EntityHitResult h ? h.getEntity() : null;
        // Saves the target's current flag; it is recorded again when the grab lands in advance.
        arm.gravity = arm.target != null && arm.target.isNoGravity();
        arm.ownerPosition = e.position();
        // Started at tickCount 100 with a cooldown of 12, the next base left strike is refused
        // until tick 112.
        if (arm.phase == 1) arm.cooldown = e.tickCount + a.actions.cooldown;
        // A goal more than five blocks beyond the configured range from the rest point cancels the
        // reach at once.
        if (arm.point.distanceTo(arm.goal) > a.actions.range + 5) release(e, arm);
    }

    /**
     * Solves the arm chain in the owner's local frame toward point, oriented by the look
     * direction; returns null when point is beyond range from the eyes or the solver cannot reach
     * it.
     */
    static MechanicalArmKinematics.Extended contact(LivingEntity e, MechanicalArmsAbility a, int c, Arm arm, Vec3 point) {
        if (point.distanceToSqr(e.getEyePosition()) > a.actions.range * a.actions.range) return null;
        var chain = a.rig.chains().get(c);
        var target = SurfaceClimbAbility.local(e, point);
        var direction = SurfaceClimbAbility.local(e, e.position().add(e.getLookAngle())).subtract(SurfaceClimbAbility.local(e, e.position())).normalize();
        var minimum = MechanicalArmKinematics.extension(chain, target, a.maxExtension);
        // The previous contact pose and scale seed the solve so the arm changes smoothly from tick
        // to tick; the scale never drops below the minimum extension the target needs.
        var solved = MechanicalArmKinematics.solveExtended(chain, target, direction, arm.contactPose, Math.max(minimum, arm.contactScale), a.maxExtension, 64);
        // If the remembered scale was larger than needed and failed, one retry at the minimum is
        // made before giving up.
        if (!solved.pose().reached() && arm.contactScale > minimum) solved = MechanicalArmKinematics.solveExtended(chain, target, direction, arm.contactPose, minimum, a.maxExtension, 64);
        return solved.pose().reached() ? solved : null;
    }

    /**
     * On success stores the solved pose and scale for the next solve and moves point to the
     * chain's last joint, so the claw sits where the solver could actually reach.
     */
    static boolean acceptContact(LivingEntity e, MechanicalArmsAbility a, int c, Arm arm, Vec3 point) {
        var solved = contact(e, a, c, arm, point);
        if (solved == null) {
            return false;
        }
        arm.contactPose = solved.pose();
        arm.contactScale = solved.scale();
        arm.point = SurfaceClimbAbility.world(e, solved.pose().points().getLast());
        return true;
    }

    private static void message(ServerPlayer p, String s) {
        p.sendOverlayMessage(Component.literal(s).withStyle(ChatFormatting.GRAY));
    }

    /**
     * For players the strength is measured inside a hand context whose main hand reads as empty,
     * so a held weapon does not count; other entities use attack damage plus punch damage.
     */
    public static float unarmed(LivingEntity e) {
        if (e instanceof Player p) {
            try (var scope = HandContext.external(p, InteractionHand.MAIN_HAND, true, false, h -> ItemStack.EMPTY, (h, s) -> {
            }, () -> {
            })) {
                return KineticStrikeAbility.strength(e);
            }
        }
        return (float) (e.getAttributeValue(Attributes.ATTACK_DAMAGE) + PalladiumAttributes.getPunchDamage(e));
    }

    public static void tick(LivingEntity e, AbilityInstance<?> own, MechanicalArmsAbility a, int focus) {
        // Only the server simulates arms; clients see the published Frame.
        if (e.level().isClientSide()) return;
        var r = (MechanicalArmsAbility.Runtime) own.getState();
        var state = r.actions;
        var blocked = MechanicalArmsAbility.blocked(e);
        if (!a.deployed(e) || !e.isAlive() || e.isRemoved()) {
            clear(e, own);
            return;
        }
        MechanicalArmTechniques.prepare(e, own, a, focus);
        for (var c = 0; c < state.arms.length; c++) {
            var arm = state.arms[c];
            MechanicalArmSpin.start(e, own, a, c, arm);
            if (!arm.busy()) continue;
            // Phases 9 and 10 compare against the mode at index arms.length instead of the arm's
            // own index; any mode switch drops what the arm is doing.
            if (!arm.mode.equals(a.mode(e, own, arm.phase == 9 || arm.phase == 10 ? state.arms.length : c))) {
                release(e, arm);
                continue;
            }
            ACTIVE.put(e, state);
            if (arm.target != null && (arm.target.isRemoved() || arm.target.level() != e.level() || !arm.target.isAlive())) {
                release(e, arm);
            } else if (arm.menu != null && e instanceof ServerPlayer p && p.containerMenu != arm.menu) {
                release(e, arm);
            } else {
                // Holding restraints are refreshed every tick while a living entity is held.
                if (arm.phase == 0 && arm.target instanceof LivingEntity target) ControlRestraints.hold(target, arm, 7);
                // Phase 11 bypasses the techniques; otherwise the arm is handled here only when
                // the techniques did not take the tick.
                if (arm.phase == 11 || !MechanicalArmTechniques.tick(e, own, a, c, arm, blocked)) {
                    if (blocked) {
                        arm.leftAt = -1;
                    } else if (arm.phase == 5 || arm.phase == 6 || arm.phase == 11) {
                        MechanicalArmSpin.tick(e, own, a, c, arm, focus);
                    } else if (arm.phase != 0) {
                        advance(e, own, a, c, arm);
                    } else if (arm.target != null && arm.target.distanceToSqr(e) > Math.pow(a.actions.range + 3, 2)) {
                        release(e, arm);
                    } else {
                        // A held player sneaking long enough breaks free if strong enough
                        if (arm.target instanceof LivingEntity target && target instanceof ServerPlayer player && player.getLastClientInput().shift()) {
                            var strength = unarmed(target);
                            // Escape needs bare-hand strength at least equal to grip, then max(5,
                            // round(50 × grip / strength)) sneaking ticks: grip 15 and strength 30
                            // needs 25 ticks, strength 200 gives 3.75, rounded to 4 and raised to
                            // 5.
                            if (strength >= a.actions.grip && ++arm.escape >= Math.max(5, Math.round(50 * a.actions.grip / strength))) {
                                release(e, arm);
                                continue;
                            }
                        } else {
                            arm.escape = 0;
                        }
                        // An owner who moved farther than range since last tick, as in a teleport,
                        // loses the hold; smaller moves carry the held point along by the same
                        // offset.
                        if (arm.ownerPosition != null && arm.ownerPosition.distanceToSqr(e.position()) > a.actions.range * a.actions.range) release(e, arm);
                        else {
                            if (arm.ownerPosition != null) arm.point = arm.point.add(e.position().subtract(arm.ownerPosition));
                            arm.ownerPosition = e.position();
                            // An open container keeps the claw at the clicked block; the focused
                            // arm floats along the look ray at its current distance clamped to
                            // 2..range, nudged by index into a 2×2 spread; other arms stay at
                            // their stored local spot.
                            var goal = arm.menu != null ? arm.block.getLocation() : focus == c
                                    ? e.getEyePosition().add(e.getLookAngle().scale(Math.clamp(e.getEyePosition().distanceTo(arm.point), 2, a.actions.range))).add(c % 2 == 0 ? -0.25 : 0.25, c < 2 ? 0.2 : -0.2, 0)
                                    : SurfaceClimbAbility.world(e, arm.local);
                            var obstruction = e.level().clip(new ClipContext(e.getEyePosition(), goal, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
                            // If a wall cuts the line from the eyes to the goal more than 0.8
                            // blocks short, the goal is pulled back 0.6 along the look from the
                            // wall hit.
                            if (obstruction.getType() == HitResult.Type.BLOCK && obstruction.getLocation().distanceTo(goal) > .8) {
                                goal = obstruction.getLocation().subtract(e.getLookAngle().scale(0.6));
                            }
                            // The claw closes 40% of the gap to the goal each tick, and the hold
                            // is dropped if the chain cannot reach that point.
                            if (!acceptContact(e, a, c, arm, arm.point.lerp(goal, 0.4))) {
                                release(e, arm);
                            } else {
                                arm.local = SurfaceClimbAbility.local(e, arm.point);
                                if (arm.cargo != null) {
                                    if (!arm.cargo.active()) {
                                        release(e, arm);
                                        continue;
                                    }
                                    arm.cargo.move(arm.point);
                                }
                                if (arm.target != null) {
                                    // Teleporting to half a body height below the claw puts the
                                    // target's middle at the claw.
                                    var destination = arm.point.add(0, -arm.target.getBbHeight() * 0.5, 0);
                                    if (arm.target instanceof ServerPlayer player) {
                                        // Players are moved through their connection with rotation
                                        // relative, so their view direction is kept while their
                                        // position is overwritten.
                                        player.connection.teleport(new PositionMoveRotation(destination, Vec3.ZERO, 0, 0), Relative.ROTATION);
                                    } else arm.target.teleportTo(destination.x, destination.y, destination.z);
                                    // Gravity, velocity and fall distance are neutralised every
                                    // tick so the target neither drifts nor takes fall damage when
                                    // dropped.
                                    arm.target.setNoGravity(true);
                                    arm.target.setDeltaMovement(Vec3.ZERO);
                                    arm.target.resetFallDistance();
                                }
                                // Holding left squeezes the held target every 10 ticks
                                if (focus == c && r.left && arm.leftAt >= 0 && e.tickCount - arm.leftAt >= 6 && (e.tickCount - arm.leftAt - 6) % 10 == 0) {
                                    // With a press at tick 100 the squeezes land at 106, 116 and
                                    // 126, each dealing 4 damage to a living target; held cargo is
                                    // shattered on the first squeeze instead.
                                    if (arm.target instanceof LivingEntity target) target.hurtServer((ServerLevel) e.level(), damage(e), 4);
                                    else if (arm.cargo != null) {
                                        arm.cargo.shatter();
                                        release(e, arm);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Idle arms publish an empty slot; busy arms publish the claw point, the owner's look and
        // a kind code.
        var result = new ArrayList<Optional<Pose>>();
        for (var arm : state.arms) {
            // Phase 8, 9, 10, 5 and 6 map to kinds 6, 7, 8, 4 and 5, phase 1 to 0, any other
            // moving phase to 3, and a finished grab to 2 for precision or 1 for base.
            result.add(arm.busy()
                    ? Optional.of(new Pose(arm.point, e.getLookAngle(), arm.phase == 8 ? 6 : arm.phase == 9 ? 7 : arm.phase == 10 ? 8 : arm.phase == 5 ? 4 : arm.phase == 6 ? 5 : arm.phase != 0 ? arm.phase == 1 ? 0 : 3 : arm.precision ? 2 : 1))
                    : Optional.empty());
        }
        var frame = new Frame(result);
        // Storing only on change avoids writing an identical frame every tick.
        if (!frame.equals(frame(own))) {
            own.set(FenviliaAbilities.MECHANICAL_ACTION_FRAME.get(), frame);
        }
        // Only owners whose bare-hand strength is below 8 are slowed when every arm is busy.
        var loaded = Arrays.stream(state.arms).allMatch(Arm::busy) && unarmed(e) < 8;
        for (var type : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            var attr = e.getAttribute(type);
            if (attr == null) {
                continue;
            }
            if (!loaded) {
                attr.removeModifier(LOAD);
            } else if (!attr.hasModifier(LOAD)) {
                // An ADD_MULTIPLIED_TOTAL of -1 multiplies the final value by zero, so speed and
                // jump strength both drop to nothing.
                attr.addTransientModifier(new AttributeModifier(LOAD, -1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    /**
     * Players deal player-attack damage, other owners mob-attack damage.
     */
    private static DamageSource damage(LivingEntity e) {
        return e instanceof Player p ? e.damageSources().playerAttack(p) : e.damageSources().mobAttack(e);
    }

    /**
     * Moves a reaching arm one tick along its path and, when the reach ends, applies the strike or
     * turns the grab into a hold.
     */
    private static void advance(LivingEntity e, AbilityInstance<?> own, MechanicalArmsAbility a, int index, Arm arm) {
        if (arm.target != null) {
            // The goal follows a moving entity target's box centre every tick.
            arm.goal = arm.target.getBoundingBox().getCenter();
        }
        // Smoothstep over 6 ticks with a sideways arc
        var progress = (e.level().getGameTime() - arm.began + 1) / 6.0;
        // The +1 means the first tick already has t = 1/6 and the reach ends at t = 1 on the sixth
        // tick; smoothstep gives u = 0.5 at t = 0.5.
        var t = Math.clamp(progress, 0, 1);
        var u = t * t * (3 - 2 * t);
        // The arc is sideways relative to the look, peaks at 0.8 blocks at mid-path and bends left
        // for even indices, right for odd.
        var next = arm.start.lerp(arm.goal, u).add(e.getLookAngle().cross(new Vec3(0, 1, 0)).scale((index % 2 == 0 ? -1 : 1) * Math.sin(Math.PI * t) * .8));
        // The step is traced from the current claw point so blocks and living entities other than
        // the owner stop the claw mid-path.
        var hit = EntityUtil.rayTraceWithEntities(e, arm.point, next, arm.point.distanceTo(next), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, x -> x != e && x instanceof LivingEntity && x.isAlive());
        arm.point = hit.getType() == HitResult.Type.MISS ? next : hit.getLocation();
        // Nothing more happens until the path ends or something was hit.
        if (t < 1 && hit.getType() == HitResult.Type.MISS) return;
        if (!acceptContact(e, a, index, arm, arm.point)) {
            release(e, arm);
            return;
        }
        // A strike always releases afterwards, whether it hit an entity, broke blocks or struck
        // nothing.
        if (arm.phase == 1) {
            if (hit instanceof EntityHitResult h && h.getEntity() instanceof LivingEntity victim) {
                victim.hurtServer((ServerLevel) e.level(), damage(e), a.actions.damage);
            } else if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK) {
                for (var pos : SpatialOperations.sphere(b.getBlockPos(), a.actions.radius)) {
                    // Only blocks whose centres lie no more than half a block behind the impact
                    // point along the look are destroyed, so the sphere breaks into the wall
                    // rather than back toward the owner.
                    if (pos.getCenter().subtract(b.getLocation()).dot(e.getLookAngle()) >= -0.5) {
                        BlockDestruction.destroy((ServerLevel) e.level(), e, pos, a.actions.hardness, new DestructionPolicy(false, true, 256, 0.2f));
                    }
                }
            }
            if (hit.getType() != HitResult.Type.MISS) MechanicalArmAudio.play(e, own, a, "impact", arm.point);
            release(e, arm);
            return;
        }
        // A grab fails if it struck a different entity than aimed for, if an entity grab met a
        // block first, or if a block grab landed on a different block.
        if ((hit instanceof EntityHitResult h && h.getEntity() != arm.target) || (arm.target != null && hit.getType() == HitResult.Type.BLOCK) || (arm.block != null && hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK && !b.getBlockPos().equals(arm.block.getBlockPos()))) {
            release(e, arm);
            return;
        }
        if (arm.target instanceof LivingEntity target && arm.phase == 2) {
            // A living target for which ControlRestraints.has(target, 1) holds cannot be grabbed.
            if (ControlRestraints.has(target, 1)) {
                release(e, arm);
                return;
            }
            arm.gravity = target.isNoGravity();
            ControlRestraints.hold(target, arm, 7);
        } else if (arm.target instanceof ItemEntity item && arm.phase == 4) {
            arm.gravity = item.isNoGravity();
            item.setNeverPickUp();
            item.addTag("fenvilia.precision_item");
        } else if (arm.block == null) {
            release(e, arm);
            return;
        } else if (arm.phase == 4) {
            if (!(e instanceof ServerPlayer player) || !interact(player, own, a, arm)) {
                release(e, arm);
                return;
            }
        } else {
            // Precision grabs lift just the one block; base grabs use the configured radius.
            arm.cargo = MechanicalBlockCargo.take(e, arm.block.getBlockPos(), arm.precision ? 0 : a.actions.radius, a.actions.hardness);
            if (arm.cargo == null) {
                release(e, arm);
                return;
            }
        }
        // Phase 0 with something attached marks the arm as holding.
        arm.phase = 0;
        arm.local = SurfaceClimbAbility.local(e, arm.point);
        MechanicalArmAudio.play(e, own, a, "claw_close", arm.point);
        MechanicalArmAudio.play(e, own, a, "attach", arm.point);
    }

    /**
     * Opens a block's menu from a distance by using it with an empty main hand; it succeeds only
     * when the player's open menu changes, which is then tied to the arm.
     */
    private static boolean interact(ServerPlayer p, AbilityInstance<?> own, MechanicalArmsAbility a, Arm arm) {
        var pos = arm.block.getBlockPos();
        // The usual permission checks for the player at that position come first, so a protected
        // or out-of-border block is never used.
        if (!p.level().mayInteract(p, pos) || !p.level().getWorldBorder().isWithinBounds(pos) || p.blockActionRestricted(p.level(), pos, p.gameMode.getGameModeForPlayer())) {
            return false;
        }
        var previous = p.containerMenu;
        try (var hand = HandContext.external(p, InteractionHand.MAIN_HAND, false, false, h -> ItemStack.EMPTY, (h, s) -> {
        }, () -> {
        })) {
            p.gameMode.useItemOn(p, p.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, arm.block);
        }
        // An unchanged menu means the block opened nothing, so there is nothing to hold open.
        if (p.containerMenu == previous) {
            return false;
        }
        arm.menu = p.containerMenu;
        return true;
    }

    /**
     * True only while one of this player's arms holds exactly the player's current menu for that
     * block, its claw is within the arm's range of the eyes, and the chunk is loaded.
     */
    public static boolean remoteRange(Player p, BlockPos pos) {
        var state = ACTIVE.get(p);
        if (state == null) {
            return false;
        }
        for (var arm : state.arms) {
            if (arm.menu != p.containerMenu || arm.block == null || !arm.block.getBlockPos().equals(pos)) continue;
            if (arm.point.distanceToSqr(p.getEyePosition()) > arm.range * arm.range) continue;
            if (!p.level().hasChunkAt(pos)) continue;
            return true;
        }
        return false;
    }

    /**
     * target and cargo are captured first because release clears them; cargo is detached
     * beforehand so release does not also drop it with zero velocity.
     */
    private static void throwHeld(LivingEntity e, AbilityInstance<?> own, MechanicalArmsAbility a, Arm arm) {
        var target = arm.target;
        var cargo = arm.cargo;
        MechanicalArmAudio.play(e, own, a, "claw_open", arm.point);
        arm.cargo = null;
        release(e, arm);
        MechanicalArmAudio.play(e, own, a, "launch", e.getEyePosition());
        if (target instanceof LivingEntity victim) {
            // A KineticStrikeAbility resolved from the launch reference throws with grip as force;
            // otherwise the victim gets a plain push of 2.65 along the look.
            AbilityInstance<?> launch = AbilityLookup.resolve(a.actions.launch, DataContext.forAbility(e, own));
            if (launch != null && launch.getAbility() instanceof KineticStrikeAbility ability) {
                KineticLaunch.launch(e, victim, ability, a.actions.grip, e.getLookAngle());
            } else {
                DirectedMotionAbility.motion(victim, e.getLookAngle().scale(2.65));
            }
        }
        if (cargo != null) {
            cargo.fly(e.getLookAngle().scale(2.65), true);
        }
    }

    /**
     * Ends any pending left-press timing and clears the suppressed mark for one arm; out-of-range
     * indices are ignored.
     */
    public static void cancel(LivingEntity e, AbilityInstance<?> own, int index) {
        var r = (MechanicalArmsAbility.Runtime) own.getState();
        if (index >= 0 && index < r.actions.arms.length) {
            r.actions.arms[index].leftAt = -1;
            r.actions.arms[index].suppressed = false;
        }
    }

    /**
     * Undoes every effect of a hold and returns the arm to idle; calling it on an idle arm only
     * resets fields.
     */
    public static void release(LivingEntity e, Arm arm) {
        if (arm.target != null) {
            if (arm.target instanceof LivingEntity t) ControlRestraints.release(t, arm);
            arm.target.setNoGravity(arm.gravity);
            if (arm.target instanceof ItemEntity item) {
                item.setDefaultPickUpDelay();
                item.removeTag("fenvilia.precision_item");
            }
        }
        // Cargo is dropped in place with no velocity.
        if (arm.cargo != null) arm.cargo.fly(Vec3.ZERO, false);
        // The menu is closed only if it is still the one this arm opened, so a menu the player
        // opened since is left alone.
        if (arm.menu != null && e instanceof ServerPlayer p && p.containerMenu == arm.menu) p.closeContainer();
        arm.target = null;
        arm.cargo = null;
        arm.menu = null;
        // mode, precision, cooldown and the point are kept; only hold and reach state is reset.
        arm.phase = 0;
        arm.local = null;
        arm.leftAt = -1;
        arm.escape = 0;
        arm.contactPose = null;
        arm.contactScale = 1;
        arm.block = null;
    }

    public static void releaseArm(LivingEntity e, AbilityInstance<?> own, int c) {
        var r = (MechanicalArmsAbility.Runtime) own.getState();
        release(e, r.actions.arms[c]);
    }

    /**
     * True while any arm holds a living entity or block cargo; held items and menus do not count.
     */
    public static boolean needsBrace(AbilityInstance<?> own) {
        var r = (MechanicalArmsAbility.Runtime) own.getState();
        return Arrays.stream(r.actions.arms).anyMatch(t -> t.target instanceof LivingEntity || t.cargo != null);
    }

    public static void reserveBrace(LivingEntity e, AbilityInstance<?> own) {
        // Does nothing while any arm is idle; otherwise drops one arm not holding a living entity
        // or cargo if there is one, choosing the most recently started among equals.
        if (free(own) > 0) return;
        var r = (MechanicalArmsAbility.Runtime) own.getState();
        // Prefer dropping arms that hold nothing heavy, newest first
        var arm = Arrays.stream(r.actions.arms)
                .filter(Arm::busy)
                .min(Comparator.comparingInt((Arm t) -> t.target instanceof LivingEntity || t.cargo != null ? 1 : 0).thenComparingLong(t -> -t.began))
                .orElse(null);
        if (arm == null) return;
        arm.suppressed = true;
        release(e, arm);
    }

    /**
     * Counts arms that are not busy.
     */
    public static int free(AbilityInstance<?> own) {
        var r = (MechanicalArmsAbility.Runtime) own.getState();
        return (int) Arrays.stream(r.actions.arms).filter(t -> !t.busy()).count();
    }

    /**
     * Marks the techniques suppressed and frees arms, oldest first, until at least two are idle:
     * with four busy arms the two earliest are released, with one idle arm one more, with two idle
     * none.
     */
    public static void safety(LivingEntity e, AbilityInstance<?> own) {
        var r = (MechanicalArmsAbility.Runtime) own.getState();
        r.techniques.suppressed = true;
        Arrays.stream(r.actions.arms)
                .filter(Arm::busy)
                .sorted(Comparator.comparingLong(t -> t.began))
                .limit(Math.max(0, 2 - free(own)))
                .forEach(t -> {
                    t.suppressed = true;
                    release(e, t);
                });
    }

    /**
     * Full teardown for the owner: releases every arm, lifts the load modifier, forgets the owner,
     * and on the server publishes an empty frame.
     */
    public static void clear(LivingEntity e, AbilityInstance<?> own) {
        var r = (MechanicalArmsAbility.Runtime) own.getState();
        for (var arm : r.actions.arms) release(e, arm);
        for (var type : List.of(Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH)) {
            var attr = e.getAttribute(type);
            if (attr != null) attr.removeModifier(LOAD);
        }
        ACTIVE.remove(e);
        if (!e.level().isClientSide()) own.set(FenviliaAbilities.MECHANICAL_ACTION_FRAME.get(), Frame.EMPTY);
    }

    /**
     * Hooks world events so held entities, cargo and menus are let go when the owner leaves a
     * level or the server stops.
     */
    public static void register() {
        var bus = NeoForge.EVENT_BUS;
        bus.addListener(EntityLeaveLevelEvent.class, event -> {
            if (!(event.getEntity() instanceof LivingEntity e) || e.level().isClientSide()) return;
            // Removing the entry first means a later tick starts from fresh registration rather
            // than a stale entry.
            var state = ACTIVE.remove(e);
            if (state == null) return;
            for (var arm : state.arms) release(e, arm);
        });
        bus.addListener(ServerStoppingEvent.class, event -> {
            // A copy of the keys allows removing entries while looping; owners from other servers
            // are skipped.
            for (var e : List.copyOf(ACTIVE.keySet())) {
                if (e.level().getServer() != event.getServer()) continue;
                var s = ACTIVE.remove(e);
                for (var arm : s.arms) release(e, arm);
            }
        });
        // Items saved while held are restored to normal on load
        bus.addListener(EntityJoinLevelEvent.class, event -> {
            if (!event.loadedFromDisk() || !(event.getEntity() instanceof ItemEntity item) || !item.entityTags().contains("fenvilia.precision_item")) return;
            // The arm's saved gravity flag is not stored with the item, so a reload always turns
            // gravity back on.
            item.setNoGravity(false);
            item.setDefaultPickUpDelay();
            item.removeTag("fenvilia.precision_item");
        });
        // Block cargo registers its own listeners together with these.
        MechanicalBlockCargo.register();
    }
}
