// Replacement for Brigadier's CommandSyntaxException: only the members Fenvilia uses.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends java.lang.Exception {
}
