// Stand-in for PlayerAnimationLib's PlayerAnimationAccess: only the members Fenvilia uses.
package com.zigythebird.playeranim.api;

public class PlayerAnimationAccess {
}
