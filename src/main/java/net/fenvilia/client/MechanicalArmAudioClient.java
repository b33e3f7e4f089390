/*
 * Plays one looping mechanical-arm sound tied to an entity's ability, with the volume recomputed
 * whenever the fading base sound asks for a target. register installs a factory into
 * MechanicalArmAudio.startLoop that wraps each playback in a new instance and starts it through
 * the client sound manager. The target is -1 once the cue no longer applies and 0 while blocked or
 * without a locomotion view. The spin cue is simply on or off; the other cue scales with body
 * speed or arm travel between samples.
 */
package net.fenvilia.client;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.fenvilia.power.appendage.MechanicalArmActions;
import net.fenvilia.power.appendage.MechanicalArmAudio;
import net.fenvilia.power.appendage.MechanicalArmLocomotion;
import net.fenvilia.power.appendage.MechanicalArmsAbility;
import net.threetag.palladium.client.sound.FadingAbilitySound;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Client owner for one looping mechanical-arm cue. */
public final class MechanicalArmAudioClient extends FadingAbilitySound {
    private final MechanicalArmAudio.Playback playback;
    // Action frame from the previous sample, used to measure how far each arm has moved.
    private MechanicalArmActions.Frame previous = MechanicalArmActions.Frame.EMPTY;

    /**
     * Sound, volume and pitch come from the playback's cue; the category comes from the entity's
     * own sound source.
     */
    private MechanicalArmAudioClient(MechanicalArmAudio.Playback playback) {
        super(playback.instance().getReference(), playback.entity(), playback.cue().sound(),
                playback.entity().getSoundSource(), playback.cue().volume(), playback.cue().pitch());
        this.playback = playback;
    }

    @Override
    protected float targetVolume(AbilityInstance<?> instance) {
        var entity = playback.entity();
        // Returns -1 when the entity is gone, in a level other than the client's, or when the
        // ability instance, enabled state, deployment or MechanicalArmAudio.active no longer match
        // this playback.
        if (entity.isRemoved() || entity.level() != Minecraft.getInstance().level
                || instance != playback.instance() || !instance.isEnabled()
                || !playback.ability().deployed(entity)
                || !MechanicalArmAudio.active(playback)) return -1.0F;
        if (MechanicalArmsAbility.blocked(entity)) return 0.0F;
        var view = MechanicalArmLocomotion.view(entity);
        if (view == null) return 0.0F;
        // All or nothing: full volume while any arm's task has kind 4, otherwise silent.
        if (playback.kind().equals("spin"))
            return view.actions().arms().stream().flatMap(Optional::stream)
                    .anyMatch(task -> task.kind() == 4) ? maxVolume : 0.0F;

        var swings = view.gait().swings();
        var stepping = swings.stream().anyMatch(Optional::isPresent);
        // Any live swing counts as full speed; otherwise body speed is measured against 0.4 per
        // tick, so 0.2 per tick gives 0.5.
        var forwardSpeed = stepping ? 1.0F : (float) Math.clamp(entity.getDeltaMovement().length() / 0.4, 0.0, 1.0);
        var action = view.actions();
        for (var index = 0; index < action.arms().size(); index++) {
            if (action.arms().get(index).isEmpty()) continue;
            var current = action.arms().get(index).get();
            // Kinds 0 and 3 force full speed no matter how far the arm moved.
            if (current.kind() == 0 || current.kind() == 3) {
                forwardSpeed = 1.0F;
                continue;
            }
            // Travel needs a sample at the same index from the previous call, so a newly appearing
            // task adds nothing on its first sample.
            if (index >= previous.arms().size() || previous.arms().get(index).isEmpty()) continue;
            var travel = current.point().distanceTo(previous.arms().get(index).get().point());
            forwardSpeed = Math.max(forwardSpeed,
                    (float) Math.clamp(travel / 0.4, 0.0, 1.0));
        }
        // Only this path stores the frame, so spin playbacks never update previous.
        previous = action;
        // Cuts a faint hum to silence: travel of 0.03 gives 0.075, which mutes the cue.
        if (forwardSpeed < 0.08F) forwardSpeed = 0.0F;
        return maxVolume * forwardSpeed;
    }

    /** Installs the client-side hook that starts looping arm sounds. */
    public static void register() {
        MechanicalArmAudio.startLoop = playback -> Minecraft.getInstance().getSoundManager()
                .play(new MechanicalArmAudioClient(playback));
    }
}
