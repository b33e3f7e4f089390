// Stand-in for Minecraft's MutableComponent: only the members Fenvilia uses.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** A component that can be styled and appended to. */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.DEFAULT;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (text != null) {
            out.append(text);
        } else if (net.minecraft.locale.Language.getInstance().getOrDefault(key, null) instanceof String format) {
            out.append(translate(format));
        } else {
            // With no translation, this stub shows the key and then the argument list, whereas the
            // game shows just the key.
            out.append(key);
            if (args.length > 0) {
                out.append(Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toList());
            }
        }
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    /** The translation with each {@code %s} or {@code %n$s} replaced by its argument and {@code %%} by {@code %}. */
    private String translate(String format) {
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher placeholder = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([s%])").matcher(format);
        int next = 0;
        int end = 0;
        while (placeholder.find()) {
            out.append(format, end, placeholder.start());
            if (placeholder.group(2).equals("%")) {
                out.append('%');
            } else {
                int index = placeholder.group(1) != null ? Integer.parseInt(placeholder.group(1)) - 1 : next++;
                // A placeholder past the last argument becomes empty text here, whereas the game
                // fails the format and shows the raw translation.
                Object arg = index < args.length ? args[index] : "";
                out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
            }
            end = placeholder.end();
        }
        return out.append(format.substring(end)).toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(Style style) {
        return setStyle(style);
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    /**
     * Gives the plain text here, whereas the game's toString gives a debug form naming the
     * contents, siblings and style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
