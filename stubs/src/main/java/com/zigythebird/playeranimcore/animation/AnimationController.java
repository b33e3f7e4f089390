// Stand-in for PlayerAnimationLib's AnimationController: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation;

public class AnimationController {
}
