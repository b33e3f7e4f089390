// Stand-in for Minecraft's EntitySelector (a parsed target: name, UUID or @p/@a/@r/@s/@e/@n): only the members Fenvilia uses.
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

/**
 * Which entities a command targets: a player name, an entity UUID, or a selector with the arguments
 * {@code type}, {@code distance}, {@code sort} and {@code limit}.
 */
public final class EntitySelector {
    /** The selector variable ('p', 'a', 'r', 's', 'e', 'n'), or 0 for a name or UUID. */
    private final char variable;
    private final String name;
    /** The entity type the selector keeps (null for any), and whether it keeps every type but that one. */
    private net.minecraft.resources.Identifier type;
    private boolean typeInverted;
    /** The distance range from the source, in blocks. */
    private double minDistance;
    private double maxDistance = Double.MAX_VALUE;
    /** The order (nearest, furthest, random, arbitrary) and the most entities kept; @p and @n keep the nearest one, @r a random one. */
    private String sort;
    private int limit;

    /** A selector variable such as 'a' for "@a". */
    public EntitySelector(char variable) {
        this.variable = variable;
        this.name = null;
        this.sort = variable == 'p' || variable == 'n' ? "nearest" : variable == 'r' ? "random" : "arbitrary";
        this.limit = variable == 'a' || variable == 'e' ? Integer.MAX_VALUE : 1;
    }

    /** Keeps only entities of the type, or with {@code inverted} every other type. */
    public void type(net.minecraft.resources.Identifier type, boolean inverted) {
        this.type = type;
        this.typeInverted = inverted;
    }

    /** Keeps only entities within the distance range of the source. */
    public void distance(double min, double max) {
        this.minDistance = min;
        this.maxDistance = max;
    }

    /** Orders the entities: nearest, furthest, random or arbitrary. */
    public void sort(String sort) {
        this.sort = sort;
    }

    /** Keeps at most this many entities. */
    public void limit(int limit) {
        this.limit = limit;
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
        return variable != 0 && limit > 1;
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
            // @p and @r pick one player before the type and distance arguments apply, so
            // @r[distance=..5] can find none even though a player is that close. Minecraft filters
            // first.
            case 'p' -> players.stream()
                    .filter(player -> player.level() == source.getLevel())
                    .min(Comparator.comparingDouble(player -> player.position().distanceToSqr(source.getPosition())))
                    .ifPresent(found::add);
            case 'r' -> {
                if (!players.isEmpty()) found.add(players.get(source.getLevel().getRandom().nextInt(players.size())));
            }
            // Dead entities are kept here, while Minecraft's @e and @n select only living ones.
            case 'e', 'n' -> {
                for (ServerLevel level : maxDistance < Double.MAX_VALUE || variable == 'n' ? List.of(source.getLevel()) : source.getServer().getAllLevels()) {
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
        return variable == 0 ? found : filter(source, found);
    }

    /** Applies the selector arguments to the entities found, in the order asked, up to the limit. */
    private List<Entity> filter(CommandSourceStack source, List<Entity> found) {
        net.minecraft.world.phys.Vec3 from = source.getPosition();
        java.util.stream.Stream<Entity> kept = found.stream()
                .filter(entity -> type == null || typeInverted != type.equals(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())))
                .filter(entity -> {
                    double distance = entity.position().distanceTo(from);
                    return distance >= minDistance && distance <= maxDistance && (maxDistance == Double.MAX_VALUE || entity.level() == source.getLevel());
                });
        Comparator<Entity> nearest = Comparator.comparingDouble(entity -> entity.position().distanceToSqr(from));
        List<Entity> sorted = new ArrayList<>(switch (sort) {
            case "nearest" -> kept.sorted(nearest).toList();
            case "furthest" -> kept.sorted(nearest.reversed()).toList();
            default -> kept.toList();
        });
        if (sort.equals("random")) java.util.Collections.shuffle(sorted, new java.util.Random(source.getLevel().getRandom().nextLong()));
        return sorted.subList(0, Math.min(limit, sorted.size()));
    }
}
