// Stand-in for PlayerAnimationLib's AnimationController: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;

/**
 * Plays a raw animation's stages against a tick clock. The stand-in holds no keyframes, so bone
 * transforms pass through the modifiers unchanged.
 */
public class AnimationController implements IAnimation {
    protected boolean needsAnimationReload;
    protected RawAnimation currentRawAnimation;
    protected float tick;
    protected float startAnimFrom;
    private Animation current;
    private boolean firstPersonAnimation;
    private final Set<String> bones = new HashSet<>();
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private Function<AnimationController, FirstPersonMode> firstPersonModeHandler;
    private Function<AnimationController, FirstPersonConfiguration> firstPersonConfigurationHandler;

    /** Starts the first stage of the animation; a null animation stops playback. */
    protected void setAnimation(RawAnimation animation, float clockBump) {
        currentRawAnimation = animation;
        needsAnimationReload = false;
        current = animation == null || animation.getAnimationStages().isEmpty() ? null
                : animation.getAnimationStages().getFirst().animation();
        tick = clockBump;
        startAnimFrom = 0F;
    }

    public Animation getCurrentAnimationInstance() {
        return current;
    }

    public boolean isPlayingFirstPersonAnimation() {
        return current != null && firstPersonAnimation;
    }

    /** CONTINUE while a clip is current, otherwise STOP. */
    protected PlayState handleAnimation(AnimationData data) {
        return current == null ? PlayState.STOP : PlayState.CONTINUE;
    }

    /** Advances the clip position to the current frame. */
    public void process(AnimationData data) {
        if (handleAnimation(data) == PlayState.STOP) return;
        float position = startAnimFrom + tick + data.getPartialTick();
        if (current != null && position >= current.length()) firstPersonAnimation = false;
    }

    @Override
    public void tick(AnimationData data) {
        tick++;
    }

    @Override
    public boolean isActive() {
        return current != null;
    }

    public void registerPlayerAnimBone(String name) {
        bones.add(name);
    }

    public void addModifierLast(AbstractModifier modifier) {
        modifiers.add(modifier);
    }

    /**
     * This stub leaves the bone untouched and never applies the modifiers stored by
     * addModifierLast, so a playing clip changes no bone. PlayerAnimationLib's controller writes
     * the current clip's keyframe values into the bone.
     */
    @Override
    public void get3DTransform(PlayerAnimBone bone) {
    }

    public void setFirstPersonModeHandler(Function<AnimationController, FirstPersonMode> handler) {
        this.firstPersonModeHandler = handler;
    }

    public void setFirstPersonConfigurationHandler(Function<AnimationController, FirstPersonConfiguration> handler) {
        this.firstPersonConfigurationHandler = handler;
    }

    @Override
    public FirstPersonMode getFirstPersonMode() {
        return firstPersonModeHandler == null ? FirstPersonMode.NONE : firstPersonModeHandler.apply(this);
    }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration() {
        return firstPersonConfigurationHandler == null ? new FirstPersonConfiguration()
                : firstPersonConfigurationHandler.apply(this);
    }
}
