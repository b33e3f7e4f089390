// Replacement for Brigadier's FloatArgumentType: only the members Fenvilia uses.
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}
