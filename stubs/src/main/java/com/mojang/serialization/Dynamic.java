// Replacement for DataFixerUpper's Dynamic: only the members Fenvilia uses.
package com.mojang.serialization;

public class Dynamic {
}
