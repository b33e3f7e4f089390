// Stand-in for PlayerAnimationLib's Animation: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation;

/** A baked clip: its name and length in ticks. */
public class Animation {
    private final String name;
    private final float length;

    public Animation(String name, float length) {
        this.name = name;
        this.length = length;
    }

    public String getNameOrId() {
        return name;
    }

    public float length() {
        return length;
    }

    /** How a clip continues at its end. */
    public enum LoopType {
        PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP
    }
}
