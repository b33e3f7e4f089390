/*
 * Registers a /clairvoyance command with three branches, each of which looks up an entry in
 * FenviliaRegistries.CLAIRVOYANCE and passes it to pay. pay refuses with a chat message when the
 * entry is null or its ability is unusable, and otherwise charges stamina through
 * StaminaAccounting. Each handler checks its own argument before calling pay, so a bad entity id,
 * an unknown structure or an offline name returns 0 without cost. Entity search scans loaded
 * entities in the caller's level, player lookup reports a position and dimension, and structure
 * lookup hands off to the vanilla locate command.
 */
package net.fenvilia.power;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.ResourceOrTagKeyArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.power.PowerUtil;

/**
 * Clairvoyance commands. Each command takes its query entry from {@link FenviliaRegistries#CLAIRVOYANCE}, checks that
 * the query's ability is unlocked (and, for entity search, that its range covers the radius), and only then charges
 * stamina.
 */
public final class ClairvoyanceCommands {
    /**
     * Error type given to the structure argument getter; its message echoes the rejected value.
     */
    private static final DynamicCommandExceptionType INVALID_STRUCTURE = new DynamicCommandExceptionType(value -> Component.literal("Invalid structure: " + value));

    private ClairvoyanceCommands() {
    }

    /**
     * Must run before commands are registered, because the tree is only added when
     * RegisterCommandsEvent fires on the NeoForge bus.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ClairvoyanceCommands::commands);
    }

    private static void commands(final RegisterCommandsEvent event) {
        // The tree has no permission requirement, so access is gated per call by pay. The radius
        // argument itself limits values to 1 through 10000. The structure key is turned back into
        // a string, with a leading # for tags, and parsed again in structure.
        event.getDispatcher().register(Commands.literal("clairvoyance")
                .then(Commands.literal("entitySearch").then(Commands.argument("entity", IdentifierArgument.id()).suggests((c, b) -> {
                    // Suggests every registered entity type id, whether or not any such entity is
                    // loaded.
                    BuiltInRegistries.ENTITY_TYPE.keySet().forEach(id -> b.suggest(id.toString()));
                    return b.buildFuture();
                }).then(Commands.argument("searchRadius", IntegerArgumentType.integer(1, 10000)).executes(c -> search(c.getSource(), IdentifierArgument.getId(c, "entity").toString(), IntegerArgumentType.getInteger(c, "searchRadius"))))))
                .then(Commands.literal("structure").then(Commands.argument("structure", ResourceOrTagKeyArgument.resourceOrTagKey(Registries.STRUCTURE)).executes(c -> structure(c.getSource(), ResourceOrTagKeyArgument.getResourceOrTagKey(c, "structure", Registries.STRUCTURE, INVALID_STRUCTURE).asPrintable()))))
                .then(Commands.literal("player").then(Commands.argument("target", StringArgumentType.word()).suggests((c, b) -> {
                    // Suggests only the names of players online when the suggestion is requested.
                    for (ServerPlayer p : c.getSource().getServer().getPlayerList().getPlayers())
                        b.suggest(p.getName().getString());
                    return b.buildFuture();
                }).executes(c -> player(c.getSource(), StringArgumentType.getString(c, "target"))))));
    }

    /**
     * Checks whether an ability is unlocked and enabled before a query is paid.
     */
    private static boolean available(ServerPlayer player, String ability) {
        // Returns false when the clairvoyance power instance is absent, when the ability name has
        // no entry, or when that entry exists but is disabled.
        var power = PowerUtil.getPowerHandler(player).getPowerInstance(Identifier.parse("fenvilia:special_power/clairvoyance"));
        return power != null && power.getAbilities().get(ability) != null && power.getAbilities().get(ability).isEnabled();
    }

    /**
     * Checks both progression and current stamina, then spends the query's cost.
     */
    private static boolean pay(ServerPlayer player, RegistryEntries.ClairvoyanceQuery query) {
        // A null query covers two cases: a missing registry entry, and, for entity search, no tier
        // that both reaches the radius and is unlocked. Both cases get the same unlock message.
        if (query == null || !available(player, query.ability())) {
            player.sendSystemMessage(Component.literal("Unlock the required Clairvoyance technique first.").withStyle(ChatFormatting.RED));
            return false;
        }
        if ((Integer) PlayerAttachments.get(player, "fenvilia:stamina") < 0) {
            player.sendSystemMessage(Component.literal("Not enough stamina."));
            return false;
        }
        // The cost comes from the registry entry and is passed to StaminaAccounting together with
        // the clairvoyance progression key.
        StaminaAccounting.spend(player, query.staminaCost(), "fenvilia:clairvoyance/progression");
        return true;
    }

    /**
     * Picks the usable tier with the smallest range that still covers the requested radius.
     */
    public static int search(CommandSourceStack source, String type, int radius) throws CommandSyntaxException {
        // Throws for sources that are not players, such as the server console.
        ServerPlayer player = source.getPlayerOrException();
        Identifier id = Identifier.tryParse(type);
        // An unknown entity id returns 0 before any tier is chosen, so it costs nothing.
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id))
            return 0;
        // Example: with tiers of maxRange 32, 128 and 512 and a radius of 100, the 128 and 512
        // tiers pass if both abilities are usable, and min picks 128. If only the 512 tier is
        // unlocked, it is chosen instead.
        RegistryEntries.ClairvoyanceQuery tier = FenviliaRegistries.CLAIRVOYANCE.entries().values().stream()
                .filter(q -> q.maxRange() >= radius && q.maxRange() > 0 && available(player, q.ability()))
                .min(Comparator.comparingInt(RegistryEntries.ClairvoyanceQuery::maxRange)).orElse(null);
        if (!pay(player, tier))
            return 0;
        Entity closest = null;
        double best = Double.MAX_VALUE;
        int count = 0;
        // Scans only the caller's current level. The caller and dead entities are skipped, and
        // types are matched by registry key against the parsed id.
        for (Entity entity : player.level().getAllEntities()) {
            if (entity == player || !entity.isAlive() || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(id))
                continue;
            double d = entity.distanceToSqr(player);
            // Squared distances are compared, so no square root is needed; a radius of 10 admits
            // entities with d up to 100.
            if (d > (double) radius * radius)
                continue;
            // count includes every match in range, while best and closest track only the nearest
            // one.
            count++;
            if (d < best) {
                best = d;
                closest = entity;
            }
        }
        // Stamina is already spent at this point, so a search that finds nothing still returns 1
        // and reports the miss.
        player.sendSystemMessage(closest == null ? Component.literal(type + " was not found within " + radius + " blocks.").withStyle(ChatFormatting.GRAY)
                : Component.literal(count + " ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(type).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" found. Nearest: ").withStyle(ChatFormatting.GRAY))
                .append(coordinates(closest.blockPosition())));
        return 1;
    }

    /**
     * Reports an online player's coordinates and dimension after the player query is paid.
     */
    private static int player(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The name is looked up before payment, so a name with no online player costs nothing.
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(name);
        if (target == null)
            return 0;
        // Uses the fixed "player" entry; if that entry is missing, pay sends the unlock message.
        var query = FenviliaRegistries.CLAIRVOYANCE.byId("player").orElse(null);
        if (!pay(player, query))
            return 0;
        BlockPos pos = target.blockPosition();
        player.sendSystemMessage(Component.literal(name).withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" is at ").withStyle(ChatFormatting.GRAY))
                .append(coordinates(pos))
                .append(Component.literal(" in ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(target.level().dimension().identifier().toString()).withStyle(ChatFormatting.LIGHT_PURPLE)));
        return 1;
    }

    /**
     * Validates a structure or tag against the current registry before spending stamina and running vanilla locate.
     */
    private static int structure(CommandSourceStack source, String structure) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The string comes from asPrintable, which writes a tag with a leading #, so this prefix
        // decides between a tag lookup and a single-structure lookup.
        boolean tag = structure.startsWith("#");
        Identifier id = Identifier.tryParse(tag ? structure.substring(1) : structure);
        if (id == null)
            return 0;
        var registry = player.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // Checks the key against the caller's structure registry, so an unknown structure or an
        // absent tag returns 0 before stamina is spent.
        if (tag ? registry.get(TagKey.create(Registries.STRUCTURE, id)).isEmpty() : registry.get(ResourceKey.create(Registries.STRUCTURE, id)).isEmpty())
            return 0;
        var query = FenviliaRegistries.CLAIRVOYANCE.byId("structure").orElse(null);
        if (!pay(player, query))
            return 0;
        // Rebuilds the vanilla locate command from the checked id and runs it with all
        // permissions, so callers without operator rights can use it. Its result becomes this
        // command's result.
        return source.getServer().getCommands().getDispatcher().execute("locate structure " + (tag ? "#" : "") + id, source.withMaximumPermission(PermissionSet.ALL_PERMISSIONS));
    }


    /**
     * Formats a position as space-separated x y z in aqua; search and player append it to their
     * replies.
     */
    public static Component coordinates(final BlockPos pos) {
        return Component.literal(pos.getX() + " " + pos.getY() + " " + pos.getZ()).withStyle(ChatFormatting.AQUA);
    }
}
