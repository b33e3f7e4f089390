// Replacement for Brigadier's Command: only the members Fenvilia uses.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command node runs once its line is parsed. */
@FunctionalInterface
public interface Command<S> {
    /** Runs the command; the result is the command's success count. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
