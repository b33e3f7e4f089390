// Stand-in for PlayerAnimationLib's RawAnimation: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation;

public class RawAnimation {
}
