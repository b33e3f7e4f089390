/*
 * Fires electrical bolt projectiles from either hand and holds the output level that discharge and
 * streams also read. queue is the entry point for each hand. It checks the lightning_bolt ability
 * and the wielder's condition, enforces a per-hand cooldown stored in a weakly keyed Cast record,
 * and calls launch, which aims the bolt, spawns it and pays its energy inside one transaction.
 * tick runs each game tick with the controlling ability and lowers each arm's aim flag once its
 * hold time has passed. forget and clear drop the records.
 */
package net.fenvilia.power.electrokinesis;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.fenvilia.entity.ElectricalBolt;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.StasisControl;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Launches electrical bolt projectiles from either hand. */
public final class ElectricalBolts {
    /**
     * Ticks a hand must wait after a successful launch before it can fire again; each hand counts
     * its own cooldown.
     */
    public static final int COOLDOWN = 10;
    public static final double SPEED = 2.5;
    public static final double RANGE = 100;

    /**
     * Per-entity timing, indexed by hand (0 left, 1 right). next is the earliest tick that hand
     * may fire, until is the tick its aim flag drops, and -1 means no limit is set.
     */
    private static final class Cast {
        final long[] next = { -1, -1 };
        final long[] until = { -1, -1 };
        /**
         * Last game tick that tick() handled, so repeat calls within the same tick do nothing.
         */
        long tick = Long.MIN_VALUE;
    }

    /**
     * Weak keys let an entity's timing record disappear once nothing else references the entity.
     */
    private static final Map<LivingEntity, Cast> CASTS = new WeakHashMap<>();

    /**
     * Advanced wielders can select up to output 5; everyone else is capped at 3.
     */
    public static int maxOutput(LivingEntity entity) { return ElectricalFlightType.advanced(entity) ? 5 : 3; }
    public static int output(LivingEntity entity) {
        // Clamps the stored selector, so a value saved while advanced is read as 3 once the
        // wielder is no longer advanced.
        return Math.clamp(entity.getData(ElectricalEnergy.OUTPUT), 1, maxOutput(entity));
    }
    /**
     * Energy per bolt grows linearly with output: output 1 costs 2,000,000 and output 5 costs
     * 6,000,000.
     */
    public static int cost(int output) { return 1_000_000 * (Math.clamp(output, 1, 5) + 1); }
    public static float damage(int output) {
        // Bolt damage by output: 1→10, 3→20, 5→40. The chain code also starts its damage from this
        // value.
        return new int[] { 10, 15, 20, 30, 40 }[Math.clamp(output, 1, 5) - 1];
    }
    public static double radius(int output) {
        // Outputs below 3 give radius 0; outputs 3, 4 and 5 give 1, 1.5 and 2.
        return output < 3 ? 0 : new double[] { 1, 1.5, 2 }[Math.clamp(output, 3, 5) - 3];
    }
    public static float hardness(int output) {
        // Uses the same tiers as radius: 0 below output 3, then 3, 5 and 10.
        return output < 3 ? 0 : new int[] { 3, 5, 10 }[Math.clamp(output, 3, 5) - 3];
    }

    /**
     * Bolts fire only while the lightning_bolt ability in the controller's power instance is
     * enabled.
     */
    private static boolean held(AbilityInstance<?> controller) {
        AbilityInstance<?> ability = AbilityLookup.get(controller.getPowerInstance(), "lightning_bolt");
        return ability != null && ability.isEnabled();
    }

    /**
     * The common gate for firing: the wielder is alive, owns the power, is not compact,
     * destabilized or stasis-blocked, and, for players only, has non-negative stamina.
     */
    private static boolean usable(LivingEntity entity) {
        return !PureEnergy.compact(entity)
                && entity.isAlive()
                && ElectricalEnergy.owns(entity)
                && !entity.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                && !StasisControl.abilityInputBlocked(entity)
                && (!(entity instanceof Player) || (int) PlayerAttachments.get(
                entity, "fenvilia:stamina") >= 0);
    }

    /**
     * Looks the ability up in the electrokinesis power itself rather than in a controller, so
     * select can tell which mode the wielder is adjusting.
     */
    private static boolean dischargeHeld(LivingEntity entity) {
        PowerInstance power = PowerUtil.getPowerHandler(entity).getPowerInstance(ElectricalEnergy.POWER);
        AbilityInstance<?> discharge = power == null ? null : AbilityLookup.get(power, "electrical_discharge");
        return discharge != null && discharge.isEnabled();
    }

    private static boolean streamHeld(LivingEntity entity) {
        PowerInstance power = PowerUtil.getPowerHandler(entity).getPowerInstance(ElectricalEnergy.POWER);
        AbilityInstance<?> stream = power == null ? null : AbilityLookup.get(power, "lightning_stream");
        return stream != null && stream.isEnabled();
    }

    /** Changes the shared bolt/discharge/stream output selector and announces its cost. */
    public static void select(LivingEntity entity, int direction) {
        // Only the server changes the selector, and only for owners of the power.
        if (entity.level().isClientSide() || !ElectricalEnergy.owns(entity)) return;
        // Steps from the clamped current value. At max 3, selecting +1 from 3 stays at 3.
        int value = Math.clamp(output(entity) + direction, 1, maxOutput(entity));
        // The comparison uses the raw stored value, so an out-of-range stored value is still
        // rewritten to its clamped form.
        if (value == entity.getData(ElectricalEnergy.OUTPUT)) return;
        entity.setData(ElectricalEnergy.OUTPUT, value);
        if (entity instanceof ServerPlayer player) {
            // The message key and cost follow the held mode, with discharge taking precedence over
            // stream and bolts as the fallback. Costs are formatted with grouping separators, e.g.
            // 3,000,000.
            player.sendOverlayMessage(Component.translatable(
                    dischargeHeld(entity) ? "message.fenvilia.electrokinesis.discharge_output"
                            : streamHeld(entity) ? "message.fenvilia.electrokinesis.stream_output"
                            : "message.fenvilia.electrokinesis.output",
                    value, maxOutput(entity), String.format(Locale.ROOT, "%,d",
                            dischargeHeld(entity) ? ElectricalDischarge.cost(value)
                                    : streamHeld(entity) ? ElectricalStreams.cost(value)
                                    : cost(value))).withColor(0x80DFFF));
        }
    }

    /** Fires a bolt from the given hand (0 left, 1 right) once its cooldown has passed. */
    public static void queue(LivingEntity entity, AbilityInstance<?> ability, int hand) {
        // Creates no timing record unless the ability is held and the wielder can fire.
        if (entity.level().isClientSide() || !held(ability) || !usable(entity)) return;
        Cast cast = CASTS.computeIfAbsent(entity, ignored -> new Cast());
        long tick = entity.level().getGameTime();
        if (tick < cast.next[hand]) return;
        EntityFlightHandler flight = EntityFlightHandler.get(entity);
        // While sprint-flying, a hand waits until the other hand's 6-tick hold has ended, so the
        // two hands alternate instead of firing together.
        if (entity.isSprinting() && flight.isFlying() && tick < cast.until[1 - hand]) return;
        // Cooldown, hold time, aim flag and swing are set only when launch succeeds, so a failed
        // payment does not start a cooldown.
        if (launch(entity, hand)) {
            cast.next[hand] = tick + COOLDOWN;
            cast.until[hand] = tick + 6;
            setAim(entity, hand, true);
            // Converts the hand index to a swing hand using the main arm. For a right-handed
            // wielder, hand 1 swings MAIN_HAND and hand 0 swings OFF_HAND.
            entity.swing(entity.getMainArm() == (hand == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT)
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
        }
    }

    private static void setAim(LivingEntity entity, int hand, boolean value) {
        Supplier<AttachmentType<Boolean>> key = hand == 0 ? ElectricalEnergy.BOLT_LEFT : ElectricalEnergy.BOLT_RIGHT;
        // Writes the attachment only when the value changes.
        if ((boolean) entity.getData(key) != value) entity.setData(key, value);
    }

    /** Lowers each arm's aim flag once its hold time has passed; clears both when the ability stops. */
    public static void tick(LivingEntity entity, AbilityInstance<?> controller) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        Cast cast = CASTS.get(entity);
        if (cast == null) return;
        long tick = level.getGameTime();
        // A Cast exists only once queue has run, so entities that never fired skip this method.
        if (cast.tick == tick) return;
        cast.tick = tick;
        // When the ability is released or the wielder dies or loses the power, both flags drop at
        // once instead of waiting out their hold time.
        if (!held(controller) || !entity.isAlive() || !ElectricalEnergy.owns(entity)) {
            clear(entity, cast);
            return;
        }
        // Hands that have never fired have until -1, so their flag is always lowered, which does
        // nothing if it is already false.
        for (int hand = 0; hand < 2; hand++) if (tick >= cast.until[hand]) setAim(entity, hand, false);
    }

    /** Spawns a server bolt projectile and pays its energy cost in one transaction. */
    public static boolean launch(LivingEntity entity, int hand) {
        if (!(entity.level() instanceof ServerLevel level) || !usable(entity)) return false;
        int output = output(entity);
        int cost = cost(output);
        if (!ElectricalEnergy.canPayCombat(entity, cost)) return false;

        Vec3 look = entity.getLookAngle();
        // A horizontal vector perpendicular to the look direction. Looking straight up or down
        // gives a zero vector, so no sideways offset is applied.
        Vec3 side = new Vec3(look.z, 0, -look.x).normalize();
        // The muzzle sits 0.6 ahead of the eyes, 0.32 to the side of the chosen hand and 0.2
        // lower.
        Vec3 origin = entity.getEyePosition().add(look.scale(0.6)).add(side.scale(hand == 0 ? 0.32 : -0.32))
                .add(0, -0.2, 0);
        BlockHitResult block = ElectricalTargets.block(entity, RANGE);
        // Without a block hit within RANGE, the bolt aims at the point 100 blocks along the look
        // direction.
        Vec3 target = block == null ? entity.getEyePosition().add(look.scale(RANGE)) : block.getLocation();
        BlockHitResult cover = ElectricalTargets.segment(entity, entity.getEyePosition(), origin);
        // If a block lies between the eyes and the offset muzzle, the bolt starts at the eyes so
        // it does not spawn on the far side of a wall.
        if (cover != null) origin = entity.getEyePosition();

        ElectricalBolt bolt = new ElectricalBolt(FenviliaEntities.ELECTRICAL_BOLT.get(), level);
        // The velocity points from the muzzle toward the aim point and has length SPEED.
        bolt.configure(entity, origin, target.subtract(origin).normalize().scale(SPEED), output);
        try (Transaction transaction = Transaction.openRoot()) {
            // Mobs fire without drawing energy. Anyone else must extract exactly the full cost, or
            // the method returns without committing and the partial extraction is rolled back.
            if (!(entity instanceof Mob) && ElectricalEnergy.handler(entity).extract(cost, transaction) != cost) {
                return false;
            }
            // A failed spawn also returns before commit, so no energy is spent on a bolt that does
            // not exist.
            if (!level.addFreshEntity(bolt)) return false;
            transaction.commit();
        }
        // Sound and stamina use happen only after the commit, i.e. only for bolts that were
        // actually launched.
        level.playSound(null, origin.x, origin.y, origin.z,
                BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:electrokinesis_bolt")),
                entity.getSoundSource(), 0.8F, 1);
        if (entity instanceof Player) StaminaAccounting.spend(
                entity, 25, "fenvilia:electrokinesis/progression");
        return true;
    }

    private static void clear(LivingEntity entity, Cast cast) {
        // Cooldowns in next are kept, so clearing does not let a hand fire early.
        for (int hand = 0; hand < 2; hand++) { cast.until[hand] = -1; setAim(entity, hand, false); }
    }

    public static void forget(LivingEntity entity) {
        Cast cast = CASTS.remove(entity);
        // Flags are lowered only on the server, where the attachment is written.
        if (cast != null && !entity.level().isClientSide()) clear(entity, cast);
    }

    /**
     * Drops every record without touching aim flags.
     */
    public static void clear() { CASTS.clear(); }

    private ElectricalBolts() {}
}
