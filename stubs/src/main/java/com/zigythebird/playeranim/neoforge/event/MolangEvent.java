// Stand-in for PlayerAnimationLib's MolangEvent: only the members Fenvilia uses.
package com.zigythebird.playeranim.neoforge.event;

public class MolangEvent {
}
