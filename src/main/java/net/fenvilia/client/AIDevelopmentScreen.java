/*
 * A client screen for the development menu where a player sets up a new AI identity: name, roles,
 * appearance, personality, a skin player name and a colour. Submit sends all of it to the server
 * as a Create packet. init rebuilds every widget. Before it does, the typed name and skin are
 * saved, so a resize or a return from the personality subscreen keeps them; roles, appearance,
 * personality and colour already live in fields. One colour int is shared by the hex box and three
 * RGB sliders through setColor. Each frame, extractRenderState recomputes which buttons are
 * enabled from the inputs and the menu's slots.
 */
package net.fenvilia.client;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.ai.AIIdentity;
import net.fenvilia.ai.AINetwork;
import net.fenvilia.ai.DevelopmentCosts;
import net.fenvilia.ai.DevelopmentMenu;
import net.threetag.palladium.client.renderer.entity.skin.PlayerSkinFetcher;
import net.threetag.palladium.client.renderer.entity.skin.PlayerSkinInfo;

public final class AIDevelopmentScreen extends TextEntryContainerScreen<DevelopmentMenu> {

    private EditBox name, skin, hex;
    private Button create, bind, access;
    /**
     * Starts with UTILITY selected; the role checkboxes add and remove kinds here, and its size
     * drives the material costs and the "Generalist" label.
     */
    private final Set<AIIdentity.Kind> roles = EnumSet.of(AIIdentity.Kind.UTILITY);
    private AIIdentity.Appearance appearance = AIIdentity.Appearance.ABSTRACT;
    private AIIdentity.Personality personality = AIIdentity.Personality.FACTUAL;
    private int color = 0x45BDD4;
    /**
     * Stays true while setColor writes the hex box, so the box's responder ignores that echo and
     * does not parse the value back.
     */
    private boolean updating;
    /**
     * Carry the typed name and skin text across init calls, because init discards the old edit
     * boxes.
     */
    private String savedName = "", savedSkin = "";
    /**
     * The three RGB sliders, kept so setColor can move them after the colour changes from the hex
     * box or from another slider.
     */
    private final List<Channel> channels = new ArrayList<>();

    public AIDevelopmentScreen(DevelopmentMenu menu, net.minecraft.world.entity.player.Inventory inv, Component title) {
        super(menu, inv, title, 330, 248);
    }

    private static net.minecraft.network.chat.MutableComponent text(String s) {
        return Component.literal(s);
    }

    /**
     * Personalities use their own label. Other enums are title-cased from their constant name, so
     * TECHNICIAN becomes "Technician".
     */
    private static String label(Enum<?> e) {
        if (e instanceof AIIdentity.Personality p) return p.label();
        String s = e.name().toLowerCase(java.util.Locale.ROOT);
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private Button button(int x, int y, int width, String text, Button.OnPress press) {
        return addRenderableWidget(Button.builder(text(text), press).bounds(leftPos + x, topPos + y, width, 20).build());
    }

    private EditBox field(int x, int y, int width, int max, String hint, String value) {
        EditBox box = addRenderableWidget(new EditBox(this.font, leftPos + x, topPos + y, width, 18, text(hint)));
        box.setMaxLength(max);
        box.setHint(text(hint));
        box.setValue(value);
        return box;
    }

    @Override
    protected void init() {
        // Name is null only on the first init. On any later init (a resize, or a return from
        // PersonalityScreen), the old boxes' text is copied before super.init replaces the
        // widgets.
        if (name != null) { savedName = name.getValue(); savedSkin = skin.getValue(); }
        super.init();
        // The old sliders are discarded along with the other widgets, so the list is refilled
        // below.
        channels.clear();
        access = button(257, 62, 65, "Access", b -> AIAccessScreen.open(this));
        name = field(8, 30, 232, 32, "AI name", savedName);
        List<AIIdentity.Kind> roleKinds = List.of(
                AIIdentity.Kind.UTILITY, AIIdentity.Kind.TECHNICIAN,
                AIIdentity.Kind.TACTICAL, AIIdentity.Kind.EXPLORER);
        for (AIIdentity.Kind k : roleKinds) {
            // Checkbox position follows the kind's ordinal as a two-column grid: n % 2 picks the
            // column and n / 2 picks the row, so ordinal 3 lands at x 128, y 71.
            int n = k.ordinal();
            addRenderableWidget(Checkbox.builder(text(label(k)), this.font)
                    .pos(leftPos + 8 + (n % 2) * 120, topPos + 51 + (n / 2) * 20)
                    .selected(roles.contains(k))
                    .onValueChange((box, checked) -> { if (checked) roles.add(k); else roles.remove(k); })
                    .build());
        }
        button(128, 92, 112, appearance == AIIdentity.Appearance.ABSTRACT ? "Abstract network" : label(appearance), b -> {
            // Cycles to the next Appearance and wraps from the last constant back to the first.
            appearance = AIIdentity.Appearance.values()[(appearance.ordinal() + 1) % AIIdentity.Appearance.values().length];
            b.setMessage(text(appearance == AIIdentity.Appearance.ABSTRACT ? "Abstract network" : label(appearance)));
        });
        // The personality is chosen on a subscreen. When that subscreen returns here, init runs
        // again and relabels this button with the new choice.
        button(8, 92, 112, label(personality), b -> minecraft.setScreen(new PersonalityScreen(this)));
        skin = field(128, 114, 112, 16, "Skin player name", savedSkin);
        // Seeded from the current colour, so 0x45BDD4 shows as "#45BDD4".
        hex = field(8, 114, 75, 7, "#RRGGBB", String.format("#%06X", color));
        hex.setResponder(v -> {
            // Accepts the value with or without a leading '#'. Only exactly six hex digits change
            // the colour, so partial typing leaves it as it was.
            String h = v.startsWith("#") ? v.substring(1) : v;
            if (!updating && h.matches("[0-9a-fA-F]{6}")) setColor(Integer.parseInt(h, 16));
        });
        for (int c = 0; c < 3; c++) channels.add(addRenderableWidget(new Channel(leftPos + 88 + c * 52, topPos + 134, c)));
        create = button(8, 134, 76, "Create Core", b -> submit());
        bind = button(257, 134, 65, "Bind Chip", b -> {
            // Sends inventory button id 1 to the server side of this menu; the bind itself happens
            // there.
            if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
        });
    }

    private static final class PersonalityScreen extends TextEntryContainerScreen<DevelopmentMenu> {
        private final AIDevelopmentScreen parent;
        private final List<AIIdentity.Personality> options = List.of(
                AIIdentity.Personality.FACTUAL, AIIdentity.Personality.DIRECT,
                AIIdentity.Personality.FRIENDLY, AIIdentity.Personality.SARCASTIC);

        PersonalityScreen(AIDevelopmentScreen parent) {
            // Reuses the parent's menu, so the development container stays open while choosing.
            super(parent.menu, parent.minecraft.player.getInventory(), text("AI personality"), 330, 248);
            this.parent = parent;
        }

        @Override
        protected void init() {
            super.init();
            addRenderableWidget(Button.builder(text("Back"), b -> onClose()).bounds(leftPos + 257, topPos + 4, 65, 20).build());
            for (int n = 0; n < options.size(); n++) {
                AIIdentity.Personality option = options.get(n);
                var title = text(option.label());
                // The currently selected personality is tinted green.
                if (option == parent.personality) title.withColor(0x78D69C);
                addRenderableWidget(Button.builder(title, b -> {
                    // Writes the choice straight into the parent's field before returning to the
                    // parent.
                    parent.personality = option;
                    onClose();
                }).bounds(leftPos + 8, topPos + 33 + n * 31, 105, 20).build());
            }
        }

        @Override
        public void onClose() { minecraft.setScreen(parent); }

        @Override
        public void extractBackground(GuiGraphicsExtractor g, int x, int y, float partial) {
            super.extractBackground(g, x, y, partial);
            g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF151C20);
            g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 27, 0xFF253941);
            for (Slot slot : menu.slots) {
                int sx = leftPos + slot.x, sy = topPos + slot.y;
                g.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF536268);
                g.fill(sx, sy, sx + 16, sy + 16, 0xFF0E1417);
            }
        }

        @Override
        protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
            g.text(this.font, title, 8, 9, 0xFFE1F0F1);
            for (int n = 0; n < options.size(); n++) {
                // Each description is wrapped to 121 px beside its button, with one 31 px band per
                // option.
                var lines = this.font.split(text(options.get(n).description()), 121);
                for (int row = 0; row < lines.size(); row++)
                    g.text(this.font, lines.get(row), 121, 38 + n * 31 + row * this.font.lineHeight, 0xFFB9C8CE);
            }
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float partial) {
            super.extractRenderState(g, x, y, partial);
            extractTooltip(g, x, y);
        }
    }

    /**
     * Every colour change passes through here. The updating flag brackets hex.setValue so the
     * responder skips the echo, and then every slider re-reads its byte.
     */
    private void setColor(int next) {
        color = next;
        updating = true;
        hex.setValue(String.format("#%06X", color));
        for (Channel channel : channels) channel.refresh();
        updating = false;
    }

    private final class Channel extends AbstractSliderButton {
        private final int channel;

        Channel(int x, int y, int channel) {
            // The channel picks a byte of the colour: 0 shifts by 16 (red), 1 by 8 (green), 2 by 0
            // (blue). For 0x45BDD4, green is 0xBD = 189, which starts the slider at 189 / 255.
            super(x, y, 48, 20, text(""), ((color >> (16 - channel * 8)) & 0xFF) / 255.0);
            this.channel = channel;
            updateMessage();
        }

        void refresh() {
            value = ((color >> (16 - channel * 8)) & 0xFF) / 255.0;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The label is the channel letter plus its 0–255 value, for example "G189".
            setMessage(text("RGB".substring(channel, channel + 1) + Math.round(value * 255)));
        }

        @Override
        protected void applyValue() {
            int shift = 16 - channel * 8;
            // Replaces only this channel's byte. Green at 0.5 rounds 127.5 to 128 (0x80), turning
            // 0x45BDD4 into 0x4580D4.
            setColor((color & ~(0xFF << shift)) | ((int) Math.round(value * 255) << shift));
        }
    }

    /**
     * True at once for the abstract appearance or an empty skin name. Otherwise it starts or
     * continues the fetch and is true only once the info exists and has stopped loading, which
     * holds Create disabled until then.
     */
    private boolean skinReady() {
        if (appearance == AIIdentity.Appearance.ABSTRACT || skin.getValue().isEmpty()) return true;
        PlayerSkinFetcher.getOrLoadPlayerSkin(skin.getValue());
        PlayerSkinInfo info = PlayerSkinFetcher.getLoadedPlayerSkinInfo(skin.getValue());
        return info != null && !info.isLoading();
    }

    public void submit() {
        // The default texture and wide model are used unless the named player's skin has finished
        // loading successfully.
        String texture = "minecraft:textures/entity/player/wide/steve.png";
        boolean slim = false;
        // A player name is sent only for non-abstract appearances.
        String player = appearance == AIIdentity.Appearance.ABSTRACT ? "" : skin.getValue();
        if (!player.isEmpty()) {
            PlayerSkinInfo info = PlayerSkinFetcher.getLoadedPlayerSkinInfo(player);
            if (info != null && !info.hasFailed() && !info.isLoading() && info.getSkin() != null) {
                texture = info.getSkin().body().texturePath().toString();
                slim = PlayerSkinFetcher.getOrLoadModelType(player) == net.minecraft.world.entity.player.PlayerModelType.SLIM;
            }
        }
        // The name is stripped and the roles are copied into an immutable set. The skin snapshot
        // is taken only for non-abstract appearances and an empty string is sent otherwise.
        ClientPacketDistributor.sendToServer(new AINetwork.Create(menu.containerId, name.getValue().strip(),
                Set.copyOf(roles), color, appearance, player, texture, slim, personality,
                appearance == AIIdentity.Appearance.ABSTRACT ? "" : AISkins.snapshot(Identifier.parse(texture))));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float partial) {
        super.extractBackground(g, x, y, partial);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF151C20);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 18, 0xFF253941);
        for (Slot slot : menu.slots) {
            int sx = leftPos + slot.x, sy = topPos + slot.y;
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF536268);
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF0E1417);
        }
        // A vertical divider, then a one-pixel strip in the chosen colour, with 0xFF000000 OR'd in
        // to make it opaque.
        g.fill(leftPos + 250, topPos + 24, leftPos + 251, topPos + 155, 0xFF38525C);
        g.fill(leftPos + 8, topPos + 132, leftPos + 240, topPos + 133, 0xFF000000 | color);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        g.text(this.font, title, 8, 6, 0xFFE1F0F1);
        // Shown only when all four roles are selected.
        if (roles.size() == 4) g.text(this.font, text("Generalist"), 260, 6, 0xFFAEBDC3);
        g.text(this.font, text("Name"), 8, 21, 0xFFAEBDC3);
        g.text(this.font, text("Original Core"), 258, 25, 0xFFAEBDC3);
        g.text(this.font, text("Output"), 276, 86, 0xFFAEBDC3);
        g.text(this.font, text("Core:"), 8, 154, 0xFFAEBDC3);
        String[] ingredients = {"ai_chip", "advanced_neural_processor", "advanced_electronics", "memory_module"};
        for (int i = 0; i < ingredients.length; i++) {
            int itemX = 42 + i * 48;
            ItemStack stack = new ItemStack(DevelopmentCosts.item(ingredients[i]));
            g.pose().pushMatrix();
            g.pose().translate(itemX, 151);
            g.pose().scale(0.75F, 0.75F);
            g.fakeItem(stack, 0, 0, i);
            g.pose().popMatrix();
            // The first ingredient always costs 1. Each other ingredient's count comes from
            // menu.cost, using the number of selected roles and the ingredient's index minus one.
            g.text(this.font, text(Integer.toString(i == 0 ? 1 : menu.cost(roles.size(), i - 1))),
                    itemX + 14, 154, 0xFFAEBDC3);
            // Hit test in screen coordinates over a 12 px square, because the 16 px item is drawn
            // at 0.75 scale.
            if (x >= leftPos + itemX && x < leftPos + itemX + 12 && y >= topPos + 151 && y < topPos + 163) {
                g.setTooltipForNextFrame(stack.getHoverName(), x, y);
            }
        }
        // Maps menu status codes to text, and any code not listed falls back to "Core is
        // retained".
        String status = switch (menu.status()) {
            case 1 -> "Missing materials";
            case 2 -> "Take the output first";
            case 3 -> "Invalid configuration";
            case 4 -> "Insert an original Core";
            case 5 -> "Complete";
            default -> "Core is retained";
        };
        var lines = this.font.split(text(status), 68);
        // At most two lines wrapped to 68 px are drawn, green only for status 5 and amber
        // otherwise.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.text(this.font, lines.get(i), 257, 157 + 9 * i, menu.status() == 5 ? 0xFF78D69C : 0xFFD9C28A);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float partial) {
        // The name must not be blank and must contain at least one letter or digit, and the hex
        // box must hold exactly six hex digits.
        boolean valid = !name.getValue().isBlank()
                && name.getValue().codePoints().anyMatch(Character::isLetterOrDigit)
                && hex.getValue().replace("#", "").matches("[0-9a-fA-F]{6}");
        skin.active = appearance != AIIdentity.Appearance.ABSTRACT;
        // Create also needs at least one role, a valid skin name for non-abstract appearances, a
        // skin that has finished loading, and an empty output slot.
        create.active = valid && !roles.isEmpty()
                && (appearance == AIIdentity.Appearance.ABSTRACT || skin.getValue().matches("[A-Za-z0-9_]{1,16}"))
                && skinReady() && menu.output.isEmpty();
        // Bind needs an ai_core that carries an identity in the source slot, with the output slot
        // empty.
        bind.active = menu.source.getItem(0).is(DevelopmentCosts.item("ai_core"))
                && menu.source.getItem(0).has(AIComponents.IDENTITY.get())
                && menu.output.isEmpty();
        // Access is enabled only when the source item is owned by the local player.
        access.active = minecraft.player != null && AIComponents.ownedBy(menu.source.getItem(0), minecraft.player.getUUID());
        super.extractRenderState(g, x, y, partial);
        extractTooltip(g, x, y);
    }

    /**
     * Adds identity lines to any item tooltip; items without an IDENTITY component are left
     * untouched.
     */
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        AIIdentity identity = stack.get(AIComponents.IDENTITY.get());
        if (identity == null) return;
        event.getToolTip().add(text(identity.name() + " · " + identity.roleLabel()).withColor(identity.color()));
        event.getToolTip().add(text("Personality: " + identity.personality().label()).withStyle(ChatFormatting.GRAY));
        var owner = stack.get(AIComponents.OWNER.get());
        if (owner != null) {
            var player = Minecraft.getInstance().player;
            // Without a local player, an owned item reads as bound to another player.
            event.getToolTip().add(text(player != null && owner.equals(player.getUUID())
                    ? "Bound to you" : "Bound to another player").withStyle(ChatFormatting.GRAY));
        } else {
            event.getToolTip().add(text("Original identity").withStyle(ChatFormatting.GRAY));
        }
    }
}
