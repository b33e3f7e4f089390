/*
 * Plays client-side electrokinesis sounds for living entities within 48 blocks of the local
 * player. On each entity tick, actorTick reads the entity's electrical attachments and flight
 * state into flags. It passes them to a per-entity ElectricalAudioState, whose Frame says which
 * one-shot cues to start and how loud the two looping sounds should be. All per-entity state lives
 * in PLAYING. cleanup sweeps that map every client tick, and actorTick drops an entry once nothing
 * is active and no voice is still sounding.
 */
package net.fenvilia.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.power.electrokinesis.ElectricalAudioState;
import net.fenvilia.power.electrokinesis.ElectricalEnergy;
import net.fenvilia.power.electrokinesis.ElectricalFlightType;
import net.threetag.palladium.entity.flight.DefaultFlightType;
import net.threetag.palladium.entity.flight.EntityFlightHandler;

final class ElectricalAudio {
    /**
     * Keyed by object identity and held strongly until actorTick or cleanup removes the entry.
     */
    private static final Map<LivingEntity, Playback> PLAYING = new IdentityHashMap<>();

    private static final class Playback {
        final ElectricalAudioState state = new ElectricalAudioState();
        final List<Voice> cues = new ArrayList<>();
        /**
         * The two looping voices, each null while not playing.
         */
        Voice loop, lightning;

        void stop() {
            if (loop != null) loop.finish();
            if (lightning != null) lightning.finish();
            cues.forEach(Voice::finish);
        }
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(ElectricalAudio::actorTick);
        NeoForge.EVENT_BUS.addListener(ElectricalAudio::cleanup);
    }

    private static boolean flag(LivingEntity e, Supplier<AttachmentType<Boolean>> key) {
        // An entity without the attachment counts as false.
        return e.hasData(key.get()) && e.getData(key);
    }

    private static void actorTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity e) || !e.level().isClientSide()) return;
        // Skips entities with no playback and none of the electrical attachments. A player with
        // active electrical flight is still handled.
        if (!PLAYING.containsKey(e) && !e.hasData(ElectricalEnergy.ACTIVE.get())
                && !e.hasData(ElectricalEnergy.STREAM_LEFT.get())
                && !e.hasData(ElectricalEnergy.STREAM_RIGHT.get())
                && !e.hasData(ElectricalEnergy.PURE_ACTIVE.get())
                && !e.hasData(ElectricalEnergy.DISCHARGE_ACTIVE.get())
                && !e.hasData(ElectricalEnergy.OVERCHARGED.get())
                && !e.hasData(ElectricalEnergy.RF.get())
                && (!(e instanceof Player) || !ElectricalFlightType.active(e))) return;
        Minecraft mc = Minecraft.getInstance();
        // 2304 is 48 squared, so an entity farther than 48 blocks, dead, removed or in another
        // level has its sounds stopped and its entry forgotten.
        if (!e.isAlive() || e.isRemoved() || e.level() != mc.level
                || mc.player == null || e.distanceToSqr(mc.player) > 2304) {
            Playback old = PLAYING.remove(e);
            if (old != null) old.stop();
            return;
        }

        boolean flight = ElectricalFlightType.active(e);
        boolean discharge = flag(e, ElectricalEnergy.DISCHARGE_ACTIVE);
        boolean overcharge = flag(e, ElectricalEnergy.OVERCHARGED);
        long now = e.level().getGameTime();
        // Flow counts only with a nonzero mode and an until time not yet passed; until equal to
        // the current game time still counts.
        boolean flow = e.hasData(ElectricalEnergy.FLOW.get())
                && e.getData(ElectricalEnergy.FLOW).mode() != 0
                && e.getData(ElectricalEnergy.FLOW).until() >= now;
        boolean area = e.hasData(ElectricalEnergy.AREA_FX.get()) && e.getData(ElectricalEnergy.AREA_FX)
                .stream().anyMatch(f -> f.mode() != 0 && f.until() >= now);
        boolean stream = flag(e, ElectricalEnergy.STREAM_FIRE_LEFT) || flag(e, ElectricalEnergy.STREAM_FIRE_RIGHT);
        // Transfer needs both the ACTIVE flag and a live flow or area effect.
        boolean transfer = flag(e, ElectricalEnergy.ACTIVE) && (flow || area);

        Playback p = PLAYING.get(e);
        if (p == null) {
            // No entry is made while there is nothing to play, so idle entities never enter
            // PLAYING.
            if (!transfer && !stream && !discharge && !overcharge && !flight) return;
            PLAYING.put(e, p = new Playback());
        }

        // Counts as fast only when the flight type is a DefaultFlightType that reports propelling.
        boolean fast = flight && EntityFlightHandler.get(e).getFlightType()
                instanceof DefaultFlightType f && f.isPropelling(e);
        ElectricalAudioState.Frame frame = p.state.update(
                transfer, stream, discharge, overcharge, flight, fast);
        // Finished cues are pruned first, so the emptiness check at the end sees only live cues.
        p.cues.removeIf(AbstractTickableSoundInstance::isStopped);

        if (frame.flightStart()) cue(e, p, "electrokinesis_flight_start", .45f, 12);
        if (frame.fastStart()) cue(e, p, "electrokinesis_sprint_flight_start", .45f, 14);
        if (frame.fastEnd()) cue(e, p, "electrokinesis_fast_flight_end", .45f, 15);
        // Uses the overload with an explicit pitch of 1 and a 28-tick lifetime.
        if (frame.overchargeStart()) cue(e, p, "electric_zap", .65f, 1, 28);

        p.loop = sustain(e, p.loop, "electrokinesis_stream", frame.baseVolume());
        p.lightning = sustain(e, p.lightning, "lightning_stream", frame.lightningVolume());
        // A loop fading toward zero keeps the entry alive until its voice stops.
        if (!transfer && !stream && !discharge && !overcharge && !flight
                && p.loop == null && p.lightning == null && p.cues.isEmpty())
            PLAYING.remove(e);
    }

    private static Voice sustain(LivingEntity e, Voice voice, String name, float gain) {
        // A stopped loop is discarded so that a new one can start if the gain is still positive.
        if (voice != null && voice.isStopped()) voice = null;
        // A new voice starts only for positive gain. At gain 0, an existing voice is kept and
        // fades out in its own tick.
        if (gain > 0 && voice == null) {
            voice = new Voice(e, name, true, gain, 1, 0);
            Minecraft.getInstance().getSoundManager().play(voice);
        }
        // This sets the target; Voice.tick eases the actual volume toward it.
        if (voice != null) voice.gain = gain;
        return voice;
    }

    private static void cue(LivingEntity e, Playback p, String name, float volume, int lifetime) {
        cue(e, p, name, volume, 1, lifetime);
    }

    private static void cue(LivingEntity e, Playback p, String name, float volume, float pitch, int lifetime) {
        Voice v = new Voice(e, name, false, volume, pitch, lifetime);
        p.cues.add(v);
        Minecraft.getInstance().getSoundManager().play(v);
    }

    /**
     * Stops entries whose entity no longer meets the range and liveness conditions. This covers
     * entities that stop receiving entity tick events.
     */
    private static void cleanup(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        var it = PLAYING.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            LivingEntity e = entry.getKey();
            // With no level or no local player, every entry is stopped.
            if (mc.level != null && mc.player != null && e.isAlive() && !e.isRemoved()
                    && e.level() == mc.level && e.distanceToSqr(mc.player) <= 2304) continue;
            entry.getValue().stop();
            it.remove();
        }
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        final LivingEntity owner;
        final String name;
        float gain;
        int remaining;

        Voice(LivingEntity e, String name, boolean loop, float gain, float speed, int ticks) {
            // The sound is looked up by name in the fenvilia namespace and plays in the entity's
            // own sound source.
            super(BuiltInRegistries.SOUND_EVENT.getValue(Identifier.fromNamespaceAndPath("fenvilia", name)),
                    e.getSoundSource(), RandomSource.create());
            owner = e;
            this.name = name;
            looping = loop;
            delay = 0;
            volume = gain;
            this.gain = gain;
            pitch = speed;
            remaining = ticks;
            // Placing the voice at the eye here means playback starts at the entity rather than at
            // the origin.
            position();
        }

        void position() {
            x = owner.getX();
            y = owner.getEyeY();
            z = owner.getZ();
        }

        void finish() {
            // Marks the voice stopped and also asks the sound manager to stop it right away.
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }

        @Override
        public void tick() {
            if (owner.isRemoved() || !owner.isAlive()
                    || owner.level() != Minecraft.getInstance().level) {
                stop();
                return;
            }
            position();
            if (looping) {
                // Volume moves half the remaining distance each tick. With gain 0, a volume of 0.8
                // falls to 0.4, 0.2, and so on, and drops below 0.01 after seven ticks, which
                // stops the loop.
                volume += (gain - volume) * .5f;
                if (gain == 0 && volume < .01f) stop();
            } else if (--remaining <= 0) stop();
        }
    }

    private ElectricalAudio() {
    }
}
