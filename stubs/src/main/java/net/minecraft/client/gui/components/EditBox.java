// Stand-in for Minecraft's EditBox: only the members Fenvilia uses.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends net.minecraft.client.gui.components.AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    /** Types text after the value, cut to the length limit; nothing is typed when the filter refuses the result. */
    public void insertText(String text) {
        String typed = value + text;
        setValue(typed.length() > maxLength ? typed.substring(0, maxLength) : typed);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Backspace removes the last character; other keys are typed through charTyped in the game. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !isFocused()) return false;
        // Only backspace is handled here; Minecraft's EditBox also handles delete, arrow,
        // selection and clipboard keys.
        if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }
}
