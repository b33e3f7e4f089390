/*
 * Plays minigun sounds on the client, with one Session per player for each mount kind, hand-held
 * or chest-mounted. A client tick listener first drops sessions whose player or gun is gone. It
 * then reads each loaded player's spin speed, drive direction and firing state and passes them to
 * Session.update, which starts and stops the start, spin, shooting and stop clips as Voice
 * instances. Each Voice re-reads its session on every sound tick to follow the player or the
 * mounted muzzle, and halts once the session is no longer valid. view and mountedView report which
 * cues are playing.
 */
package net.fenvilia.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.exosuit.HeavyMinigun;
import net.fenvilia.weapon.Minigun;

public final class MinigunAudio {
    /** Which minigun sound cues are currently playing for a player. */
    public record View(boolean motor, boolean firing, boolean starting, boolean stopping, boolean reloading) {}
    /**
     * Record equality lets a freshly built key find the stored session, so one player can hold a
     * hand-held and a mounted session at the same time.
     */
    private record Key(UUID player, boolean mounted) {}
    private static final Map<Key, Session> SESSIONS = new HashMap<>();

    /**
     * Looks up only the hand-held session; with no session every cue reads false, and reloading is
     * reported as false in either case.
     */
    public static View view(Player player) {
        Session session = SESSIONS.get(new Key(player.getUUID(), false));
        return session == null ? new View(false, false, false, false, false)
                : new View(session.motor != null, session.shots != null, session.start != null,
                session.end != null, false);
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(MinigunAudio::tick);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Iterator<Session> iterator = SESSIONS.values().iterator();
        while (iterator.hasNext()) {
            Session session = iterator.next();
            // Invalid sessions are pruned before the level and pause checks, so their sounds stop
            // even while no level is loaded or the game is paused.
            if (!session.valid()) {
                session.finish();
                iterator.remove();
            }
        }
        if (mc.level == null || mc.isPaused()) return;

        for (AbstractClientPlayer player : mc.level.players()) {
            for (boolean mounted : List.of(false, true)) {
                // Hand-held and chest-mounted guns each get their own session.
                if (!player.isAlive() || (mounted ? !HeavyMinigun.installed(player.getItemBySlot(EquipmentSlot.CHEST))
                        : !Minigun.is(player.getMainHandItem()))) continue;
                Key key = new Key(player.getUUID(), mounted);
                HeavyMinigun.View heavy = mounted ? HeavyMinigun.view(player) : null;
                var spin = mounted ? HeavyMinigun.visual(player, 0) : Minigun.visual(player, 0);
                // Mounted guns take their direction from HeavyMinigun's view, hand-held ones from
                // the player's m134 direction attachment.
                int direction = mounted ? heavy.direction()
                        : (Integer) PlayerAttachments.get(player, "fenvilia:m134/direction");
                var active = SESSIONS.get(key);
                boolean reloading = !mounted && (Boolean) PlayerAttachments.get(player, "fenvilia:m134/reloading");
                if (active == null) {
                    // A new session is made only when something would be audible: the barrel still
                    // turning, a positive drive direction, or a reload in progress.
                    if (spin.speed() <= 0 && direction <= 0 && !reloading) continue;
                    active = new Session(player, mounted);
                    SESSIONS.put(key, active);
                }
                active.update(spin.speed(), direction,
                        mounted ? heavy.firing() : (Boolean) PlayerAttachments.get(player, "fenvilia:m134/firing"));
                // An idle session is dropped after more than 64 quiet updates, which comes after
                // update has already cut the stop clip at 60.
                if (!reloading && spin.speed() <= 0 && direction <= 0 && active.quietAge > 64) {
                    active.finish();
                    SESSIONS.remove(key);
                }
            }
        }
    }

    /**
     * Same lookup as view, but for the chest-mounted session.
     */
    public static View mountedView(Player player) {
        Session session = SESSIONS.get(new Key(player.getUUID(), true));
        return session == null ? new View(false, false, false, false, false)
                : new View(session.motor != null, session.shots != null, session.start != null,
                session.end != null, false);
    }

    /**
     * drive holds whether the gun was driving at the previous update; startAge counts updates
     * since the start clip began; quietAge counts updates since driving ended.
     */
    private static final class Session {
        final Player player;
        final boolean mounted;
        Voice motor;
        Voice shots;
        Voice start;
        Voice end;
        boolean drive;
        int startAge;
        int quietAge;

        Session(Player player, boolean mounted) {
            this.player = player;
            this.mounted = mounted;
        }

        /**
         * A session stays valid only while its player is alive, not removed, in the client's
         * current level and still carrying a gun of this session's kind.
         */
        boolean valid() {
            return player.isAlive() && !player.isRemoved()
                    && player.level() == Minecraft.getInstance().level
                    && (mounted ? HeavyMinigun.installed(player.getItemBySlot(EquipmentSlot.CHEST))
                    : Minigun.is(player.getMainHandItem()));
        }

        void update(double speed, int direction, boolean firing) {
            // A positive direction always drives; a zero direction drives only while the barrel
            // still has speed; a negative direction never does.
            boolean next = direction > 0 || (direction == 0 && speed > 0);
            // On spin-up the stop clip is cut and the quiet counter reset; the start clip plays
            // only below speed 20, so joining a gun that is already at speed goes straight to the
            // spin loop.
            if (next && !drive) {
                end = stop(end);
                quietAge = 0;
                if (speed < 20.0) {
                    start = play("start", false);
                    startAge = 0;
                }
            }
            // On spin-down every clip is cut and the stop clip restarts from its beginning.
            if (!next && drive) {
                start = stop(start);
                motor = stop(motor);
                end = stop(end);
                end = play("stop", false);
                quietAge = 0;
            }
            drive = next;
            // The start clip lasts at most 19 updates, counting the one that began it, or ends
            // sooner once speed reaches 20; starting at speed 5 with slow acceleration, the 19th
            // update stops it and the same update starts the spin loop below.
            if (start != null && (++startAge >= 19 || speed >= 20.0)) {
                start = stop(start);
            }
            if (next && start == null) {
                if (motor == null) motor = play("spin", true);
            } else {
                motor = stop(motor);
            }

            // The shooting loop needs firing, driving and speed of at least 20 together; losing
            // any one of them stops it.
            if (firing && next && speed >= 20.0) {
                if (shots == null) shots = play("shooting", true);
            } else {
                shots = stop(shots);
            }
            // After 60 updates without driving, the stop clip is cut even if it has not finished.
            if (!next) {
                quietAge++;
                if (quietAge >= 60) end = stop(end);
            }
        }

        Voice play(String name, boolean loop) {
            Voice voice = new Voice(this, name, loop);
            Minecraft.getInstance().getSoundManager().play(voice);
            return voice;
        }

        /**
         * Returns null so the caller clears its field in the same assignment; finish marks the
         * tickable sound stopped before the sound manager is told to stop it.
         */
        Voice stop(Voice voice) {
            if (voice != null) {
                voice.finish();
                Minecraft.getInstance().getSoundManager().stop(voice);
            }
            return null;
        }

        void finish() {
            motor = stop(motor);
            shots = stop(shots);
            start = stop(start);
            end = stop(end);
        }
    }

    /**
     * Tickable sound bound to one session; position is set in the constructor so the sound starts
     * at the right place before its first tick.
     */
    private static final class Voice extends AbstractTickableSoundInstance {
        final Session session;

        Voice(Session session, String name, boolean loop) {
            // Assumes the sound event "fenvilia:m134_" + name is registered.
            super(BuiltInRegistries.SOUND_EVENT
                            .getValue(Identifier.parse("fenvilia:m134_" + name)),
                    SoundSource.PLAYERS, RandomSource.create());
            this.session = session;
            this.looping = loop;
            this.delay = 0;
            this.volume = 1;
            this.pitch = 1;
            position();
        }

        /**
         * Mounted sounds come from the muzzle point HeavyMinigun computes from its view's yaw and
         * pitch; hand-held ones sit 0.9 blocks above the player's feet.
         */
        void position() {
            if (session.mounted) {
                HeavyMinigun.View view = HeavyMinigun.view(session.player);
                Vec3 point = HeavyMinigun.muzzle(session.player, view.yaw(), view.pitch());
                x = point.x; y = point.y; z = point.z;
            } else {
                x = session.player.getX();
                y = session.player.getY() + 0.9;
                z = session.player.getZ();
            }
        }

        @Override
        public void tick() {
            // Once the session is invalid the voice stops itself on its own tick, without waiting
            // for the client tick to prune the session.
            if (!session.valid()) stop(); else position();
        }

        void finish() {
            stop();
        }
    }

    private MinigunAudio() {}
}
