// Part of the stand-in host: the single-player client's drawing, a frame each client tick.
package launcher.game;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;

/** The client draws its level once it is in one, a frame after each client tick, as the game does. */
final class ClientSession {
    /** The exceptions already reported, by their first lines, so a frame that keeps failing is reported once. */
    private static final Set<String> REPORTED = new HashSet<>();

    private ClientSession() {
    }

    /** The client's renderers of the game and of its level. */
    static void start(Minecraft minecraft) {
        minecraft.gameRenderer = new GameRenderer();
        minecraft.gameRenderer.setLevel(minecraft.level);
        minecraft.levelRenderer = new LevelRenderer();
        minecraft.levelRenderer.setLevel(minecraft.level);
    }

    /** Draws a frame; an exception in it is reported with its stack trace, and the game goes on. */
    static void frame() {
        Minecraft minecraft = Minecraft.getInstance();
        // Minecraft would stop with a crash report; this stub prints it and goes on.
        try {
            minecraft.gameRenderer.render(minecraft.getDeltaTracker(), true);
        } catch (RuntimeException | LinkageError e) {
            StackTraceElement[] trace = e.getStackTrace();
            if (!REPORTED.add(e + (trace.length == 0 ? "" : " at " + trace[0]))) return;
            System.err.println("---- Exception while drawing a frame ----");
            e.printStackTrace();
        }
    }
}
