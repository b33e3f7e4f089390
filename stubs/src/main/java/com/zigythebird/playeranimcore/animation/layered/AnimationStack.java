// Stand-in for PlayerAnimationLib's AnimationStack: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation.layered;

public class AnimationStack {
}
