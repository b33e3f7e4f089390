// Stand-in for Minecraft's HumanoidModel: only the members Fenvilia uses.
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Head, body, arms and legs, swung by the walk animation and turned by the head's look. */
public class HumanoidModel<T extends net.minecraft.client.renderer.entity.state.HumanoidRenderState> extends net.minecraft.client.model.EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        this(root, RenderTypes::entityCutout);
    }

    public HumanoidModel(ModelPart root, Function<Identifier, RenderType> renderType) {
        super(root, renderType);
        this.head = root.getChild("head");
        this.hat = head.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(T state) {
        super.setupAnim(state);
        head.yRot = state.yRot * ((float) Math.PI / 180F);
        head.xRot = state.xRot * ((float) Math.PI / 180F);
        // This stub poses only the walk swing and the head's look; the game's humanoid model also
        // poses crouching, held-item arm poses, attack swings, riding and swimming.
        float swing = state.walkAnimationPos * 0.6662F;
        float speed = state.walkAnimationSpeed;
        rightArm.xRot = (float) Math.cos(swing + Math.PI) * speed;
        leftArm.xRot = (float) Math.cos(swing) * speed;
        rightLeg.xRot = (float) Math.cos(swing) * 1.4F * speed;
        leftLeg.xRot = (float) Math.cos(swing + Math.PI) * 1.4F * speed;
    }
}
