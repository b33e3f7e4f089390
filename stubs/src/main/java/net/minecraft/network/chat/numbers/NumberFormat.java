// Stand-in for Minecraft's NumberFormat (how a scoreboard shows its numbers): only the members Fenvilia uses.
package net.minecraft.network.chat.numbers;

/** How scores are shown; an objective without one shows plain numbers. */
public interface NumberFormat {
}
