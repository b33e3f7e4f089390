// Stand-in for PlayerAnimationLib's IAnimatedAvatar: only the members Fenvilia uses.
package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.AvatarAnimManager;

/** Mixed into avatars: their animation manager. */
public interface IAnimatedAvatar {
    AvatarAnimManager playerAnimLib$getAnimManager();
}
