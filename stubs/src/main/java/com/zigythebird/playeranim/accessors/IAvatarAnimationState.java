// Stand-in for PlayerAnimationLib's IAvatarAnimationState: only the members Fenvilia uses.
package com.zigythebird.playeranim.accessors;

public class IAvatarAnimationState {
}
