// Stand-in for Minecraft's Gui: only the members Fenvilia uses.
package net.minecraft.client.gui;

public class Gui {
    /** Height taken by the left-hand HUD bars this frame (NeoForge). */
    public int leftHeight = 39;

    /** The HUD layers, in drawing order (NeoForge's registered layers). */
    private java.util.List<java.util.Map.Entry<net.minecraft.resources.Identifier, net.neoforged.neoforge.client.gui.GuiLayer>> layers = java.util.List.of();

    /** Takes the HUD layers registered with NeoForge. */
    public void setLayers(java.util.List<java.util.Map.Entry<net.minecraft.resources.Identifier, net.neoforged.neoforge.client.gui.GuiLayer>> layers) {
        this.layers = java.util.List.copyOf(layers);
    }

    /** What each layer the last frame drew showed (its text, textures and boxes, in order), by layer id in drawing order. */
    private java.util.Map<net.minecraft.resources.Identifier, java.util.List<String>> lastFrame = java.util.Map.of();

    /** Draws the HUD: each layer in order, unless a listener of NeoForge's layer event cancels it. */
    public void render(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        leftHeight = 39;
        java.util.Map<net.minecraft.resources.Identifier, java.util.List<String>> drawn = new java.util.LinkedHashMap<>();
        for (var layer : layers) {
            // Only the Pre event is posted here; NeoForge also posts a Post event after each drawn
            // layer.
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre(layer.getKey())).isCanceled()) continue;
            int before = graphics.drawn().size();
            layer.getValue().render(graphics, deltaTracker);
            drawn.put(layer.getKey(), java.util.List.copyOf(graphics.drawn().subList(before, graphics.drawn().size())));
        }
        lastFrame = drawn;
    }

    /** The layers the last frame drew, by id in drawing order, each with what it drew. */
    public java.util.Map<net.minecraft.resources.Identifier, java.util.List<String>> lastFrame() {
        return lastFrame;
    }
}
