// Stand-in for Palladium's LeggedModel: only the members Fenvilia uses.
package net.threetag.palladium.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.HumanoidArm;

/** A model with legs that layers can attach to. */
public interface LeggedModel {
    ModelPart getLeg(HumanoidArm side);

    /** Moves the pose onto the leg on that side. */
    void translateToLeg(LivingEntityRenderState state, HumanoidArm side, PoseStack pose);
}
