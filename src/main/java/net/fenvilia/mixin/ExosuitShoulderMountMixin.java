/*
 * Hooks Palladium's pack render layer on the client so shoulder mount transforms are set on the
 * root model part before it is captured. The wrap receives the layer state and the first float
 * argument of submit. It reads the living entity from the state's context and calls
 * ShoulderMounts.apply on the root before letting getSnapshotModel run.
 */
package net.fenvilia.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.client.ShoulderMounts;
import net.threetag.palladium.client.model.PoseSnapshotModel;
import net.threetag.palladium.client.renderer.entity.layer.pack.DefaultPackRenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Applies the owner's shoulder mounts to the root part right before Palladium's pack layer takes its
 *  pose snapshot. */
@Mixin(DefaultPackRenderLayer.class)
abstract class ExosuitShoulderMountMixin
{
    /**
     * ordinal 0 selects the first float parameter of submit, which is handed to ShoulderMounts as
     * the interpolation value.
     */
    @WrapOperation(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/model/EntityModel;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lnet/threetag/palladium/client/renderer/entity/layer/pack/DefaultPackRenderLayer$LayerState;IFFF)V",
                   at = @At(value = "INVOKE",
                            target = "Lnet/threetag/palladium/client/renderer/entity/layer/pack/DefaultPackRenderLayer;getSnapshotModel(Lnet/minecraft/client/model/geom/ModelPart;)Lnet/threetag/palladium/client/model/PoseSnapshotModel;"))
    private PoseSnapshotModel fenvilia$shoulder(DefaultPackRenderLayer layer, ModelPart root,
            Operation<PoseSnapshotModel> original,
            @Local(argsOnly = true) DefaultPackRenderLayer.LayerState state,
            @Local(argsOnly = true, ordinal = 0) float partial)
    {
        // The context may have no living entity. In that case no mounts are applied and the
        // snapshot is taken of the unchanged root.
        var owner = state.getContext().getLivingEntity();
        if (owner != null)
            ShoulderMounts.apply(root, owner, partial);
        // Applying first matters because the snapshot records root as it is at this call, so
        // changes made afterwards would not appear in it.
        return original.call(layer, root);
    }
}
