// Stand-in for Palladium's ModeSwitchAbilityBarSpecial: only the members Fenvilia uses.
package net.threetag.palladium.client.gui.screen.abilitybar;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.threetag.palladium.client.renderer.icon.IconRenderer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.ModeSwitchAbility;

/** Shows a mode switch ability's active mode icon in its slot. */
public class ModeSwitchAbilityBarSpecial implements AbilityBarSpecialRenderer {
    @Override
    public void render(Minecraft minecraft, GuiGraphicsExtractor graphics, AbilityInstance<?> instance, int x, int y, int width,
                       int height, int alignment) {
        if (instance.getAbility() instanceof ModeSwitchAbility selector) {
            ModeSwitchAbility.Mode mode = selector.getActiveMode(instance);
            if (mode != null) mode.icon().ifPresent(icon -> IconRenderer.drawIcon(icon, minecraft, graphics,
                    DataContext.forAbility(minecraft.player, instance), x, y, width, height, 1.0F));
        }
    }
}
