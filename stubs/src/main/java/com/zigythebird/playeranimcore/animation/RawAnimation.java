// Stand-in for PlayerAnimationLib's RawAnimation: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation;

import java.util.ArrayList;
import java.util.List;

/** A queue of clips to play one after another. */
public class RawAnimation {
    private final List<Stage> animationStages = new ArrayList<>();

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation then(Animation animation, Animation.LoopType loopType) {
        animationStages.add(new Stage(animation, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return animationStages;
    }

    /** One queued clip and how it loops. */
    public record Stage(Animation animation, Animation.LoopType loopType) {
    }
}
