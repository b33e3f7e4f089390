// Stand-in for PlayerAnimationLib's IAnimation: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation.layered;

public interface IAnimation {
}
