// Replacement for Brigadier's DynamicCommandExceptionType: only the members Fenvilia uses.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import java.util.function.Function;

/** Makes command errors whose message depends on one value. */
public class DynamicCommandExceptionType {
    private final Function<Object, Message> function;

    public DynamicCommandExceptionType(Function<Object, Message> function) {
        this.function = function;
    }

    public CommandSyntaxException create(Object value) {
        return new CommandSyntaxException(function.apply(value));
    }
}
