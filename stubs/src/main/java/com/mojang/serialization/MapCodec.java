// Replacement for DataFixerUpper's MapCodec: only the members Fenvilia uses.
package com.mojang.serialization;

public class MapCodec<T> {
}
