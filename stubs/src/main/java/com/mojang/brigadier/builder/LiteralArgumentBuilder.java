// Replacement for Brigadier's LiteralArgumentBuilder: only the members Fenvilia uses.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
