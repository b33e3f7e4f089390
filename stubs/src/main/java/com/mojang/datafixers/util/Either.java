// Replacement for DataFixerUpper's Either: only the members Fenvilia uses.
package com.mojang.datafixers.util;

public class Either {
}
