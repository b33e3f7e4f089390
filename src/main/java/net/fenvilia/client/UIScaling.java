/*
 * A base class for container screens whose fixed-size canvas shrinks to fit small windows but is
 * never enlarged beyond scale 1. init computes the scale and centers leftPos and topPos in canvas
 * units. Background and contents are drawn under a pose scale, and every mouse input is divided by
 * the scale before it reaches the superclass, so widgets and slots work entirely in unscaled
 * canvas coordinates. Tooltips registered through canvasTooltip, along with the superclass
 * tooltip, are drawn after the scaled pass at real screen coordinates.
 */
package net.fenvilia.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class UIScaling<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    private float scale = 1F;
    /**
     * Order matters here: in registration order, the first visible widget that is hovered or
     * keyboard-focused gets the tooltip. The map is cleared at the start of each init, so entries
     * from an earlier layout do not linger.
     */
    private final LinkedHashMap<AbstractWidget, Tooltip> canvasTooltips = new LinkedHashMap<>();

    protected final void canvasTooltip(AbstractWidget widget, Tooltip tooltip) {
        this.canvasTooltips.put(widget, tooltip);
    }

    protected UIScaling(T menu, Inventory inventory, Component title,
                        int canvasWidth, int canvasHeight) {
        super(menu, inventory, title, canvasWidth, canvasHeight);
    }

    public static float fitScale(int screenWidth, int screenHeight, int canvasWidth, int canvasHeight) {
        // A 4px margin is left on each side, and Math.max keeps the sizes positive on tiny
        // windows. For example, a 300x200 screen with a 400x180 canvas gives ratios 292/400=0.73
        // and 192/180≈1.07, so the scale is 0.73.
        int availableWidth = Math.max(1, screenWidth - 8);
        int availableHeight = Math.max(1, screenHeight - 8);
        return Math.min(1F, Math.min((float) availableWidth / (float) canvasWidth,
                (float) availableHeight / (float) canvasHeight));
    }

    public final float contentScale() {
        return this.scale;
    }

    public final double logicalMouse(double scaled) {
        return scaled / this.scale;
    }

    public final double screenCoordinate(double logical) {
        return logical * this.scale;
    }

    @Override
    protected void init() {
        this.canvasTooltips.clear();
        super.init();
        this.scale = fitScale(this.width, this.height, this.imageWidth, this.imageHeight);
        // Dividing by the scale gives the screen size in canvas units, and the canvas is centered
        // there. With the example above, 300/0.73≈411, so leftPos is floor((411-400)/2)=5.
        this.leftPos = Math.max(0, (int) Math.floor((this.width / this.scale - this.imageWidth) / 2F));
        this.topPos = Math.max(0, (int) Math.floor((this.height / this.scale - this.imageHeight) / 2F));
    }

    @Override
    public final void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                        float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushMatrix();
        try {
            graphics.pose().scale(this.scale, this.scale);
            this.extractCanvasBackground(graphics);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    protected abstract void extractCanvasBackground(GuiGraphicsExtractor graphics);

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                         float partialTick) {
        // The superclass receives canvas coordinates so that slot and widget hover checks match
        // the scaled layout. The raw mouseX and mouseY are kept for positioning tooltips on
        // screen.
        int canvasX = (int) Math.floor(this.logicalMouse(mouseX));
        int canvasY = (int) Math.floor(this.logicalMouse(mouseY));
        graphics.pose().pushMatrix();
        try {
            graphics.pose().scale(this.scale, this.scale);
            super.extractRenderState(graphics, canvasX, canvasY, partialTick);
        } finally {
            graphics.pose().popMatrix();
        }
        // This runs after popMatrix, so the tooltip is drawn unscaled at the real cursor position.
        // The break limits it to one canvas tooltip per frame.
        for (Map.Entry<AbstractWidget, Tooltip> entry : this.canvasTooltips.entrySet()) {
            AbstractWidget widget = entry.getKey();
            if (!widget.visible) continue;
            // The bounds are half-open, so the right and bottom edge pixels do not count as
            // hovered.
            boolean hovered = canvasX >= widget.getX() && canvasX < widget.getRight()
                    && canvasY >= widget.getY() && canvasY < widget.getBottom();
            boolean focused = widget.isFocused() && this.minecraft.getLastInputType().isKeyboard();
            if (!hovered && !focused) continue;
            var tooltip = entry.getValue();
            graphics.setTooltipForNextFrame(this.font, tooltip.toCharSequence(this.minecraft),
                    tooltip.component(), DefaultTooltipPositioner.INSTANCE, mouseX, mouseY, true,
                    tooltip.style());
            break;
        }
        // The override below is empty, so any tooltip call made during the scaled pass draws
        // nothing. The superclass tooltip is drawn here instead, outside the scale, followed by
        // the subclass hook, which receives both coordinate sets.
        super.extractTooltip(graphics, mouseX, mouseY);
        this.extractCanvasTooltip(graphics, canvasX, canvasY, mouseX, mouseY);
    }

    @Override
    protected final void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }

    protected void extractCanvasTooltip(GuiGraphicsExtractor graphics, int canvasX, int canvasY,
                                        int screenX, int screenY) {
    }

    private MouseButtonEvent logical(MouseButtonEvent event) {
        return new MouseButtonEvent(this.logicalMouse(event.x()),
                this.logicalMouse(event.y()), event.buttonInfo());
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(this.logicalMouse(mouseX), this.logicalMouse(mouseY));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(this.logical(event), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(this.logical(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drag deltas are distances in screen pixels, so they are divided by the scale too. Scroll
        // amounts in mouseScrolled are not positions and pass through unchanged.
        return super.mouseDragged(this.logical(event),
                dragX / this.scale, dragY / this.scale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(this.logicalMouse(mouseX),
                this.logicalMouse(mouseY), scrollX, scrollY);
    }
}
