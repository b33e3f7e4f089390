// Replacement for Brigadier's DoubleArgumentType: only the members Fenvilia uses.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
