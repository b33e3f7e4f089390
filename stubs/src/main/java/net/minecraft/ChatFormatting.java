// Stand-in for Minecraft's ChatFormatting: only the members Fenvilia uses.
package net.minecraft;

/** Chat colours and the bold format; a colour carries its RGB value. */
public enum ChatFormatting {
    AQUA(0x55FFFF), BLUE(0x5555FF), GOLD(0xFFAA00), GRAY(0xAAAAAA), GREEN(0x55FF55), LIGHT_PURPLE(0xFF55FF),
    RED(0xFF5555), WHITE(0xFFFFFF), BOLD(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }

    public boolean isColor() {
        return color != null;
    }
}
