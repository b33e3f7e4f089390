// Stand-in for PlayerAnimationLib's AvatarAnimManager: only the members Fenvilia uses.
package com.zigythebird.playeranim.animation;

public class AvatarAnimManager {
}
