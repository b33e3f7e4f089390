// Replacement for Brigadier's CommandContext: only the members Fenvilia uses.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
