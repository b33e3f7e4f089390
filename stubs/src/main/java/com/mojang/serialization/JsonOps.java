// Replacement for DataFixerUpper's JsonOps: only the members Fenvilia uses.
package com.mojang.serialization;

public class JsonOps {
}
