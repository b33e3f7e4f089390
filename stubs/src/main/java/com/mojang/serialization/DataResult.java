// Replacement for DataFixerUpper's DataResult: only the members Fenvilia uses.
package com.mojang.serialization;

public class DataResult<T> {
}
