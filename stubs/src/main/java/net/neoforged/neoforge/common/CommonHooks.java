// Stand-in for NeoForge's CommonHooks: only the members Fenvilia uses.
package net.neoforged.neoforge.common;

public class CommonHooks {
}
