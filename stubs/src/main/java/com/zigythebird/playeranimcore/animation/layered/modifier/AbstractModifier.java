// Stand-in for PlayerAnimationLib's AbstractModifier: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.animation.layered.modifier;

public class AbstractModifier {
}
