// Stand-in for PlayerAnimationLib's PlayerAnimationFactory: only the members Fenvilia uses.
package com.zigythebird.playeranim.api;

public class PlayerAnimationFactory {
}
