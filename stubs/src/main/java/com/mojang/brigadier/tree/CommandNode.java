// Replacement for Brigadier's CommandNode: only the members Fenvilia uses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree: a literal word, or a named argument of a type (when type is set). */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
    }

    public Command<S> getCommand() { return command; }
    public void setCommand(Command<S> command) { this.command = command; }
    public Collection<CommandNode<S>> getChildren() { return children; }
    public boolean canUse(S source) { return requirement.test(source); }

    /** Adds a child, merging it into an existing one of the same name; literals are tried first. */
    public void addChild(CommandNode<S> node) {
        for (CommandNode<S> child : children) {
            // Brigadier merges by name alone, whatever the kind of node.
            if (child.name.equals(node.name) && (child.type == null) == (node.type == null)) {
                if (node.command != null) child.command = node.command;
                node.children.forEach(child::addChild);
                return;
            }
        }
        if (node.type == null) {
            int at = 0;
            while (at < children.size() && children.get(at).type == null) at++;
            children.add(at, node);
        } else {
            children.add(node);
        }
    }

    /** Reads this node's word or argument; false when a literal doesn't match. */
    public boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type == null) {
            // Moves past the word even on a mismatch; Brigadier throws instead and leaves the
            // cursor where it was.
            String word = reader.readUnquotedString();
            return word.equals(name);
        }
        arguments.put(name, type.parse(reader));
        return true;
    }
}
