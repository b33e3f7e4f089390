// Stand-in for Minecraft's Services: only the members Fenvilia uses.
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

/** Services the server uses: here only the cache of player names. */
public record Services(UserNameToIdResolver nameToIdCache) {
}
