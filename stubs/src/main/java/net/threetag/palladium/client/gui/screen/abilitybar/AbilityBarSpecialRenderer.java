// Stand-in for Palladium's AbilityBarSpecialRenderer: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.abilitybar;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilitySerializer;

/** Draws something special in an ability's slot of the ability bar, chosen by ability kind. */
@FunctionalInterface
public interface AbilityBarSpecialRenderer {
    Map<AbilitySerializer<?>, AbilityBarSpecialRenderer> RENDERERS = new HashMap<>();

    void render(Minecraft minecraft, GuiGraphicsExtractor graphics, AbilityInstance<?> instance, int x, int y, int width,
                int height, int alignment);

    static void register(AbilitySerializer<?> serializer, AbilityBarSpecialRenderer renderer) {
        RENDERERS.put(serializer, renderer);
    }

    /** The renderer for the ability's kind, or null. */
    static AbilityBarSpecialRenderer get(AbilitySerializer<?> serializer) {
        return RENDERERS.get(serializer);
    }
}
