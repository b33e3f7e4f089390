// Stand-in for PlayerAnimationLib's PlayerAnimationAccess: only the members Fenvilia uses.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.accessors.IAnimatedAvatar;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

public class PlayerAnimationAccess {
    public static AvatarAnimManager getPlayerAnimManager(Avatar avatar) {
        return ((IAnimatedAvatar) avatar).playerAnimLib$getAnimManager();
    }

    /** The layer registered under the id, or null. */
    public static IAnimation getPlayerAnimationLayer(Avatar avatar, Identifier id) {
        return getPlayerAnimManager(avatar).getLayer(id);
    }
}
