// Stand-in for Minecraft's ItemStackRenderState: only the members Fenvilia uses.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    private boolean empty = true;
    private boolean animated;

    /** Marks the state as filled from a stack (empty when the stack is). */
    void fill(boolean emptyStack, boolean animatedModel) {
        empty = emptyStack;
        animated = animatedModel;
    }

    /** Forgets the item this state was filled from. */
    public void clear() {
        empty = true;
        animated = false;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isAnimated() {
        return animated;
    }

    /** Queues the item for drawing; the stand-in draws nothing. */
    public void submit(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }
}
