// Replacement for DataFixerUpper's DynamicOps: only the members Fenvilia uses.
package com.mojang.serialization;

public class DynamicOps<T> {
}
