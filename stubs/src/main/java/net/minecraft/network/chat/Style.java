// Stand-in for Minecraft's Style: only the members Fenvilia uses.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** A text style: colour and boldness. */
public record Style(TextColor color, boolean bold) {
    public static final Style DEFAULT = new Style(null, false);

    public TextColor getColor() {
        return color;
    }

    public Style withColor(int rgb) {
        return new Style(TextColor.fromRgb(rgb), bold);
    }

    public Style withColor(TextColor color) {
        return new Style(color, bold);
    }

    public Style withBold(boolean bold) {
        return new Style(color, bold);
    }

    /** Applies a colour or the bold format. */
    public Style applyFormat(ChatFormatting format) {
        // Unlike the game, reset or italic does nothing.
        return format.isColor() ? withColor(format.getColor()) : new Style(color, bold || format == ChatFormatting.BOLD);
    }
}
