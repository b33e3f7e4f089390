// Stand-in for PlayerAnimationLib's FirstPersonMode: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.api.firstPerson;

public class FirstPersonMode {
}
