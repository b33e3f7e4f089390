// Stand-in for PlayerAnimationLib's IAvatarAnimationState: only the members Fenvilia uses.
package com.zigythebird.playeranim.accessors;

/** Mixed into avatar render states: whether this pass draws the first-person view. */
public interface IAvatarAnimationState {
    boolean playerAnimLib$isFirstPersonPass();

    void playerAnimLib$setFirstPersonPass(boolean firstPersonPass);
}
