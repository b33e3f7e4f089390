// Replacement for Brigadier's BoolArgumentType: only the members Fenvilia uses.
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
