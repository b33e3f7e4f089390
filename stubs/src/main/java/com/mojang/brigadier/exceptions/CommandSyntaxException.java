// Replacement for Brigadier's CommandSyntaxException: only the members Fenvilia uses.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

/** A command line that can't be parsed or run, with the message shown to the player. */
public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) {
        // Never records a stack trace, unlike Brigadier by default.
        super(message.getString(), null, false, false);
        this.message = message;
    }

    /** A parse error at the reader's position, as "message at position n: ...<--[HERE]". */
    public static CommandSyntaxException at(StringReader reader, String text) {
        int cursor = Math.min(reader.getCursor(), reader.getString().length());
        String context = reader.getString().substring(Math.max(0, cursor - 10), cursor);
        String full = text + " at position " + cursor + ": " + (cursor > 10 ? "..." : "") + context + "<--[HERE]";
        return new CommandSyntaxException(() -> full);
    }
}
