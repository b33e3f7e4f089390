// Stand-in for NeoForge's ScreenEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Render {
        public static class Background {
        }
    }
}
