// Replacement for Brigadier's CommandDispatcher: only the members Fenvilia uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the command tree; parses a line into it and runs the matching command. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true);

    /** Adds (or merges) a literal command tree under the root. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line (without a leading slash) for the source and runs its command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = parse(root, reader, source, arguments);
        if (node == null || node.getCommand() == null) {
            throw CommandSyntaxException.at(reader, UNKNOWN);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /**
     * Whether the line names a command of this tree for the source, though its arguments may be
     * wrong (nothing is run): false only when the tree has no such command.
     */
    public boolean knows(String input, S source) {
        try {
            return parse(root, new StringReader(input), source, new LinkedHashMap<>()).getCommand() != null;
        } catch (CommandSyntaxException e) {
            return !e.getMessage().startsWith(UNKNOWN) && !e.getMessage().startsWith(INCORRECT);
        }
    }

    /**
     * Brigadier's own text is "Unknown command"; knows() matches on these prefixes.
     */
    private static final String UNKNOWN = "Unknown or incomplete command";
    private static final String INCORRECT = "Incorrect argument for command";

    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) return node;
        if (node != root) {
            if (reader.peek() != ' ') throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
            reader.skip();
        }
        CommandSyntaxException failure = null;
        // Children are tried in insertion order and the first full parse wins; Brigadier tries a
        // matching literal alone, ahead of argument siblings.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            int start = reader.getCursor();
            Map<String, Object> attempt = new LinkedHashMap<>(arguments);
            try {
                if (child.parse(reader, attempt)) {
                    if (!reader.canRead() || reader.peek() == ' ') {
                        CommandNode<S> end = parse(child, reader, source, attempt);
                        if (end != null) {
                            arguments.putAll(attempt);
                            return end;
                        }
                    }
                }
            } catch (CommandSyntaxException e) {
                if (failure == null) failure = e;
            }
            reader.setCursor(start);
        }
        if (failure != null) throw failure;
        throw CommandSyntaxException.at(reader, node == root ? UNKNOWN : INCORRECT);
    }
}
