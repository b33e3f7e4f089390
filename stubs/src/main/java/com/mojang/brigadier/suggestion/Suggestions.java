// Replacement for Brigadier's Suggestions: only the members Fenvilia uses.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for an argument. */
public record Suggestions(List<String> list) {
}
