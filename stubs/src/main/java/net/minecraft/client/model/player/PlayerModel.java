// Stand-in for Minecraft's PlayerModel: only the members Fenvilia uses.
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.ModelPart;

public class PlayerModel extends net.minecraft.client.model.HumanoidModel<net.minecraft.client.renderer.entity.state.AvatarRenderState> {
    /** Poses the humanoid parts from the avatar's state. */
    @Override
    public void setupAnim(net.minecraft.client.renderer.entity.state.AvatarRenderState state) {
        super.setupAnim(state);
    }
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, net.minecraft.client.renderer.rendertype.RenderTypes::entityTranslucent);
        this.slim = slim;
    }
}
