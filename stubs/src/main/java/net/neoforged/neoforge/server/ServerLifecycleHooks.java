// Stand-in for NeoForge's ServerLifecycleHooks: only the members Fenvilia uses.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
