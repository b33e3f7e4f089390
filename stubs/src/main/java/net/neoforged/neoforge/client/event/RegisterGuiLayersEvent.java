// Stand-in for NeoForge's RegisterGuiLayersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Collects the HUD layers in drawing order. */
public class RegisterGuiLayersEvent {
    private final List<Map.Entry<Identifier, GuiLayer>> layers = new ArrayList<>();

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        layers.add(Map.entry(id, layer));
    }

    /** Inserts the layer just below another; below everything when that one is not registered. */
    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        int at = 0;
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).getKey().equals(other)) at = i;
        layers.add(at, Map.entry(id, layer));
    }

    public List<Map.Entry<Identifier, GuiLayer>> layers() {
        return List.copyOf(layers);
    }
}
