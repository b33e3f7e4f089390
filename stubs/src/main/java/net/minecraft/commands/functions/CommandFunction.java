// Stand-in for Minecraft's CommandFunction: only the members Fenvilia uses.
package net.minecraft.commands.functions;

import java.util.List;

/** A list of command lines run one after another. */
public class CommandFunction<T> {
    private final List<String> lines;

    public CommandFunction(List<String> lines) {
        this.lines = List.copyOf(lines);
    }

    /** The command lines, without leading slashes. */
    public List<String> lines() {
        return this.lines;
    }
}
