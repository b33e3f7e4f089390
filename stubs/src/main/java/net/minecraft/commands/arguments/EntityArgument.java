// Stand-in for Minecraft's EntityArgument: only the members Fenvilia uses.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A target: a player name, an entity UUID, or one of @p, @a, @r, @s, @e, @n with the arguments type, distance, sort and limit. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** Exactly one entity. */
    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    /** One or more entities. */
    public static EntityArgument entities() {
        return new EntityArgument(false, false);
    }

    /** Exactly one player. */
    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    /** One or more players. */
    public static EntityArgument players() {
        return new EntityArgument(false, true);
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        // This stub resolves selectors without a permission check, unlike Minecraft, where a
        // source without enough permission gets "Selector not allowed" when a selector such as @e
        // is resolved.
        List<Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException(Component.literal("No entity was found"));
        if (found.size() > 1) throw new CommandSyntaxException(Component.literal("Only one entity is allowed, but the provided selector allows more than one"));
        return found.getFirst();
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException(Component.literal("No entity was found"));
        return found;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> players = getPlayers(context, name);
        if (players.size() > 1) throw new CommandSyntaxException(Component.literal("Only one player is allowed, but the provided selector allows more than one"));
        return players.iterator().next();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : context.getArgument(name, EntitySelector.class).findEntities(context.getSource())) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        if (players.isEmpty()) throw new CommandSyntaxException(Component.literal("No player was found"));
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // The selector variables: @p, @a, @r, @s, @e and @n.
            if (!reader.canRead() || "paresn".indexOf(reader.peek()) < 0) {
                throw CommandSyntaxException.at(reader, "Unknown selector type");
            }
            selector = new EntitySelector(reader.read());
            if (reader.canRead() && reader.peek() == '[') readArguments(reader, selector);
        } else {
            String name = reader.readUnquotedString();
            if (name.isEmpty()) throw CommandSyntaxException.at(reader, "Invalid name or UUID");
            selector = new EntitySelector(name);
        }
        if (single && selector.multiple()) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, playersOnly ? "Only one player is allowed, but the provided selector allows more than one"
                    : "Only one entity is allowed, but the provided selector allows more than one");
        }
        // This stub decides only by the selector variable, so @e[type=minecraft:player] fails for
        // player arguments, while Minecraft accepts it because a type of player limits the
        // selector to players.
        if (playersOnly && !selector.playersOnly() && !isSelf(reader, start)) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Only players may be affected by this command, but the provided selector includes entities");
        }
        return selector;
    }

    /** Reads the selector's arguments, {@code [key=value,...]}, into it. */
    private static void readArguments(StringReader reader, EntitySelector selector) throws CommandSyntaxException {
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            String key = readUntil(reader, "=,]").trim();
            if (!reader.canRead() || reader.peek() != '=') {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Expected value for option '" + key + "'");
            }
            reader.skip();
            int valueStart = reader.getCursor();
            String value = readUntil(reader, ",]").trim();
            try {
                // This stub reads only type, distance, sort and limit, so options such as tag,
                // name, x or scores fail as unknown, though Minecraft accepts them. A repeated
                // option here silently replaces the earlier value, while Minecraft rejects a
                // second limit or sort as not applicable.
                switch (key) {
                    case "type" -> {
                        boolean inverted = value.startsWith("!");
                        net.minecraft.resources.Identifier type = net.minecraft.resources.Identifier.tryParse(inverted ? value.substring(1) : value);
                        if (type == null || !net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(type)) throw new IllegalArgumentException("Invalid or unknown entity type '" + value + "'");
                        selector.type(type, inverted);
                    }
                    case "distance" -> {
                        int dots = value.indexOf("..");
                        double min = dots < 0 ? Double.parseDouble(value) : dots == 0 ? 0 : Double.parseDouble(value.substring(0, dots));
                        double max = dots < 0 ? min : dots + 2 == value.length() ? Double.MAX_VALUE : Double.parseDouble(value.substring(dots + 2));
                        if (min < 0 || max < 0) throw new IllegalArgumentException("Distance cannot be negative");
                        selector.distance(min, max);
                    }
                    case "sort" -> {
                        if (!List.of("nearest", "furthest", "random", "arbitrary").contains(value)) throw new IllegalArgumentException("Invalid or unknown sort type '" + value + "'");
                        selector.sort(value);
                    }
                    case "limit" -> {
                        int limit = Integer.parseInt(value);
                        if (limit < 1) throw new IllegalArgumentException("Limit must be at least 1");
                        selector.limit(limit);
                    }
                    default -> {
                        reader.setCursor(start);
                        throw CommandSyntaxException.at(reader, "Unknown option '" + key + "'");
                    }
                }
            } catch (IllegalArgumentException e) {
                reader.setCursor(valueStart);
                throw CommandSyntaxException.at(reader, e instanceof NumberFormatException ? "Invalid value '" + value + "' for option '" + key + "'" : e.getMessage());
            }
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected end of options");
        reader.skip();
    }

    private static String readUntil(StringReader reader, String ends) {
        int start = reader.getCursor();
        while (reader.canRead() && ends.indexOf(reader.peek()) < 0) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static boolean isSelf(StringReader reader, int start) {
        return reader.getString().startsWith("@s", start);
    }
}
