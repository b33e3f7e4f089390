/*
 * Plays the sounds of mechanical arms: one-shot cues for deploying, retracting and gaining or
 * losing surface anchors, and looped sounds for spinning and movement. Cues are looked up by key
 * in the ability's `sounds` map, and their timing and loop flags live in the instance's `Runtime`
 * state. `play` throttles each key and broadcasts from the server; `deployment` and `contacts`
 * compare the old state with the new one to choose which keys fire. `client` passes loops to the
 * replaceable `startLoop` hook, each with a fresh token, and `active` lets a running loop check
 * that its token is still current.
 */
package net.fenvilia.power.appendage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.PlayerUtil;

/// Context sounds and looping sounds for mechanical arms.
public final class MechanicalArmAudio {
    /**
     * variation is the plus-or-minus pitch jitter, range is the broadcast radius before volume
     * scaling, and interval is the minimum number of ticks between plays of the same key.
     */
    public record Cue(Identifier sound, float volume, float pitch, float variation, float range, int interval) {
        public static final Codec<Cue> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("sound").forGetter(Cue::sound),
                Codec.floatRange(0, 4).optionalFieldOf("volume", 1f).forGetter(Cue::volume),
                Codec.floatRange(.1f, 4).optionalFieldOf("pitch", 1f).forGetter(Cue::pitch),
                Codec.floatRange(0, .5f).optionalFieldOf("pitch_variation", .02f).forGetter(Cue::variation),
                Codec.floatRange(1, 128).optionalFieldOf("range", 24f).forGetter(Cue::range),
                Codec.intRange(0, 100).optionalFieldOf("min_interval_ticks", 0).forGetter(Cue::interval))
                .apply(i, Cue::new));
    }

    /// Descriptor handed to `startLoop` for a repeating sound.
    public record Playback(LivingEntity entity, AbilityInstance<?> instance, MechanicalArmsAbility ability, Cue cue,
                           Object token, String kind) {}

    /// Replaced by the client to start loops; the default does nothing, so loops are omitted.
    public static Consumer<Playback> startLoop = playback -> {};

    private MechanicalArmAudio() {}

    public static boolean play(LivingEntity entity, AbilityInstance<?> own, MechanicalArmsAbility ability,
                               String key, Vec3 point) {
        var cue = ability.sounds.get(key);
        // Unknown keys, a non-server level and removed entities all return false without sound.
        if (cue == null || !(entity.level() instanceof ServerLevel level) || entity.isRemoved()) return false;
        var runtime = (MechanicalArmsAbility.Runtime) own.getState(); int now = entity.tickCount;
        // Throttled per key on this instance: with interval 5 and the last play at tick 100, a
        // call at tick 103 is skipped and one at tick 105 plays.
        if (runtime.soundTicks.containsKey(key) && now - runtime.soundTicks.get(key) < cue.interval) return false;
        runtime.soundTicks.put(key, now);
        // Adds a random offset between -variation and +variation to the base pitch, then clamps
        // the result to the codec's range of 0.1 to 4.
        float pitch = Math.clamp(cue.pitch + (entity.getRandom().nextFloat() * 2 - 1) * cue.variation, .1f, 4);
        // Context cues play to all players in range.
        PlayerUtil.playSoundToAll(level, point.x, point.y, point.z, cue.range * Math.max(1, cue.volume),
                BuiltInRegistries.SOUND_EVENT.getValue(cue.sound), entity.getSoundSource(), cue.volume, pitch);
        return true;
    }

    public static void deployment(LivingEntity entity, AbilityInstance<?> own, MechanicalArmsAbility ability) {
        var runtime = (MechanicalArmsAbility.Runtime) own.getState();
        boolean on = ability.deployed(entity);
        // The first call only records the current state, so an arm that is already deployed or
        // retracted when tracking starts plays no sound.
        if (runtime.soundInitialized && on != runtime.soundDeployed)
            play(entity, own, ability, on ? "extend" : "retract", entity.position().add(0, 1, 0));
        runtime.soundInitialized = true; runtime.soundDeployed = on;
    }

    /// Plays claw and attach/release cues when a chain gains or loses its anchor.
    public static void contacts(LivingEntity entity, AbilityInstance<?> own, MechanicalArmsAbility ability,
                                SurfaceClimbAbility.Frame before, SurfaceClimbAbility.Frame after) {
        if (entity.level().isClientSide()) return;
        for (int c = 0; c < ability.rig.chains().size(); c++) {
            // Chains beyond the end of a frame's anchor list count as having no anchor.
            var old = c < before.anchors().size() ? before.anchors().get(c) : Optional.<SurfaceClimbAbility.Anchor>empty();
            var next = c < after.anchors().size() ? after.anchors().get(c) : Optional.<SurfaceClimbAbility.Anchor>empty();
            // Moving straight from one anchor to another plays nothing, and each of the paired
            // cues still passes the per-key throttle on its own.
            if (old.isPresent() && next.isEmpty()) { play(entity, own, ability, "claw_open", old.get().point()); play(entity, own, ability, "release", old.get().point()); }
            else if (old.isEmpty() && next.isPresent()) { play(entity, own, ability, "claw_close", next.get().point()); play(entity, own, ability, "attach", next.get().point()); }
        }
    }

    /// Whether a loop's token is still the current one for its kind.
    public static boolean active(Playback playback) {
        var runtime = (MechanicalArmsAbility.Runtime) playback.instance.getState();
        // Compares by identity, so once `client` clears or replaces a token, every loop holding
        // the old one reports inactive; every kind other than spin is checked against the movement
        // token.
        return (playback.kind.equals("spin") ? runtime.spinToken : runtime.soundToken) == playback.token;
    }

    /// Starts or clears the spin and movement loops depending on deployment and arm state.
    public static void client(LivingEntity entity, AbilityInstance<?> own, MechanicalArmsAbility ability) {
        var runtime = (MechanicalArmsAbility.Runtime) own.getState();
        var cue = ability.sounds.get("movement");
        // Retracting clears both flags and tokens, which makes both running loops report inactive
        // through `active`.
        if (!ability.deployed(entity)) {
            runtime.spinSound = false; runtime.movementSound = false; runtime.spinToken = null; runtime.soundToken = null; return;
        }
        boolean spin = MechanicalArmActions.frame(own).arms().stream().flatMap(Optional::stream)
                .anyMatch(arm -> arm.kind() == 4);
        if (!spin) { runtime.spinSound = false; runtime.spinToken = null; }
        else if (!runtime.spinSound && ability.sounds.containsKey("spin")) {
            // Each time spin starts it gets a new token, so a loop left over from an earlier spin
            // stays inactive.
            runtime.spinSound = true; runtime.spinToken = new Object();
            startLoop.accept(new Playback(entity, own, ability, ability.sounds.get("spin"), runtime.spinToken, "spin"));
        }
        // The movement loop starts once per deployment, and only if a movement cue exists; it is
        // not restarted while the arms stay deployed.
        if (!runtime.movementSound && cue != null) {
            runtime.movementSound = true; runtime.soundToken = new Object();
            startLoop.accept(new Playback(entity, own, ability, cue, runtime.soundToken, "movement"));
        }
    }
}
