// Stand-in for Minecraft's PlayerModel: only the members Fenvilia uses.
package net.minecraft.client.model.player;

public class PlayerModel extends net.minecraft.client.model.HumanoidModel<net.minecraft.client.renderer.entity.state.AvatarRenderState> {
}
