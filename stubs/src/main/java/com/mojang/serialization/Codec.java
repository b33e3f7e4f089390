// Replacement for DataFixerUpper's Codec: only the members Fenvilia uses.
package com.mojang.serialization;

public class Codec<T> {
}
