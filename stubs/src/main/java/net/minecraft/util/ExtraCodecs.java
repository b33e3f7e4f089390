// Stand-in for Minecraft's ExtraCodecs: only the members Fenvilia uses.
package net.minecraft.util;

public class ExtraCodecs {
}
