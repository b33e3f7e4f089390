// Replacement for Brigadier's IntegerArgumentType: only the members Fenvilia uses.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
