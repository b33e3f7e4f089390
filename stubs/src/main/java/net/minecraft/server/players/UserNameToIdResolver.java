// Stand-in for Minecraft's UserNameToIdResolver: only the members Fenvilia uses.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The names of players the server has seen, by id. */
public class UserNameToIdResolver {
    private final Map<UUID, GameProfile> profiles = new ConcurrentHashMap<>();

    /** The known profile of the id. */
    public Optional<GameProfile> get(UUID id) {
        // Nothing fills the map in this stub, so this is always empty, unlike the game, which
        // knows the profiles it has seen.
        return Optional.ofNullable(this.profiles.get(id));
    }
}
