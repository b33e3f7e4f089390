// Replacement for DataFixerUpper's RecordBuilder: only the members Fenvilia uses.
package com.mojang.serialization;

public class RecordBuilder<T> {
}
