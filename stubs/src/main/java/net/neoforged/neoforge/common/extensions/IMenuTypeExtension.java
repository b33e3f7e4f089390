// Stand-in for NeoForge's IMenuTypeExtension: only the members Fenvilia uses.
package net.neoforged.neoforge.common.extensions;

public class IMenuTypeExtension {
}
