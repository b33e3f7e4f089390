// Replacement for Brigadier's CommandContext: only the members Fenvilia uses.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source and the parsed arguments of a command being run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }

    /** The parsed value of a named argument. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Any value passes for a primitive class; Brigadier checks it against the wrapper type.
        if (type.isPrimitive() || type.isInstance(value)) {
            @SuppressWarnings("unchecked") V cast = (V) value;
            return cast;
        }
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
    }
}
