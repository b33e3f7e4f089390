// Replacement for DataFixerUpper's MapLike: only the members Fenvilia uses.
package com.mojang.serialization;

public class MapLike<T> {
}
