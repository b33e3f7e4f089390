// Part of the stand-in host: the text a client screen draws, as the player reads it off the screen.
package launcher.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Draws the screen once, keeping each piece of text it draws, in drawing order. */
final class ScreenText extends GuiGraphicsExtractor {
    private final List<String> lines = new ArrayList<>();

    private ScreenText(Screen screen) {
        super(screen.width, screen.height);
    }

    /** The pieces of text the screen draws, blank ones left out. */
    static List<String> of(Screen screen) {
        ScreenText text = new ScreenText(screen);
        screen.extractRenderState(text, -1, -1, 0.0F);
        return text.lines;
    }

    private void add(String text) {
        if (!text.isBlank()) lines.add(text);
    }

    @Override
    public void text(Font font, String text, int x, int y, int color) {
        add(text);
    }

    @Override
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        add(text);
    }

    @Override
    public void text(Font font, Component text, int x, int y, int color) {
        add(text.getString());
    }

    @Override
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        add(text.getString());
    }

    @Override
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        add(text.toString());
    }

    @Override
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        add(text.toString());
    }

    @Override
    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color, boolean shadow) {
        add(text.getString());
    }
}
