// Replacement for Brigadier's StringArgumentType: only the members Fenvilia uses.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
