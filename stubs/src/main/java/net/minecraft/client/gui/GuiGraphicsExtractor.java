// Stand-in for Minecraft's GuiGraphicsExtractor: only the members Fenvilia uses.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

/** Collects nothing for drawing: keeps the pose and scissor stacks, the next tooltip, the text drawn and a list of what was drawn. */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private Object nextTooltip;
    private final List<String> shown = new java.util.ArrayList<>();
    private final List<String> drawn = new java.util.ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    /** The text drawn so far, in order; the host prints what a screen shows. */
    public List<String> shownText() { return shown; }
    /** Everything drawn so far, in order: each text ({@code "<text>"}), texture ({@code texture <id>}) and filled box ({@code box <w>x<h> #<argb>}). */
    public List<String> drawn() { return drawn; }

    private void show(String text) {
        shown.add(text);
        drawn.add("\"" + text + "\"");
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }
    public ScreenRectangle peekScissorStack() { return scissors.peek(); }

    public void fill(int x0, int y0, int x1, int y1, int color) { drawn.add("box " + Math.abs(x1 - x0) + "x" + Math.abs(y1 - y0) + " #" + String.format("%08x", color)); }
    public void text(Font font, String text, int x, int y, int color) { show(text); }
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { show(text); }
    public void text(Font font, Component text, int x, int y, int color) { show(text.getString()); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { show(text.getString()); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { show(text.toString()); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { show(text.toString()); }
    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color, boolean shadow) { show(text.getString()); }
    /**
     * Draws nothing and records nothing in drawn(), whereas the game's graphics draws the item
     * stack at that position.
     */
    public void item(ItemStack stack, int x, int y) { }
    public void fakeItem(ItemStack stack, int x, int y, int seed) { }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { drawn.add("texture " + texture); }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight, int color) { drawn.add("texture " + texture); }
    /**
     * Drops the element, whereas the game adds it to the frame to be drawn.
     */
    public void submitGuiElementRenderState(GuiElementRenderState state) { }
    public void submitPictureInPictureRenderState(PictureInPictureRenderState state) { }

    /**
     * Only stores the text, and no tooltip is ever drawn or recorded in drawn(), whereas the game
     * draws it on top of the next frame.
     */
    public void setTooltipForNextFrame(Component text, int x, int y) { nextTooltip = text; }
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { nextTooltip = text; }
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) { nextTooltip = lines; }
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, Component narration, DefaultTooltipPositioner positioner, int x, int y, boolean focused, Identifier style) { nextTooltip = lines; }
}
