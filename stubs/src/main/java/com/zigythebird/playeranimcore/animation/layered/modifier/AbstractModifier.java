// Stand-in for PlayerAnimationLib's AbstractModifier: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

/** Wraps an animation and passes everything through to it unless a subclass changes it. */
public class AbstractModifier implements IAnimation {
    protected IAnimation anim;

    @Override
    public void tick(AnimationData data) {
        if (anim != null) anim.tick(data);
    }

    @Override
    public boolean isActive() {
        return anim != null && anim.isActive();
    }

    @Override
    public void setupAnim(AnimationData data) {
        if (anim != null) anim.setupAnim(data);
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        if (anim != null) anim.get3DTransform(bone);
    }
}
