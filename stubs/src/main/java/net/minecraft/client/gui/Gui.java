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

    /** Draws the HUD: each layer in order, unless a listener of NeoForge's layer event cancels it. */
    public void render(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker deltaTracker) {
        leftHeight = 39;
        for (var layer : layers) {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre(layer.getKey())).isCanceled()) continue;
            layer.getValue().render(graphics, deltaTracker);
        }
    }
}
