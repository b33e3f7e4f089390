// Stand-in for PlayerAnimationLib's PlayState: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.enums;

public enum PlayState {
    CONTINUE, STOP
}
