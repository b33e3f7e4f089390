// Stand-in for Minecraft's ServerFunctionManager: only the members Fenvilia uses.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.functions.CommandFunction;

/** Runs command functions on the server. */
public class ServerFunctionManager {
    private final MinecraftServer server;

    public ServerFunctionManager(MinecraftServer server) {
        this.server = server;
    }

    /** Runs every line of the function as the source, in order. */
    public void execute(CommandFunction<CommandSourceStack> function, CommandSourceStack source) {
        // Each line runs as its own command, unlike Minecraft, which instantiates the function and
        // runs it in one execution context.
        for (String line : function.lines()) this.server.getCommands().performPrefixedCommand(source, line);
    }
}
