// Stand-in for Palladium's ParsedCommands: only the members Fenvilia uses.
package net.threetag.palladium.util;

public class ParsedCommands {
}
