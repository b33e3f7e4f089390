/*
 * Shows a reload countdown and progress bar under the crosshair while the held weapon is
 * reloading. view() takes the start tick and duration from the stack's RELOAD component, and shows
 * nothing unless a "#reload" ability next to the weapon's aiming ability exists and is enabled.
 * render() turns that state into text and filled rectangles.
 */
package net.fenvilia.client;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.weapon.WeaponComponents;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

/** Reload countdown and progress bar positioned below the crosshair. */
public final class GunReloadHud implements GuiLayer {
    public record View(float progress, float seconds) {}

    /**
     * Returns null in each case where nothing should be drawn: no player or level, no weapon or
     * reload state, an aiming reference without '#', a missing or disabled reload ability, or a
     * time outside the reload window.
     */
    public static View view(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return null;
        }
        ItemStack stack = mc.player.getMainHandItem();
        RegistryEntries.Weapon weapon = WeaponService.weapon(stack).orElse(null);
        WeaponComponents.Reload state = stack.get(WeaponComponents.RELOAD.get());
        if (weapon == null || state == null) {
            return null;
        }
        String reference = weapon.aimingAbility();
        int hash = reference.indexOf('#');
        if (hash < 0) {
            return null;
        }
        // Keeps everything before '#' and swaps the rest, so "x#aim" becomes "x#reload".
        AbilityInstance<?> reload = AbilityReference.parse(reference.substring(0, hash) + "#reload")
                .getInstance(mc.player);
        if (reload == null || !reload.isEnabled()) {
            return null;
        }
        // Elapsed ticks including the frame fraction: game time 1000, partial 0.5 and start 990
        // give 10.5.
        double elapsed = mc.level.getGameTime() + partial - state.started();
        // A zero duration always returns here, so the division below never divides by zero.
        if (elapsed < 0 || elapsed >= state.duration()) {
            return null;
        }
        // With duration 40 and elapsed 10.5, progress is 0.2625 and seconds is (40 − 10.5)/20 =
        // 1.475, shown as "1.5".
        return new View((float) Math.clamp(elapsed / state.duration(), 0, 1),
                (float) ((state.duration() - elapsed) / 20));
    }

    @Override
    public void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) {
            return;
        }
        View state = view(delta.getGameTimeDeltaPartialTick(false));
        if (state == null) {
            return;
        }
        // The bar sits 31 scaled pixels below the screen center and the text 13 above the bar.
        int x = mc.getWindow().getGuiScaledWidth() / 2;
        int y = mc.getWindow().getGuiScaledHeight() / 2 + 31;
        MutableComponent text = Component.translatable("hud.fenvilia.reloading",
                String.format(Locale.ROOT, "%.1f", state.seconds()));
        g.text(mc.font, text, x - mc.font.width(text) / 2, y - 13, 0xffe0e5e8);
        // A dark frame one pixel wider on each side than the 72×3 track.
        g.fill(x - 37, y - 1, x + 37, y + 4, 0xb020262d);
        g.fill(x - 36, y, x + 36, y + 3, 0xff46525c);
        // Fill width is round(72 × progress); for example, 0.2625 gives 19 pixels.
        g.fill(x - 36, y, x - 36 + Math.round(72 * state.progress()), y + 3, 0xffd8e3e9);
    }
}
