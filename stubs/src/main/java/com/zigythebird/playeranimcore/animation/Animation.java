// Stand-in for PlayerAnimationLib's Animation: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation;

public class Animation {
}
