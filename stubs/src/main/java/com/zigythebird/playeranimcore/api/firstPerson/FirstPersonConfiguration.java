// Stand-in for PlayerAnimationLib's FirstPersonConfiguration: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.api.firstPerson;

public class FirstPersonConfiguration {
}
