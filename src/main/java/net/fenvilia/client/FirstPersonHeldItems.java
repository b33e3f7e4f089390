/*
 * Draws a player's held items onto arms submitted during a first-person pass. enter stores the
 * player in a thread-local and returns a Scope whose close restores the previous value, so nested
 * scopes unwind in order under try-with-resources. submit does nothing outside a scope. Binding is
 * an item-in-hand layer with a private render state that submit refills from the player before
 * drawing one arm's item.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.fenvilia.client.hand.HandItemLayer;

import org.joml.Matrix4f;

public final class FirstPersonHeldItems {

    private static final ThreadLocal<AbstractClientPlayer> PLAYER = new ThreadLocal<>();

    private FirstPersonHeldItems() {
    }

    /**
     * The returned Scope must be closed; until then the player stays set for this thread.
     */
    public static Scope enter(AbstractClientPlayer player) {
        AbstractClientPlayer previous = PLAYER.get();
        PLAYER.set(player);
        return new Scope(previous);
    }

    public record Scope(AbstractClientPlayer previous) implements AutoCloseable {
        @Override
        public void close() {
            // When there was no outer scope, the entry is removed rather than left set, so
            // active() reports false again.
            if (previous == null) PLAYER.remove();
            else PLAYER.set(previous);
        }
    }

    public static boolean active() {
        return PLAYER.get() != null;
    }

    // Submits the item held in the given arm of the current player.
    public static void submit(AvatarRenderer<?> renderer, Binding grip,
                              ModelPart arm, PoseStack pose,
                              SubmitNodeCollector collector, int light) {
        AbstractClientPlayer player = PLAYER.get();
        if (player == null) return;
        // The arm is matched by reference against the model's right arm, and any other part is
        // treated as the left arm.
        HumanoidArm side = arm == renderer.getModel().rightArm
                ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        // When the hand is empty, nothing is extracted or pushed.
        if (player.getItemHeldByArm(side).isEmpty()) return;
        ((AvatarRenderer<AbstractClientPlayer>) renderer).extractRenderState(player, grip.state,
                Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // Items of this state are not owned by HandItemLayer.
        grip.state.setRenderData(HandItemLayer.OWNS_ITEMS, false);
        // Popping in finally keeps the caller's pose stack balanced even if submitting throws.
        pose.pushPose();
        try {
            // Undo the model root transform before submitting the arm.
            PoseStack inverseRoot = new PoseStack();
            // The root transform is rebuilt on a fresh stack, and its matrix is copied before
            // inverting so the temporary stack's own matrix is left as it was.
            renderer.getModel().root().translateAndRotate(inverseRoot);
            pose.mulPose(new Matrix4f(inverseRoot.last().pose()).invert());
            grip.submitOne(side, pose, collector, light);
        } finally {
            pose.popPose();
        }
    }

    public static final class Binding extends ItemInHandLayer<AvatarRenderState, PlayerModel> {

        /**
         * Shared by every submit through this Binding and overwritten on each call.
         */
        private final AvatarRenderState state = new AvatarRenderState();

        public Binding(AvatarRenderer<?> renderer) {
            super((RenderLayerParent) renderer);
        }

        void submitOne(HumanoidArm side, PoseStack pose,
                       SubmitNodeCollector collector, int light) {
            // Chooses the item state and stack of the requested side from the freshly extracted
            // state.
            super.submitArmWithItem(state,
                    side == HumanoidArm.RIGHT ? state.rightHandItemState : state.leftHandItemState,
                    side == HumanoidArm.RIGHT ? state.rightHandItemStack : state.leftHandItemStack,
                    side, pose, collector, light);
        }
    }
}
