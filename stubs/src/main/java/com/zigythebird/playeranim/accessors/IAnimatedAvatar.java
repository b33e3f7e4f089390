// Stand-in for PlayerAnimationLib's IAnimatedAvatar: only the members Fenvilia uses.
package com.zigythebird.playeranim.accessors;

public class IAnimatedAvatar {
}
