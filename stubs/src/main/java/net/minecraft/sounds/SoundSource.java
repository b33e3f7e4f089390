// Stand-in for Minecraft's SoundSource: only the members Fenvilia uses.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS("block"),
    HOSTILE("hostile"),
    NEUTRAL("neutral"),
    PLAYERS("player");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }

    /** The category's name, as the game's sound options name it ("block", "player", ...). */
    public String getName() {
        return name;
    }
}
