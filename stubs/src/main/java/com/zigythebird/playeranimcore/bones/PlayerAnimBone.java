// Stand-in for PlayerAnimationLib's PlayerAnimBone: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.bones;

public class PlayerAnimBone {
}
