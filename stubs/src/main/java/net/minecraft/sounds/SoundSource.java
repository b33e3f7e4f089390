// Stand-in for Minecraft's SoundSource: only the members Fenvilia uses.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS;

    /** The lower-case name ("blocks", "players", ...). */
    public String getName() {
        return this.name().toLowerCase(java.util.Locale.ROOT);
    }
}
