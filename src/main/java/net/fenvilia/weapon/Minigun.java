/*
 * Keeps a per-player spin session for the minigun on the server and mirrors it to clients through
 * player attachments. update runs once per tick for each player. It reads the aim and trigger
 * abilities, spins the barrels up or down, and calls WeaponService.shoot only at full speed, with
 * FIRING set so permitted can recognise that call. Spin is kept as a snapshot (angle, speed,
 * direction, start tick) that sample advances in closed form, so clients extrapolate it in visual
 * instead of receiving an angle every tick. reload forces a spin-down followed by a timed feed,
 * and release clears the session, the movement penalty and the synced state.
 */
package net.fenvilia.weapon;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.hand.HandContext;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

/**
 * M134 spin-up, firing and reload state. The server reads the synchronized
 * aim and trigger abilities, spools the barrels and fires through the shared
 * weapon service once they reach full speed.
 */
public final class Minigun {
    /**
     * POWER names the power whose keyed abilities (aim, trigger) ability resolves.
     */
    public static final String ID = "fenvilia:m134_minigun", POWER = "fenvilia:items/weapons/guns/m134_minigun";
    /**
     * Prefix of every player attachment key read or written here: angle, speed, direction, clock,
     * firing, reloading and reload_clock.
     */
    public static final String PREFIX = "fenvilia:m134/";
    /**
     * Tick clocks are stored modulo WRAP so they fit an int. Elapsed time is then recovered as
     * ((now % WRAP - clock) + WRAP) % WRAP; for example, 5 against 9,999,998 gives 7.
     */
    public static final int WRAP = 10_000_000;
    /**
     * Identifier of the movement-speed modifier, so it can be added once and removed by id.
     */
    private static final Identifier LOAD = Identifier.parse("fenvilia:m134_load");
    /**
     * Weak keys let a session disappear once its Player object is no longer referenced; release
     * removes it explicitly.
     */
    private static final Map<Player, Session> ACTIVE = new WeakHashMap<>();
    /**
     * Set only for the duration of this class's own shoot call, on the calling thread.
     */
    private static final ThreadLocal<Player> FIRING = new ThreadLocal<>();

    /**
     * angle is in degrees, and speed runs from 0 to 20, where 20 turns 36 degrees per tick.
     */
    public record Spin(double angle, double speed) {}

    /** Closed-form spin under constant acceleration or deceleration over the elapsed ticks. */
    public static Spin sample(double angle, double speed, int direction, double elapsed) {
        // Ticks spent changing speed, at one unit per tick, capped by the room left to 20 when
        // spinning up or to 0 when spinning down. Direction 0 holds the speed, and a negative
        // elapsed counts as none.
        double moving = direction == 0 ? 0 : Math.min(Math.max(0, elapsed), direction > 0 ? 20 - speed : speed);
        double end = Math.clamp(speed + direction * moving, 0, 20);
        // Area under the speed curve: the ramp plus the constant part after the limit. Example:
        // speed 10, direction 1, elapsed 15 gives moving 10, end 20 and integrated 100 + 50 + 100
        // = 250, so the angle advances 36 * 250 / 20 = 450 degrees.
        double integrated = speed * moving + direction * moving * moving / 2 + end * Math.max(0, elapsed - moving);
        return new Spin(angle + 36 * integrated / 20, end);
    }

    /**
     * Server snapshot for one player. angle and speed hold at tick at and evolve by direction.
     * last limits update to one pass per tick, reloadEnd is -1 outside a reload, and emptyNotified
     * allows one empty click per trigger pull.
     */
    private static final class Session {
        /**
         * Compared by reference in update to detect a swapped stack.
         */
        ItemStack item;
        double angle, speed;
        long at;
        long last = -1, reloadEnd = -1;
        int direction;
        boolean demand;
        boolean emptyNotified;
        Session(ItemStack stack, long time) {
            item = stack;
            at = time;
        }
    }

    private Minigun() {}

    public static boolean is(ItemStack item) {
        return WeaponService.weapon(item).map(w -> w.id().equals(ID)).orElse(false);
    }

    /**
     * True only inside update's shoot call for this same player, and only when HandContext.of
     * reports nothing for them.
     */
    public static boolean permitted(LivingEntity user) {
        return user instanceof Player p && FIRING.get() == p && HandContext.of(p) == null;
    }

    /**
     * Resolves "POWER#key" in the entity's data context; a null result counts as disabled in
     * enabled.
     */
    public static AbilityInstance<?> ability(LivingEntity e, String key) {
        return AbilityLookup.resolve(AbilityReference.parse(POWER + '#' + key), DataContext.forEntity(e));
    }

    public static boolean enabled(LivingEntity e, String key) {
        AbilityInstance<?> a = ability(e, key);
        return a != null && a.isEnabled();
    }

    /**
     * Applies while aiming the minigun in the main hand, if attack damage without hand equipment
     * is at most 10.
     */
    public static boolean restricted(Player p) {
        return is(p.getMainHandItem()) && enabled(p, "aim")
                && HandContext.withoutHandEquipment(p, Attributes.ATTACK_DAMAGE) <= 10;
    }

    private static void movement(Player p, boolean restrict) {
        AttributeInstance a = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a == null) return;
        if (restrict) {
            // ADD_MULTIPLIED_TOTAL with -0.5 halves the final speed. The null check keeps the
            // modifier from being added twice, and sprinting is cleared on every restricted tick.
            if (a.getModifier(LOAD) == null)
                a.addTransientModifier(new AttributeModifier(
                        LOAD, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            p.setSprinting(false);
        } else a.removeModifier(LOAD);
    }

    /**
     * Rebases the snapshot to now, then syncs it. Reducing the angle modulo 360 keeps the float
     * attachment precise.
     */
    private static void publish(Player p, Session s, long now) {
        Spin v = sample(s.angle, s.speed, s.direction, now - s.at);
        s.angle = v.angle() % 360;
        s.speed = v.speed();
        s.at = now;
        PlayerAttachments.set(p, PREFIX + "angle", (float) s.angle);
        PlayerAttachments.set(p, PREFIX + "speed", (float) s.speed);
        PlayerAttachments.set(p, PREFIX + "direction", s.direction);
        PlayerAttachments.set(p, PREFIX + "clock", (int) (now % WRAP));
    }

    /** Stops firing, spins the barrels down and starts the reload feed sequence. */
    public static void reload(Player p) {
        if (!is(p.getMainHandItem())) return;
        long now = p.level().getGameTime();
        // Creates a resting session if update has not made one yet.
        Session s = ACTIVE.computeIfAbsent(p, k -> new Session(p.getMainHandItem(), now));
        // update computes demand as false for the whole reload, so clearing it here stops update
        // from handling that as a new trigger release.
        s.demand = false; // drop any held trigger state
        firing(p, false);
        // The first publish rebases under the old direction, so reversing afterwards changes only
        // the direction. Reversing first would apply deceleration to ticks that were spent
        // spinning up.
        publish(p, s, now);
        s.direction = -1;
        publish(p, s, now);
        // update treats reloadEnd as inclusive, so the reload covers now through now+119. A slower
        // starting speed stops sooner, but feed progress still counts from now.
        s.reloadEnd = now + 119; // 20 ticks of spin-down followed by the 100-tick feed
        // Base tick for reloadProgress on clients.
        PlayerAttachments.set(p, PREFIX + "reload_clock", (int) (now % WRAP));
        PlayerAttachments.set(p, PREFIX + "reloading", true);
    }

    public static void update(Player p, AbilityInstance<?> driver) {
        if (p.level().isClientSide()) return; // client mirrors synchronized state only
        if (!p.isAlive() || !is(p.getMainHandItem())) {
            release(p);
            return;
        }
        long now = p.level().getGameTime();
        Session s = ACTIVE.get(p);
        // Any different stack object, even one with equal contents, releases the old state and
        // starts again from rest.
        if (s == null || s.item != p.getMainHandItem()) {
            release(p);
            s = new Session(p.getMainHandItem(), now);
            ACTIVE.put(p, s);
            publish(p, s, now);
        }
        // Further calls in the same tick return here, so spin and firing advance once per tick.
        if (s.last == now) return;
        s.last = now;
        boolean reload = s.reloadEnd >= now;
        // The reload has just ended: the barrels are put at rest and the reloading flag is
        // cleared.
        if (!reload && s.reloadEnd >= 0) {
            s.reloadEnd = -1;
            s.speed = 0;
            s.direction = 0;
            s.at = now;
            PlayerAttachments.set(p, PREFIX + "reloading", false);
            publish(p, s, now);
        }
        boolean aim = enabled(p, "aim");
        movement(p, restricted(p));
        // The trigger counts only while aiming, outside a reload, and when PreventActionsAbility
        // does not block actions.
        boolean demand = aim && enabled(p, "trigger") && !reload && !PreventActionsAbility.blocked(p);
        // On a trigger change, the snapshot is rebased before the direction flips, so the new ramp
        // starts from the current angle and speed.
        if (demand != s.demand) {
            s.demand = demand;
            if (demand) s.emptyNotified = false;
            Spin v = sample(s.angle, s.speed, s.direction, now - s.at);
            s.angle = v.angle();
            s.speed = v.speed();
            s.at = now;
            s.direction = demand ? 1 : -1;
            publish(p, s, now);
        }
        Spin v = sample(s.angle, s.speed, s.direction, now - s.at);
        // At an endpoint, the first publish captures the final state and direction 0 then freezes
        // it, so clients stop extrapolating the ramp.
        if (s.direction > 0 && v.speed() == 20 || s.direction < 0 && v.speed() == 0) {
            publish(p, s, now);
            s.direction = 0;
            publish(p, s, now);
        }
        // Shots happen only at full speed 20 while the trigger is held.
        if (!demand || v.speed() < 20) {
            firing(p, false);
            return;
        }
        boolean fired;
        FIRING.set(p);
        try {
            fired = WeaponService.shoot(p, driver);
        } finally {
            FIRING.remove();
        }
        firing(p, fired);
        if (fired) feedback(p);
        else if (WeaponService.magazine(s.item).rounds() == 0 && !s.emptyNotified) {
            s.emptyNotified = true;
            WeaponService.playWeaponSound(p, "fenvilia:m4_carbine_empty");
        }
    }

    private static void firing(Player p, boolean active) {
        // Writes only on change, so an unchanged flag is not re-synced every tick.
        if ((boolean) PlayerAttachments.get(p, PREFIX + "firing") != active)
            PlayerAttachments.set(p, PREFIX + "firing", active);
    }

    /**
     * The modifier is removed on both sides, but synced state is reset only by the server. clock
     * is left as is, because speed 0 with direction 0 yields angle 0 for any elapsed time.
     */
    public static void release(Player p) {
        ACTIVE.remove(p);
        movement(p, false);
        if (p.level().isClientSide()) return;
        firing(p, false);
        for (String k : List.of("angle", "speed")) PlayerAttachments.set(p, PREFIX + k, 0f);
        PlayerAttachments.set(p, PREFIX + "direction", 0);
        PlayerAttachments.set(p, PREFIX + "reloading", false);
    }

    /** Render-time spin extrapolated from the synchronized angle, speed, direction and clock. */
    public static Spin visual(LivingEntity e, float partial) {
        // partial adds the render fraction between ticks so the rotor turns smoothly.
        double elapsed = ((e.level().getGameTime() % WRAP
                - (int) PlayerAttachments.get(e, PREFIX + "clock")) + WRAP) % WRAP + partial;
        return sample(
                (float) PlayerAttachments.get(e, PREFIX + "angle"),
                (float) PlayerAttachments.get(e, PREFIX + "speed"),
                (int) PlayerAttachments.get(e, PREFIX + "direction"), elapsed);
    }

    public static double reloadProgress(LivingEntity e, float partial) {
        if (!(boolean) PlayerAttachments.get(e, PREFIX + "reloading")) return 0;
        double elapsed = ((e.level().getGameTime() % WRAP
                - (int) PlayerAttachments.get(e, PREFIX + "reload_clock")) + WRAP) % WRAP + partial;
        // Stays 0 for the first 20 spin-down ticks, then rises linearly over 100 ticks; elapsed 70
        // gives 0.5.
        return Math.clamp((elapsed - 20) / 100f, 0, 1);
    }

    public static double aimProgress(LivingEntity e) {
        AbilityInstance<?> a = ability(e, "aim");
        // Eased aim animation progress; 0 when the ability is missing.
        return a == null ? 0 : a.getAnimationTimerProgressEased(0);
    }

    /** Study point transformed through the aim pose into world space. */
    public static Vec3 point(LivingEntity e, Vec3 study) {
        // Pitch and yaw are scaled by aim progress, so the gun rests unrotated when not aiming.
        // yaw is head yaw relative to the body, wrapped into the -180 to 180 range.
        double progress = aimProgress(e), pitch = e.getXRot() * progress,
                yaw = Mth.wrapDegrees(e.getYHeadRot() - e.yBodyRot) * progress;
        Vec3 local = MinigunPose.anchor(pitch, yaw, study);
        double scale = e.getAttributeValue(Attributes.SCALE);
        // Flips model Z, converts model units at 16 per block times entity scale, turns by body
        // yaw and offsets to the entity. Crouching lowers it by 3.2 units.
        return local.multiply(1, 1, -1).scale(scale / 16)
                .yRot((float) -Math.toRadians(e.yBodyRot)).add(e.position())
                .add(0, e.isCrouching() ? -3.2 * scale / 16 : 0, 0);
    }

    /** Muzzle of the barrel at the current rotor angle. */
    public static Vec3 muzzle(LivingEntity e) {
        Spin spin = visual(e, 0);
        double angle = -Math.toRadians(spin.angle());
        // Rotates the barrel's off-axis offset by the current rotor angle, so the muzzle follows
        // the barrel that is in front.
        Vec3 local = new Vec3(
                1.1864548 * Math.cos(angle) - 0.685 * Math.sin(angle),
                1.1864548 * Math.sin(angle) + 0.685 * Math.cos(angle), -22.05);
        return point(e, local);
    }

    private static void feedback(Player p) {
        // Only the server sends shot effects.
        if (!(p.level() instanceof ServerLevel l)) return;
        Vec3 muzzle = muzzle(p), port = point(p, new Vec3(-4.3, -0.7, 8.6));
        // Casing ejection direction, oriented through the same aim-scaled pose and body yaw as
        // point.
        Vec3 direction = MinigunPose.orient(new Vec3(-0.12, 0.08, 0.015),
                p.getXRot() * aimProgress(p), Mth.wrapDegrees(p.getYHeadRot() - p.yBodyRot)
                        * aimProgress(p)).multiply(1, 1, -1).yRot((float) -Math.toRadians(p.yBodyRot));
        // The shooter gets positions in a packet, while other players get particles below.
        if (p instanceof ServerPlayer owner) PacketDistributor.sendToPlayer(
                owner, new MinigunEffects.Shot(muzzle, port, direction));
        var type = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:bullet_casing"));
        for (ServerPlayer viewer : l.players()) if (viewer != p) {
            l.sendParticles(viewer, ParticleTypes.SMOKE, true, false, muzzle.x, muzzle.y, muzzle.z,
                    3, 0.03, 0.03, 0.03, 0.01);
            // With count 0, sendParticles uses the offset arguments as a direction scaled by speed
            // 1, so the casing flies along that direction. The casing is skipped if the particle
            // id is missing or not a simple type.
            if (type instanceof SimpleParticleType casing) l.sendParticles(
                    viewer, casing, true, false, port.x, port.y, port.z, 0,
                    direction.x, direction.y, direction.z, 1);
        }
    }

    public static void register() {
        // Drop the session and restore movement when the player leaves or respawns.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> release(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> release(e.getEntity()));
    }
}
