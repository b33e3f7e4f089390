// Stand-in for PlayerAnimationLib's IAnimation: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

/** One animation layer: ticked each game tick, asked for each bone's transform each frame. */
public interface IAnimation {
    default void tick(AnimationData data) {
    }

    boolean isActive();

    default void setupAnim(AnimationData data) {
    }

    default void get3DTransform(PlayerAnimBone bone) {
    }

    default FirstPersonMode getFirstPersonMode() {
        return FirstPersonMode.NONE;
    }

    default FirstPersonConfiguration getFirstPersonConfiguration() {
        return new FirstPersonConfiguration();
    }
}
