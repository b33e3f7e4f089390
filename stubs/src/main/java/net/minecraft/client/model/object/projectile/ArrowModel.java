// Stand-in for Minecraft's ArrowModel: only the members Fenvilia uses.
package net.minecraft.client.model.object.projectile;

import net.minecraft.client.model.geom.ModelPart;

public class ArrowModel extends net.minecraft.client.model.EntityModel<net.minecraft.client.renderer.entity.state.ArrowRenderState> {
    public ArrowModel(ModelPart root) {
        super(root);
    }
}
