// Replacement for DataFixerUpper's Pair: only the members Fenvilia uses.
package com.mojang.datafixers.util;

public class Pair<T, U> {
}
