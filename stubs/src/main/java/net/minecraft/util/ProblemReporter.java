// Stand-in for Minecraft's ProblemReporter: only the members Fenvilia uses.
package net.minecraft.util;

public class ProblemReporter {
    /** Drops every problem it is told of. */
    public static final ProblemReporter DISCARDING = new ProblemReporter();
}
