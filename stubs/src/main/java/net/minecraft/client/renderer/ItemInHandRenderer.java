// Stand-in for Minecraft's ItemInHandRenderer: only the members Fenvilia uses.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
    /** How far each hand is raised into view (1 = fully), now and at the last tick. */
    private float mainHandHeight = 1.0F;
    private float oMainHandHeight = 1.0F;
    private float offHandHeight = 1.0F;
    private float oOffHandHeight = 1.0F;

    /** Queues both first-person hands with what they hold, the swinging hand with its swing. */
    public void renderHandsWithItems(float partialTick, com.mojang.blaze3d.vertex.PoseStack pose, SubmitNodeCollector collector,
                                     net.minecraft.client.player.LocalPlayer player, int light) {
        float swing = player.getAttackAnim(partialTick);
        float pitch = net.minecraft.util.Mth.lerp(partialTick, player.xRotO, player.getXRot());
        // Both hands are always queued here; Minecraft skips a hand depending on the item in use,
        // such as a bow or crossbow.
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            boolean main = hand == net.minecraft.world.InteractionHand.MAIN_HAND;
            float height = 1.0F - (main ? net.minecraft.util.Mth.lerp(partialTick, oMainHandHeight, mainHandHeight)
                    : net.minecraft.util.Mth.lerp(partialTick, oOffHandHeight, offHandHeight));
            float handSwing = player.swingingArm == hand ? swing : 0.0F;
            // NeoForge's hand event: a listener may hide the hand.
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderHandEvent(hand, pose, collector, light,
                    partialTick, handSwing, height, player.getItemInHand(hand))).isCanceled()) continue;
            renderArmWithItem(player, partialTick, pitch, hand, handSwing, player.getItemInHand(hand), height, pose, collector, light);
        }
    }

    /** One hand: the bare arm for an empty main hand, otherwise the held item. */
    private void renderArmWithItem(net.minecraft.client.player.AbstractClientPlayer player, float partialTick, float pitch,
                                   net.minecraft.world.InteractionHand hand, float swing, net.minecraft.world.item.ItemStack stack,
                                   float height, com.mojang.blaze3d.vertex.PoseStack pose, SubmitNodeCollector collector, int light) {
        boolean main = hand == net.minecraft.world.InteractionHand.MAIN_HAND;
        net.minecraft.world.entity.HumanoidArm arm = main ? player.getMainArm() : player.getMainArm().getOpposite();
        pose.pushPose();
        if (stack.isEmpty()) {
            if (main && !player.isInvisible()) renderPlayerArm(pose, collector, light, height, swing, arm);
        } else {
            renderItem(player, stack, arm == net.minecraft.world.entity.HumanoidArm.RIGHT
                    ? net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_LEFT_HAND, pose, collector, light);
        }
        pose.popPose();
    }

    /** Queues the held item; the stand-in runs no item models, so nothing is drawn. */
    public void renderItem(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack,
                           net.minecraft.world.item.ItemDisplayContext display, com.mojang.blaze3d.vertex.PoseStack pose,
                           SubmitNodeCollector collector, int light) {
    }

    /** Queues the local player's bare arm on that side, lowered by {@code height}, with the player's skin. */
    private void renderPlayerArm(com.mojang.blaze3d.vertex.PoseStack pose, SubmitNodeCollector collector, int light, float height,
                                 float swing, net.minecraft.world.entity.HumanoidArm arm) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        var renderer = mc.getEntityRenderDispatcher().getPlayerRenderer(mc.player);
        if (renderer == null) return;
        boolean right = arm == net.minecraft.world.entity.HumanoidArm.RIGHT;
        pose.pushPose();
        // The swing is ignored and the arm is not turned; Minecraft moves and rotates the arm with
        // the swing.
        pose.translate((right ? 1.0F : -1.0F) * 0.64F, -0.6F + height * -0.6F, -0.72F);
        net.minecraft.resources.Identifier skin = mc.player.getSkin().body().texturePath();
        if (right) renderer.renderRightHand(pose, collector, light, skin, true);
        else renderer.renderLeftHand(pose, collector, light, skin, true);
        pose.popPose();
    }
}
