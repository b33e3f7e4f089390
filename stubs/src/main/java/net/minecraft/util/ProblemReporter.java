// Stand-in for Minecraft's ProblemReporter: only the members Fenvilia uses.
package net.minecraft.util;

public class ProblemReporter {
}
