// Stand-in for Minecraft's KeyMapping: only the members Fenvilia uses.
package net.minecraft.client;

/** A named key binding and whether its key is held. */
public class KeyMapping {
    private final String name;
    private boolean down;

    public KeyMapping(String name) {
        this.name = name;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
