// Stand-in for Minecraft's Screen: only the members Fenvilia uses.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by Minecraft.setScreen: sizes the screen and rebuilds its widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.widgets.clear();
        init();
    }

    protected void init() {
    }

    /** One client tick while the screen is open. */
    public void tick() {
    }

    public void onClose() {
        if (minecraft != null) minecraft.setScreen(null);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
        widgets.remove(widget);
    }

    protected void clearWidgets() {
        widgets.clear();
    }

    /** The widgets that {@code init} added, in order; the host's {@code > widgets} and {@code > press} read them. */
    public List<AbstractWidget> children() {
        return java.util.Collections.unmodifiableList(widgets);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.visible) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Draws the background (nothing in the stand-in), then NeoForge's background event. */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Render.Background(this, graphics, mouseX, mouseY, partialTick));
    }

    public boolean keyPressed(KeyEvent event) {
        // Escape always closes the screen in this stub; the game's screen first checks
        // shouldCloseOnEsc and also moves focus with Tab and the arrow keys.
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.visible && widget.isFocused() && widget.keyPressed(event)) return true;
        }
        return false;
    }

    public void mouseMoved(double mouseX, double mouseY) {
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean handled = false;
        for (AbstractWidget widget : List.copyOf(widgets)) {
            boolean hit = !handled && widget.visible && widget.isMouseOver(event.x(), event.y());
            widget.setFocused(hit);
            if (hit && widget.mouseClicked(event, doubleClick)) handled = true;
        }
        return handled;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.visible && widget.isFocused() && widget.mouseReleased(event)) return true;
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.visible && widget.isFocused() && widget.mouseDragged(event, dragX, dragY)) return true;
        }
        return false;
    }

    /**
     * This stub always returns false, so no widget is scrolled; the game's screen passes the
     * scroll to the child under the mouse.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }
}
