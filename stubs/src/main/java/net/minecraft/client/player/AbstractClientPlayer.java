// Stand-in for Minecraft's AbstractClientPlayer: only the members Fenvilia uses.
package net.minecraft.client.player;

public class AbstractClientPlayer extends net.minecraft.world.entity.player.Player implements net.minecraft.client.entity.ClientAvatarEntity,
        com.zigythebird.playeranim.accessors.IAnimatedAvatar {
    /** For stand-in subclasses built without a level or profile. */
    protected AbstractClientPlayer() {
    }

    public AbstractClientPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
    }

    private net.minecraft.world.entity.player.PlayerSkin skin;

    /** The player's skin: the downloaded one once set, otherwise the default for the profile id. */
    @Override
    public net.minecraft.world.entity.player.PlayerSkin getSkin() {
        return skin != null ? skin : net.minecraft.client.resources.DefaultPlayerSkin.get(getUUID());
    }

    /** Added by PlayerAnimationLib's mixin: this player's animation layers, made on first use. */
    private com.zigythebird.playeranim.animation.AvatarAnimManager animManager;

    @Override
    public com.zigythebird.playeranim.animation.AvatarAnimManager playerAnimLib$getAnimManager() {
        if (animManager == null) {
            animManager = new com.zigythebird.playeranim.animation.AvatarAnimManager();
            com.zigythebird.playeranim.api.PlayerAnimationFactory.ANIMATION_DATA_FACTORY.prepareAnimations(this, animManager);
        }
        return animManager;
    }

}
