// Stand-in for Minecraft's EntitySelector (a parsed target: name, UUID or @p/@a/@r/@s/@e): only the members Fenvilia uses.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Which entities a command targets: a player name, an entity UUID, or a selector without arguments. */
public final class EntitySelector {
    /** The selector variable ('p', 'a', 'r', 's', 'e'), or 0 for a name or UUID. */
    private final char variable;
    private final String name;

    /** A selector variable such as 'a' for "@a". */
    public EntitySelector(char variable) {
        this.variable = variable;
        this.name = null;
    }

    /** A player name or an entity UUID. */
    public EntitySelector(String name) {
        this.variable = 0;
        this.name = name;
    }

    /** Whether this can only name players. */
    public boolean playersOnly() {
        return variable == 'p' || variable == 'a' || variable == 'r' || variable == 0 && uuid() == null;
    }

    /** Whether this can name more than one entity. */
    public boolean multiple() {
        return variable == 'a' || variable == 'e';
    }

    private UUID uuid() {
        try {
            return name == null ? null : UUID.fromString(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The entities this names, seen from the source. */
    public List<Entity> findEntities(CommandSourceStack source) {
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        List<Entity> found = new ArrayList<>();
        switch (variable) {
            case 's' -> {
                if (source.getEntity() != null) found.add(source.getEntity());
            }
            case 'a' -> found.addAll(players);
            case 'p' -> players.stream()
                    .filter(player -> player.level() == source.getLevel())
                    .min(Comparator.comparingDouble(player -> player.position().distanceToSqr(source.getPosition())))
                    .ifPresent(found::add);
            case 'r' -> {
                if (!players.isEmpty()) found.add(players.get(source.getLevel().getRandom().nextInt(players.size())));
            }
            case 'e' -> {
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    found.addAll(level.getEntities((Entity) null, new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7)));
                }
            }
            default -> {
                UUID uuid = uuid();
                if (uuid == null) {
                    ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
                    if (player != null) found.add(player);
                } else {
                    for (ServerLevel level : source.getServer().getAllLevels()) {
                        Entity entity = level.getEntity(uuid);
                        if (entity != null) found.add(entity);
                    }
                }
            }
        }
        return found;
    }
}
