// Stand-in for Minecraft's AvatarRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer.entity.player;

public class AvatarRenderer<T extends net.minecraft.world.entity.Avatar> extends net.minecraft.client.renderer.entity.LivingEntityRenderer<T, net.minecraft.client.renderer.entity.state.AvatarRenderState, net.minecraft.client.model.player.PlayerModel> {
}
