/*
 * Shows a panel in the top-right corner listing the active time fields, the selected technique
 * when its field is off, the progress of history playback and the chosen time radius. When the
 * radius changes, it also flashes the new radius as an overlay message. tick runs every client
 * tick: it resets its tracking when the player or level changes, compares selectedRadius with the
 * last reading, and starts a 60-tick linger that keeps the panel visible. lines builds the text
 * from player attachments and the power's abilities, and render measures that text and colors each
 * line by its [ON] or [OFF] prefix. Its state is all static and shared between tick and lines.
 */
package net.fenvilia.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SpaceTimeTeleportation;
import net.fenvilia.power.spacetime.TemporalFields;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.ModeSwitchAbility;

public final class TemporalHud implements GuiLayer {
    private static final String RADIUS = "fenvilia:space_time_manipulation/time_radius";
    /**
     * Together with owner, this identifies the current session. When either changes, the radius
     * tracking resets, so joining a world or switching player is not reported as a radius change.
     */
    private static Object level;
    private static UUID owner;
    /**
     * A value of -1 means no radius has been read since the last reset, so the next tick only
     * records a baseline.
     */
    private static int previousRadius = -1;
    /**
     * This counts the ticks left during which the panel stays visible after a radius change, even
     * when nothing else would show it.
     */
    private static int linger;

    private static boolean menu() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;
        var power = PowerUtil.getPowerHandler(player).getPowerInstance(SpaceTimeTeleportation.POWER);
        // This is true only when the power is present, so callers may use the power's abilities
        // without a null check while this returns true.
        return power != null && power.getAbilities().get("time_techniques").isEnabled();
    }

    private static int selectedRadius() {
        LocalPlayer p = Minecraft.getInstance().player;
        var power = PowerUtil.getPowerHandler(p).getPowerInstance(SpaceTimeTeleportation.POWER);
        String mode = power == null ? ""
                : ModeSwitchAbility.getActiveKey(power.getAbilities().get("time_technique_mode"));
        // The loop and reversal modes read the separate history radius attachment. If the power is
        // missing, the mode is "", which falls through to the general radius.
        boolean history = mode.equals("time_loop") || mode.equals("time_reversal");
        // The value is clamped to at least 5, and to at most 30 for time_loop, 20 for
        // time_reversal and 40 otherwise; for example, a stored 35 shows as 20 in reversal mode.
        // The player is not null-checked here, so callers check it first.
        return Math.clamp((int) PlayerAttachments.get(p,
                history ? "fenvilia:space_time_manipulation/history_selected_radius" : RADIUS), 5,
                history ? (mode.equals("time_loop") ? 30 : 20) : 40);
    }

    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            level = null;
            owner = null;
            previousRadius = -1;
            linger = 0;
            return;
        }
        if (level != minecraft.level || !minecraft.player.getUUID().equals(owner)) {
            level = minecraft.level;
            owner = minecraft.player.getUUID();
            previousRadius = -1;
            linger = 0;
        }
        var power = PowerUtil.getPowerHandler(minecraft.player).getPowerInstance(SpaceTimeTeleportation.POWER);
        if (power == null) {
            previousRadius = -1;
            linger = 0;
            return;
        }
        int radius = selectedRadius();
        // A real change, for example from 10 to 12, restarts the linger at 60 and shows the
        // message. Without a change, the linger counts down toward 0.
        if (previousRadius != -1 && radius != previousRadius) {
            linger = 60;
            minecraft.player.sendOverlayMessage(Component.translatable("message.fenvilia.time_radius",
                    radius).withStyle(ChatFormatting.GREEN));
        } else if (linger > 0) linger--;
        previousRadius = radius;
    }

    public static List<String> lines() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return List.of();
        int active = TemporalFields.activeMask(minecraft.player);
        boolean menuOpen = menu();
        int phase = (int) PlayerAttachments.get(minecraft.player,
                "fenvilia:space_time_manipulation/history_phase");
        // The panel is hidden entirely when no field is on, no history phase is running, the
        // technique menu is closed and the linger has expired.
        if (active == 0 && phase == 0 && !menuOpen && linger == 0) return List.of();
        var lines = new ArrayList<String>();
        lines.add(Component.translatable("hud.fenvilia.time_fields").getString());
        for (var mode : TemporalFields.Mode.values())
            if ((active & 1 << mode.ordinal()) != 0)
                lines.add("[ON] " + TemporalFields.title(mode, minecraft.player));
        if (menuOpen) {
            var power = PowerUtil.getPowerHandler(minecraft.player).getPowerInstance(SpaceTimeTeleportation.POWER);
            String current = ModeSwitchAbility.getActiveKey(power.getAbilities().get("time_technique_mode"));
            // menuOpen being true implies the power was found. Only the mode whose node matches
            // the active key, and only if its field is off, gets an [OFF] line.
            for (var mode : TemporalFields.Mode.values())
                if (mode.node.equals(current) && (active & 1 << mode.ordinal()) == 0)
                    lines.add("[OFF] " + TemporalFields.title(mode, minecraft.player));
        }
        if (phase != 0) {
            String prefix = "fenvilia:space_time_manipulation/";
            int duration = (int) PlayerAttachments.get(minecraft.player, prefix + "history_remaining");
            int frames = (int) PlayerAttachments.get(minecraft.player, prefix + "history_frames");
            int reach = (int) PlayerAttachments.get(minecraft.player, prefix + "history_radius");
            // Phase 1 converts the remaining ticks to whole seconds, rounding up: 21 ticks gives
            // (21+19)/20 = 2s, and 20 ticks gives 1s. Phase 2 shows recorded frames out of 800,
            // and any other nonzero phase shows reversal frames.
            lines.add(phase == 1 ? "[ON] Time Loop: " + ((duration + 19) / 20) + "s"
                    : phase == 2 ? "[ON] Recording: " + frames + "/800" : "[ON] Reversal: " + frames + " frames");
            lines.add("History radius: " + reach);
        }
        lines.add(Component.translatable("message.fenvilia.time_radius", selectedRadius()).getString());
        return List.copyOf(lines);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.player.isSpectator()
                || minecraft.options.hideGui || minecraft.screen != null) return;
        List<String> lines = lines();
        if (lines.isEmpty()) return;
        int width = 0;
        for (String line : lines) width = Math.max(width, minecraft.font.width(line));
        // The panel is right-aligned with a 16px gap but never starts left of x=4. While status
        // effects are active, it starts lower, at y=62 instead of 10.
        int x = Math.max(4, graphics.guiWidth() - width - 16);
        int y = minecraft.player.getActiveEffects().isEmpty() ? 10 : 62;
        // The backdrop runs from 5px above the first line to 2px past the last (11px per line).
        // The second fill is a 2px accent strip along its left edge.
        graphics.fill(x - 6, y - 5, x + width + 6, y + lines.size() * 11 + 2, 0xc018202c);
        graphics.fill(x - 6, y - 5, x - 4, y + lines.size() * 11 + 2, 0xff6cbfff);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int color = line.startsWith("[ON]") ? 0xff83efab
                    : line.startsWith("[OFF]") ? 0xffa3a9b1 : 0xffd4edff;
            graphics.text(minecraft.font, line, x, y + i * 11, color);
        }
    }
}
