/*
 * Stores each player's HUD panel placement as a persisted, synced entity attachment and edits it
 * from AI conversation commands. Positions are integers from 0 to 1000 on each axis. panel() reads
 * a stored entry and falls back first to DEFAULTS, then to a visible centred panel. change()
 * normalizes the "target" argument and maps aliases to one of eight canonical keys through key().
 * It then works out the new visibility and position and stores a fresh Layout built from a copy of
 * the player's map. intents() binds three intent names to change(), each with a fixed mode.
 */
package net.fenvilia.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Server/client synchronized player configuration for FenviLia's AI-owned HUD panels.
 */
public final class AIHudLayout {

    /** Consistently scaled normalized panel placement. */
    public record Panel(boolean visible, int x, int y) {
        /**
         * Decoding rejects coordinates outside 0-1000, so stored or synced data stays in the same
         * range that change() produces.
         */
        public static final Codec<Panel> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.fieldOf("visible").forGetter(Panel::visible),
                Codec.intRange(0, 1000).fieldOf("x").forGetter(Panel::x),
                Codec.intRange(0, 1000).fieldOf("y").forGetter(Panel::y))
                .apply(i, Panel::new));
    }

    public record Layout(Map<String, Panel> panels) {
        /**
         * Keys are free strings here; only change() restricts itself to the canonical keys.
         * Decoding goes through the constructor below, so the 12-entry limit also applies to saved
         * data.
         */
        public static final Codec<Layout> CODEC = Codec.unboundedMap(Codec.STRING, Panel.CODEC)
                .xmap(Layout::new, Layout::panels);
        /**
         * Map.copyOf detaches the record from the caller's mutable HashMap and makes it
         * unmodifiable, so a stored Layout cannot change behind the attachment.
         */
        public Layout {
            panels = Map.copyOf(panels);
            if (panels.size() > 12) throw new IllegalArgumentException("Too many HUD panels");
        }
    }

    /**
     * Used only for keys the player has never changed, since the attachment starts empty. Note
     * that "power" sits on the right edge at x=1000.
     */
    private static final Map<String, Panel> DEFAULTS = Map.of(
            "power", new Panel(true, 1000, 790),
            "energy", new Panel(true, 85, 210),
            "integrity", new Panel(true, 915, 210),
            "sensors", new Panel(true, 80, 930),       /* bottom-left corner       */
            "assistant", new Panel(true, 80, 700),
            "compass", new Panel(true, 500, 45),
            "coordinates", new Panel(true, 500, 110),
            "reticle", new Panel(true, 500, 500));

    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Every player starts with an empty layout, so all panels show their DEFAULTS. The layout is
     * saved under "layout", kept across death, and synced only to the player who holds it.
     */
    public static final Supplier<AttachmentType<Layout>> VIEW = DATA.register("ai/hud_layout",
            () -> AttachmentType.builder(() -> new Layout(Map.of()))
                    .serialize(Layout.CODEC.fieldOf("layout")).copyOnDeath()
                    .sync((holder, viewer) -> holder == viewer, ByteBufCodecs.fromCodec(Layout.CODEC))
                    .build());

    public static void register(IEventBus bus) { DATA.register(bus); }

    /**
     * Lookup order: the player's stored entry, then DEFAULTS, then (true, 500, 500). For example,
     * an unknown key "radar" with nothing stored yields a visible panel at the centre.
     */
    public static Panel panel(LivingEntity player, String key) {
        return player.getData(VIEW).panels().getOrDefault(key,
                DEFAULTS.getOrDefault(key, new Panel(true, 500, 500)));
    }

    /**
     * Maps user phrasing, after normalization, to a canonical key. The empty string marks an
     * unrecognized name, which change() rejects with a hint.
     */
    private static String key(String name) {
        return switch (AIConversations.normalize(name)) {
            case "power", "power meter", "energy bar", "power hologram" -> "power";
            case "energy", "energy information", "energy details" -> "energy";
            case "integrity", "armor integrity", "armour integrity", "armor", "armour" -> "integrity";
            case "sensors", "targets", "target markers", "threats", "work panel", "waypoint" -> "sensors";
            case "assistant", "portrait", "ai portrait", "ai panel" -> "assistant";
            case "compass", "heading", "navigation" -> "compass";
            case "coordinates", "coords", "position" -> "coordinates";
            case "reticle", "crosshair", "aiming circle" -> "reticle";
            default -> "";
        };
    }

    /** Parses commands such as "move armor integrity to centre" or "hide power". */
    public static String change(AIIntents.Context c, String mode) {
        // Refused before any parsing when the endpoint does not report an implant.
        if (!c.endpoint().implant()) return "HUD controls require a personal AI Chip.";
        String raw = AIConversations.normalize(c.arguments().getOrDefault("target", ""));
        String name = raw; String where = "";
        if (mode.equals("move")) {
            // lastIndexOf splits at the final " to ", and the +4 skips that separator. For
            // example, "armor integrity to bottom left" gives name "armor integrity" and where
            // "bottom left".
            int at = raw.lastIndexOf(" to ");
            if (at < 0) return "Try: move armor integrity to bottom left.";
            name = raw.substring(0, at); where = raw.substring(at + 4);
        }
        String key = key(name);
        if (key.isEmpty()) return "Choose power, energy, armor integrity, compass, coordinates, sensors, reticle or assistant.";
        // The reticle can be hidden or shown but never moved.
        if (key.equals("reticle") && mode.equals("move"))
            return "The aiming reticle stays centered for accurate aiming.";
        // Hide and show keep the current coordinates. Because old comes from panel(), a panel not
        // yet stored keeps its default position once it is written.
        Panel old = panel(c.player(), key); int x = old.x(), y = old.y();
        if (mode.equals("move")) {
            switch (where) {
                case "top left" -> { x = 85; y = 130; }
                case "top", "top center" -> { x = 500; y = 130; }
                case "top right" -> { x = 915; y = 130; }
                case "left", "middle left" -> { x = 85; y = 440; }
                case "center", "centre" -> { x = 500; y = 440; }
                case "right", "middle right" -> { x = 915; y = 440; }
                case "bottom left" -> { x = 85; y = 760; }
                case "bottom", "bottom center" -> { x = 500; y = 760; }
                case "bottom right" -> { x = 915; y = 760; }
                default -> {
                    // Two percentages, scaled to the 0-1000 layout range
                    String[] xy = where.split(" ");
                    try {
                        if (xy.length != 2) throw new NumberFormatException();
                        x = Integer.parseInt(xy[0]) * 10; y = Integer.parseInt(xy[1]) * 10;
                        if (x < 0 || x > 1000 || y < 0 || y > 1000) throw new NumberFormatException();
                    } catch (NumberFormatException e) {
                        return "Use top left, top right, bottom left, bottom right, center, or two percentages (0–100).";
                    }
                }
            }
        }
        // Starts from the stored map only, so defaults are not copied in; just the changed key
        // becomes explicit.
        var updated = new HashMap<>(c.player().getData(VIEW).panels());
        // show gives visible, hide gives hidden, and move keeps the panel's previous visibility.
        updated.put(key, new Panel(mode.equals("show") || (mode.equals("move") && old.visible()), x, y));
        c.player().setData(VIEW, new Layout(updated));
        // The reply echoes the user's normalized wording rather than the canonical key.
        return mode.equals("move") ? "Moved " + name + " to " + where + "."
                : (mode.equals("hide") ? "Hidden " : "Showing ") + name + ".";
    }

    /**
     * The three intents differ only in the mode passed to change(); the second handler argument is
     * ignored.
     */
    public static void intents() {
        AIIntents.register("hud_panel_hide", (c, w) -> AIIntents.Answer.text(change(c, "hide")));
        AIIntents.register("hud_panel_show", (c, w) -> AIIntents.Answer.text(change(c, "show")));
        AIIntents.register("hud_panel_move", (c, w) -> AIIntents.Answer.text(change(c, "move")));
    }

    private AIHudLayout() { }
}
