// Replacement for DataFixerUpper's RecordCodecBuilder: only the members Fenvilia uses.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
