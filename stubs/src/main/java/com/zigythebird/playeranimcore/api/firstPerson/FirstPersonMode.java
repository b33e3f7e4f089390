// Stand-in for PlayerAnimationLib's FirstPersonMode: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.api.firstPerson;

public enum FirstPersonMode {
    NONE, VANILLA, THIRD_PERSON_MODEL
}
