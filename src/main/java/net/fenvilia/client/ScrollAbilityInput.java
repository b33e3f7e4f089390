/*
 * Turns one mouse wheel step into key presses for every unlocked ability whose key-bind handler
 * uses a scroll bind in that direction. Conditional handlers may refuse first, and the event is
 * cancelled once any ability takes the input.
 */
package net.fenvilia.client;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.InputEvent;
import net.fenvilia.power.enabling.ConditionalKeyBindEnablingHandler;
import net.fenvilia.power.enabling.ScrollKeyBind;
import net.threetag.palladium.power.ability.AbilityUtil;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;

/** Triggers abilities bound to scroll keybinds from mouse wheel input. */
final class ScrollAbilityInput {

    private ScrollAbilityInput() {}

    static void scroll(InputEvent.MouseScrollingEvent event) {
        var mc = Minecraft.getInstance();
        // Ignored when there is no player, a screen is open or there is no vertical scroll.
        if (mc.player == null || mc.screen != null || event.getScrollDeltaY() == 0D) return;
        for (var ability : AbilityUtil.getInstances(mc.player)) {
            // Up binds match a positive delta and down binds a negative one; every matching
            // ability fires, not only the first.
            if (!ability.isUnlocked()
                    || !(ability.getAbility().getStateManager().getEnablingHandler() instanceof KeyBindEnablingHandler handler)
                    || !(handler.getKeyBindType() instanceof ScrollKeyBind key)
                    || key.up != event.getScrollDeltaY() > 0D) continue;
            if (handler instanceof ConditionalKeyBindEnablingHandler conditional
                    && !conditional.acceptsInput(mc.player, ability)) continue;
            handler.onKeyPressed(mc.player, ability);
            event.setCanceled(true);
        }
    }
}
