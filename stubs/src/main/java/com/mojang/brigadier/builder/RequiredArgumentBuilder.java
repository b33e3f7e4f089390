// Replacement for Brigadier's RequiredArgumentBuilder: only the members Fenvilia uses.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<T, U> {
}
