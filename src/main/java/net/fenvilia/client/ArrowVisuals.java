package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.object.projectile.ArrowModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ArrowRenderState;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.fenvilia.weapon.ArrowProfile;
import net.fenvilia.weapon.SpecialArrows;

/** Arrow rendering through the visual's item model, or through the arrow
 *  model with the visual's texture when it has none. The prepared state is
 *  kept per arrow and rebuilt when the visual or the resolved item model
 *  changes. */
public final class ArrowVisuals {

    private ArrowVisuals() {
    }

    /** Render state for one arrow visual. */
    public static final class Prepared {

        public final ArrowProfile.Visual visual;
        public final ItemStackRenderState item = new ItemStackRenderState();
        /** Second render state with a custom model data color, used while
         *  blinking. Only set for the explosive arrow model; null otherwise. */
        public final ItemStackRenderState litItem;
        private final ItemStack stack;
        /**
         * The resolved item model, compared only by reference to spot a resource reload.
         */
        private final Object resourceGeneration;

        private Prepared(ArrowProfile.Visual visual, Entity holder) {
            this.visual = visual;
            this.resourceGeneration = Minecraft.getInstance().getModelManager()
                    .getItemModel(visual.itemModel().orElse(Identifier.parse("minecraft:arrow")));
            this.stack = new ItemStack(SpecialArrows.ITEM.get());
            // The stack carries the visual so tints and the item model match it.
            stack.set(SpecialArrows.PROFILE, ArrowProfile.DEFAULT.withVisual(visual));
            visual.itemModel().ifPresent(id -> stack.set(DataComponents.ITEM_MODEL, id));
            // Only the explosive arrow model gets a lit state for blinking.
            this.litItem = visual.itemModel().filter(id -> id.toString().equals("fenvilia:explosive_arrow")).isPresent()
                    ? new ItemStackRenderState() : null;
            update(holder);
        }

        private void update(Entity holder) {
            // With no item model, rendering goes through the arrow model and needs no item state.
            if (visual.itemModel().isEmpty()) {
                return;
            }
            ItemModelResolver resolver = Minecraft.getInstance().getItemModelResolver();
            resolver.updateForNonLiving(item, stack, ItemDisplayContext.NONE, holder);
            if (litItem != null) {
                var lit = stack.copy();
                lit.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(List.of(), List.of(), List.of(),
                        List.of(0xFF2020)));
                resolver.updateForNonLiving(litItem, lit, ItemDisplayContext.NONE, holder);
            }
        }
    }

    /** Reuses the previous state when the visual and the resolved item model
     *  are unchanged (updating it if the model is animated), otherwise builds
     *  a new one. */
    public static Prepared prepare(ArrowProfile.Visual visual, Entity holder, Prepared previous) {
        ItemModel generation = Minecraft.getInstance().getModelManager()
                .getItemModel(visual.itemModel().orElse(Identifier.parse("minecraft:arrow")));
        if (previous == null || !previous.visual.equals(visual) || previous.resourceGeneration != generation) {
            return new Prepared(visual, holder);
        }
        // Animated models are refreshed each time; static ones keep the state built at creation.
        if (previous.item.isAnimated()) {
            previous.update(holder);
        }
        return previous;
    }

    /** True before the deadline, during the first half of each 8-tick cycle. */
    public static boolean blinking(long deadline, long now) {
        // E.g. 10 ticks left gives 10 % 8 = 2, lit; 6 left gives 6, dark.
        return deadline > now && (deadline - now) % 8 < 4;
    }

    public static void submit(Prepared prepared, ArrowModel model, ArrowRenderState render, PoseStack pose, SubmitNodeCollector collector, int lightCoords, int outlineColor) {
        submit(prepared, model, render, pose, collector, lightCoords, outlineColor, false);
    }

    public static void submit(Prepared prepared, ArrowModel model, ArrowRenderState render, PoseStack pose, SubmitNodeCollector collector, int lightCoords, int outlineColor, boolean blink) {
        // The scale is undone by the pop so later renders are not scaled.
        pose.pushPose();
        float scale = prepared.visual.scale();
        pose.scale(scale, scale, scale);
        if (prepared.visual.itemModel().isPresent()) {
            // The lit state is shown while blinking, when there is one.
            var used = blink && prepared.litItem != null ? prepared.litItem : prepared.item;
            used.submit(pose, collector, lightCoords, OverlayTexture.NO_OVERLAY, outlineColor);
        } else {
            // No item model: the arrow model with the visual's texture.
            collector.submitModel(model, render, pose, prepared.visual.texture(), lightCoords, OverlayTexture.NO_OVERLAY, outlineColor, null);
        }
        pose.popPose();
    }
}
