// Replacement for Brigadier's Message: only the members Fenvilia uses.
package com.mojang.brigadier;

/** A text that a command error carries; the game's chat component is one. */
public interface Message {
    /** The plain text. */
    String getString();
}
