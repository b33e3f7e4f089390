// Stand-in for Minecraft's TextColor: only the members Fenvilia uses.
package net.minecraft.network.chat;

/** An RGB text colour. */
public record TextColor(int value) {
    /** Reads "#rrggbb" or a named formatting colour. */
    public static com.mojang.serialization.DataResult<TextColor> parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                // Values above 0xFFFFFF are masked here, whereas the game rejects them as out of
                // range.
                return com.mojang.serialization.DataResult.success(new TextColor(Integer.parseInt(text.substring(1), 16) & 0xFFFFFF));
            } catch (NumberFormatException e) {
                return com.mojang.serialization.DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        for (net.minecraft.ChatFormatting formatting : net.minecraft.ChatFormatting.values()) {
            if (formatting.name().equalsIgnoreCase(text) && formatting.getColor() != null) {
                return com.mojang.serialization.DataResult.success(new TextColor(formatting.getColor()));
            }
        }
        return com.mojang.serialization.DataResult.error(() -> "Invalid color name: " + text);
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    public int getValue() {
        return value;
    }
}
