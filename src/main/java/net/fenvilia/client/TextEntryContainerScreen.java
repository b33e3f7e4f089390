package net.fenvilia.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.lwjgl.glfw.GLFW;

/**
 * Base of the container screens that hold text fields. Text entry fields added through
 * {@link #addRenderableWidget} are remembered, and while one of them is focused and visible it takes
 * every key except Escape, so typing does not trigger screen shortcuts such as closing on the
 * inventory key. Escape always falls through so the screen can still close.
 *
 * @param <T> the container menu shown
 */
public class TextEntryContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    /**
     * Holds only the text fields of the current layout; init empties it.
     */
    private final List<EditBox> fields = new ArrayList<>();

    /**
     * Creates the screen with a fixed panel size.
     *
     * @param menu      the open container menu
     * @param inventory the player's inventory
     * @param title     the screen title
     * @param width     the panel width in GUI pixels
     * @param height    the panel height in GUI pixels
     */
    public TextEntryContainerScreen(T menu, Inventory inventory, Component title, int width, int height) {
        super(menu, inventory, title, width, height);
    }

    /**
     * Routes a key to the focused, visible text field first; the screen only sees it when no field
     * is being typed into, or for Escape.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        EditBox field = typingField();
        // The field's result is returned even when it ignores the key, so the screen never sees
        // keys typed into a field.
        if (field != null && event.key() != GLFW.GLFW_KEY_ESCAPE) return field.keyPressed(event);
        return super.keyPressed(event);
    }

    private EditBox typingField() {
        for (EditBox field : fields) {
            // When several fields qualify, the first one added wins.
            if (field.visible && field.active && field.isFocused()) return field;
        }
        return null;
    }

    /** Clears the remembered fields before subclasses add this layout's widgets. */
    @Override
    protected void init() {
        // init runs again whenever the layout is rebuilt; without this the old boxes would stay
        // and could still catch keys. Subclasses must call super.init() before adding their
        // fields, or those fields are forgotten.
        fields.clear();
        super.init();
    }

    /** Adds the widget, remembering it as a text field when it is one. */
    @Override
    protected <W extends AbstractWidget> W addRenderableWidget(W widget) {
        // Only EditBox widgets are tracked; every widget is still added as usual.
        if (widget instanceof EditBox field) fields.add(field);
        return super.addRenderableWidget(widget);
    }
}
