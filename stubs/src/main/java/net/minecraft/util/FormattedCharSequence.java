// Stand-in for Minecraft's FormattedCharSequence: only the members Fenvilia uses.
package net.minecraft.util;

/** One line of laid-out text; this stand-in keeps it as plain text. */
public class FormattedCharSequence {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("");
    private final String text;

    public FormattedCharSequence(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
