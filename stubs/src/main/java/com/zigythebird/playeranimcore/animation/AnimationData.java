// Stand-in for PlayerAnimationLib's AnimationData: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation;

public class AnimationData {
}
