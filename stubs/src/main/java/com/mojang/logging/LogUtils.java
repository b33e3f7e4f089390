// Replacement for Mojang's logging utility LogUtils: only the members Fenvilia uses.
package com.mojang.logging;

public class LogUtils {
}
