// Stand-in for Minecraft's FormattedCharSequence: only the members Fenvilia uses.
package net.minecraft.util;

public class FormattedCharSequence {
}
