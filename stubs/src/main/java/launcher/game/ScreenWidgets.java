// Part of the stand-in host: the player's hand on the open screen's own widgets (buttons, fields, check boxes, sliders), as the screen's init added them.
package launcher.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import org.lwjgl.glfw.GLFW;

/** Lists, presses and types into the widgets the player sees on a screen; each answers with the line to print. */
final class ScreenWidgets {
    private ScreenWidgets() {
    }

    /**
     * One line per shown widget: its number, kind and label, a field's text, a box's tick, and
     * whether it is focused or greyed out; then each line of text a frame of the screen shows.
     */
    static List<String> list(Screen screen) {
        List<String> lines = new ArrayList<>();
        List<AbstractWidget> shown = shown(screen);
        for (int i = 0; i < shown.size(); i++) {
            AbstractWidget widget = shown.get(i);
            String line = "#" + (i + 1) + " " + switch (widget) {
                case EditBox field -> "field \"" + field.getMessage().getString() + "\" = \"" + field.getValue() + "\"";
                case Checkbox box -> "checkbox \"" + box.getMessage().getString() + "\" " + (box.selected() ? "[x]" : "[ ]");
                case Button button -> "button \"" + button.getMessage().getString() + "\"";
                default -> "slider \"" + widget.getMessage().getString() + "\"";
            };
            lines.add(line + (widget.isFocused() ? " (focused)" : "") + (widget.active ? "" : " (greyed out)"));
        }
        // One frame of the screen: the text it shows besides its widgets' labels.
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(frame, -1, -1, 0.0F);
        List<String> labels = shown.stream().map(widget -> widget.getMessage().getString()).toList();
        for (String text : frame.shownText()) if (!text.isBlank() && !labels.contains(text)) lines.add("text \"" + text + "\"");
        return lines;
    }

    /**
     * Clicks the middle of where a frame draws the shown widget labelled {@code target} (or the n-th for {@code #n}), as
     * the mouse does: the screen takes the click, focusing the widget and pressing it when it is active.
     */
    static String press(Screen screen, String target) {
        List<AbstractWidget> shown = shown(screen);
        AbstractWidget widget = null;
        if (target.matches("#\\d+")) {
            int index = Integer.parseInt(target.substring(1)) - 1;
            if (index < shown.size()) widget = shown.get(index);
        } else {
            for (AbstractWidget candidate : shown) if (widget == null && candidate.getMessage().getString().equals(target)) widget = candidate;
        }
        if (widget == null) return "No widget \"" + target + "\" on this screen (> widgets lists them)";
        if (!widget.active) return "\"" + widget.getMessage().getString() + "\" is greyed out";
        // The mouse goes where a frame draws the widget (a screen may scale its canvas), else where the widget says it is.
        screen.extractRenderState(new GuiGraphicsExtractor(screen.width, screen.height), -1, -1, 0.0F);
        org.joml.Vector2f at = widget.drawnCentre() != null ? widget.drawnCentre() : new org.joml.Vector2f(widget.getX() + widget.getWidth() / 2.0F, widget.getY() + widget.getHeight() / 2.0F);
        screen.mouseClicked(new MouseButtonEvent(at.x, at.y, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0)), false);
        return "Pressed \"" + widget.getMessage().getString() + "\"";
    }

    /** Clears the focused field with backspace, types the text into it, then presses Enter on the screen. */
    static String type(Screen screen, String text) {
        for (AbstractWidget widget : shown(screen)) {
            if (widget instanceof EditBox field && field.isFocused() && field.active) {
                while (!field.getValue().isEmpty() && field.keyPressed(new KeyEvent(GLFW.GLFW_KEY_BACKSPACE, 0, 0))) {
                    // Held backspace, one character a press.
                }
                field.insertText(text);
                screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
                return "\"" + field.getMessage().getString() + "\" = \"" + field.getValue() + "\"";
            }
        }
        return "No text field is focused (> press one first)";
    }

    private static List<AbstractWidget> shown(Screen screen) {
        return screen.children().stream().filter(widget -> widget.visible).toList();
    }
}
