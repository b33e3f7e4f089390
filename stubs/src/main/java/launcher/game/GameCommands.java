// Part of the stand-in host: the game's own commands that Fenvilia's jobs need, and Palladium's /superpower.
package launcher.game;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.entity.data.PalladiumEntityData;
import net.threetag.palladium.entity.data.PalladiumEntityDataTypes;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

/**
 * The commands the game registers before the mods add theirs, each for operators only (level 2),
 * with the game's arguments and messages: {@code /give}, {@code /summon}, {@code /setblock},
 * {@code /effect give|clear}, {@code /gamerule}, {@code /gamemode}, {@code /kill}, {@code /damage}, {@code /tp}, {@code /time set|query daytime}, {@code /weather clear|rain|thunder}, {@code /data get entity},
 * {@code /attribute <target> <attribute> get|base set <value>},
 * {@code /locate structure} (see {@link Structures}); and Palladium's {@code /superpower add|remove}.
 */
final class GameCommands {
    private GameCommands() {
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        Structures.register(dispatcher);
        // The count has no upper bound here. The game's /give refuses a count above a hundred of
        // the item's stacks; this stub accepts any positive count and splits it into stacks of the
        // item's default maximum size.
        dispatcher.register(literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("targets", EntityArgument.players()).then(argument("item", GameCommands::item)
                        .executes(c -> give(c, 1))
                        .then(argument("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(literal("summon").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("entity", IdentifierArgument.id())
                        .executes(c -> summon(c, c.getSource().getPosition()))
                        .then(argument("pos", Vec3Argument.vec3()).executes(c -> summon(c, Vec3Argument.getVec3(c, "pos"))))));
        // The block position is read as a Vec3 and floored in setblock, so decimal coordinates are
        // accepted. The game's /setblock takes whole block coordinates and offers the destroy,
        // keep and replace modes. It also reads block entity data after the state, which this
        // stub's blockState does not.
        dispatcher.register(literal("setblock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("pos", Vec3Argument.vec3(false)).then(argument("block", StringArgumentType.greedyString()).executes(GameCommands::setblock))));
        dispatcher.register(literal("effect").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("give").then(argument("targets", EntityArgument.entities()).then(argument("effect", IdentifierArgument.id())
                        .executes(c -> effect(c, null, 0, false))
                        .then(argument("seconds", IntegerArgumentType.integer(1, 1000000))
                                .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"), 0, false))
                                .then(argument("amplifier", IntegerArgumentType.integer(0, 255))
                                        .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier"), false))
                                        .then(argument("hideParticles", BoolArgumentType.bool())
                                                .executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier"),
                                                        BoolArgumentType.getBool(c, "hideParticles")))))))))
                .then(literal("clear").executes(c -> clear(c, List.of(c.getSource().getEntityOrException()), null))
                        .then(argument("targets", EntityArgument.entities()).executes(c -> clear(c, EntityArgument.getEntities(c, "targets"), null))
                                .then(argument("effect", IdentifierArgument.id())
                                        .executes(c -> clear(c, EntityArgument.getEntities(c, "targets"), IdentifierArgument.getId(c, "effect")))))));
        dispatcher.register(literal("gamerule").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("rule", IdentifierArgument.id()).executes(c -> gamerule(c, null))
                        .then(argument("value", StringArgumentType.greedyString()).executes(c -> gamerule(c, StringArgumentType.getString(c, "value"))))));
        dispatcher.register(literal("attribute").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("target", EntityArgument.entity()).then(argument("attribute", IdentifierArgument.id())
                        .then(literal("get").executes(GameCommands::attribute))
                        .then(literal("base").then(literal("set").then(argument("value", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg())
                                .executes(GameCommands::setBaseAttribute)))))));
        dispatcher.register(literal("gamemode").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("gamemode", StringArgumentType.word()).executes(c -> gameMode(c, List.of(c.getSource().getPlayerOrException())))
                        .then(argument("target", EntityArgument.players()).executes(c -> gameMode(c, EntityArgument.getPlayers(c, "target"))))));
        dispatcher.register(literal("kill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> kill(c, List.of(c.getSource().getEntityOrException())))
                .then(argument("targets", EntityArgument.entities()).executes(c -> kill(c, EntityArgument.getEntities(c, "targets")))));
        dispatcher.register(literal("tp").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("location", Vec3Argument.vec3())
                        .executes(c -> teleport(c, List.of(c.getSource().getEntityOrException()), c.getSource().getLevel(), Vec3Argument.getVec3(c, "location"))))
                .then(argument("destination", EntityArgument.entity()).executes(c -> teleport(c, List.of(c.getSource().getEntityOrException()),
                        (ServerLevel) EntityArgument.getEntity(c, "destination").level(), EntityArgument.getEntity(c, "destination").position())))
                .then(argument("targets", EntityArgument.entities())
                        .then(argument("location", Vec3Argument.vec3()).executes(c -> teleport(c, EntityArgument.getEntities(c, "targets"),
                                c.getSource().getLevel(), Vec3Argument.getVec3(c, "location"))))
                        .then(argument("destination", EntityArgument.entity()).executes(c -> teleport(c, EntityArgument.getEntities(c, "targets"),
                                (ServerLevel) EntityArgument.getEntity(c, "destination").level(), EntityArgument.getEntity(c, "destination").position())))));
        dispatcher.register(literal("time").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("set")
                        .then(literal("day").executes(c -> time(c, 1000)))
                        .then(literal("noon").executes(c -> time(c, 6000)))
                        .then(literal("night").executes(c -> time(c, 13000)))
                        .then(literal("midnight").executes(c -> time(c, 18000)))
                        .then(argument("time", IntegerArgumentType.integer(0)).executes(c -> time(c, IntegerArgumentType.getInteger(c, "time")))))
                .then(literal("query").then(literal("daytime").executes(GameCommands::dayTime))));
        dispatcher.register(literal("weather").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("clear").executes(c -> weather(c, false, false, "clear")))
                .then(literal("rain").executes(c -> weather(c, true, false, "rain")))
                .then(literal("thunder").executes(c -> weather(c, true, true, "rain & thunder"))));
        dispatcher.register(literal("damage").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(argument("target", EntityArgument.entity()).then(argument("amount", com.mojang.brigadier.arguments.FloatArgumentType.floatArg(0))
                        .executes(c -> damage(c, Identifier.withDefaultNamespace("generic"), null))
                        .then(argument("damageType", IdentifierArgument.id()).executes(c -> damage(c, IdentifierArgument.getId(c, "damageType"), null))
                                .then(literal("by").then(argument("entity", EntityArgument.entity())
                                        .executes(c -> damage(c, IdentifierArgument.getId(c, "damageType"), EntityArgument.getEntity(c, "entity")))))))));
        DataCommand.register(dispatcher);
        // Palladium's command.
        dispatcher.register(literal("superpower").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("add").then(argument("power", IdentifierArgument.id())
                        .executes(c -> superpower(c, List.of(c.getSource().getEntityOrException()), true))
                        .then(argument("entities", EntityArgument.entities()).executes(c -> superpower(c, EntityArgument.getEntities(c, "entities"), true)))))
                .then(literal("remove").then(argument("power", IdentifierArgument.id())
                        .executes(c -> superpower(c, List.of(c.getSource().getEntityOrException()), false))
                        .then(argument("entities", EntityArgument.entities()).executes(c -> superpower(c, EntityArgument.getEntities(c, "entities"), false))))));
    }

    /**
     * Spawns a new entity of the type at the position, as the game spawns one for a reason
     * ({@code COMMAND} for /summon): made by its type, placed, then added to the level. Null when the
     * type makes no entity.
     */
    static Entity spawn(ServerLevel level, EntityType<?> type, Vec3 pos, EntitySpawnReason reason) {
        Entity entity = type.create(level, reason);
        if (entity == null) return null;
        entity.setPos(pos);
        level.addFreshEntity(entity);
        return entity;
    }

    /** An item as the game's commands write it: its id, then optionally its components, {@code id[<component>=<value>,...]} (values as JSON). */
    private static JsonObject item(com.mojang.brigadier.StringReader reader) throws CommandSyntaxException {
        JsonObject item = new JsonObject(), components = new JsonObject();
        item.addProperty("id", IdentifierArgument.id().parse(reader).toString());
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (!reader.canRead() || reader.peek() != ']') {
                String type = IdentifierArgument.id().parse(reader).toString();
                if (!reader.canRead() || reader.read() != '=') throw CommandSyntaxException.at(reader, "Expected '='");
                int start = reader.getCursor(), depth = 0;
                boolean quoted = false;
                while (reader.canRead() && (quoted || depth > 0 || reader.peek() != ',' && reader.peek() != ']')) {
                    char next = reader.read();
                    if (next == '"') quoted = !quoted;
                    else if (!quoted) depth += next == '[' || next == '{' ? 1 : next == ']' || next == '}' ? -1 : 0;
                }
                try {
                    // The text up to the next top-level comma or ']' is handed to Gson as JSON and
                    // decoded through ItemStack.CODEC with JsonOps. The game's item argument reads
                    // component values as SNBT instead.
                    components.add(type, com.google.gson.JsonParser.parseString(reader.getString().substring(start, reader.getCursor())));
                } catch (com.google.gson.JsonParseException e) {
                    throw CommandSyntaxException.at(reader, "Malformed value of " + type);
                }
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.skip();
            item.add("components", components);
        }
        return item;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        JsonObject input = c.getArgument("item", JsonObject.class);
        Item item = entry(BuiltInRegistries.ITEM, Identifier.parse(input.get("id").getAsString()), "item");
        var decoded = ItemStack.CODEC.parse(JsonOps.INSTANCE, input);
        if (decoded.isError()) throw new CommandSyntaxException(Component.literal(decoded.error().orElseThrow().message()));
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        for (ServerPlayer player : targets) {
            int left = count;
            while (left > 0) {
                int amount = Math.min(item.getDefaultMaxStackSize(), left);
                left -= amount;
                ItemStack stack = decoded.getOrThrow().copyWithCount(amount);
                // What the inventory can't hold is dropped for the player to pick up.
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
        }
        String name = decoded.getOrThrow().getHoverName().getString();
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to " + names(targets)), true);
        return targets.size();
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos) throws CommandSyntaxException {
        Identifier id = IdentifierArgument.getId(c, "entity");
        EntityType<?> type = entry(BuiltInRegistries.ENTITY_TYPE, id, "entity");
        // The game's /summon refuses a position outside the world's spawnable bounds and accepts
        // entity NBT; this stub does neither. When no NBT is given, the game also runs
        // finalizeSpawn on a new mob, so mobs it summons can get the equipment and variants of a
        // natural spawn. The spawn here only creates, places and adds the entity, so none of that
        // is set up.
        Entity entity = type == EntityType.PLAYER ? null : spawn(c.getSource().getLevel(), type, pos, EntitySpawnReason.COMMAND);
        if (entity == null) throw new CommandSyntaxException(Component.literal("Unable to summon entity"));
        c.getSource().sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), true);
        return 1;
    }

    private static int setblock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = BlockPos.containing(Vec3Argument.getVec3(c, "pos"));
        BlockState state = blockState(StringArgumentType.getString(c, "block"));
        ServerLevel level = c.getSource().getLevel();
        if (level.isOutsideBuildHeight(pos)) throw new CommandSyntaxException(Component.literal("Cannot place blocks outside the world"));
        if (level.getBlockState(pos) == state || !level.setBlock(pos, state, Block.UPDATE_ALL)) {
            throw new CommandSyntaxException(Component.literal("Could not set the block"));
        }
        c.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    /** Gives the effect for the seconds (30 by default, a tick for an instant one) through each target's addEffect. */
    private static int effect(CommandContext<CommandSourceStack> c, Integer seconds, int amplifier, boolean hideParticles) throws CommandSyntaxException {
        Identifier id = IdentifierArgument.getId(c, "effect");
        Holder<MobEffect> effect = holder(BuiltInRegistries.MOB_EFFECT, id, "effect");
        // For an effect with a duration, the seconds always become seconds × 20 ticks here, so
        // "/effect give @s instant_health 3" lasts 60 ticks. The game takes the given number as
        // ticks for an instant effect, so the same command would last 3 ticks. The game also
        // accepts "infinite", which this argument does not.
        int ticks = seconds != null ? seconds * 20 : effect.value().isInstantenous() ? 1 : 600;
        int applied = 0;
        for (Entity entity : EntityArgument.getEntities(c, "targets")) {
            if (entity instanceof LivingEntity living
                    && living.addEffect(new MobEffectInstance(effect, ticks, amplifier, false, !hideParticles), c.getSource().getEntity())) {
                applied++;
            }
        }
        if (applied == 0) throw new CommandSyntaxException(Component.literal("Unable to apply this effect (target is either immune to effects, or has something stronger)"));
        int count = applied;
        c.getSource().sendSuccess(() -> Component.literal("Applied effect " + id + " to " + count + " target(s)"), true);
        return applied;
    }

    /** Clears every effect, or the one named, through each target's removeAllEffects or removeEffect. */
    private static int clear(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets, Identifier id) throws CommandSyntaxException {
        Holder<MobEffect> effect = id == null ? null : holder(BuiltInRegistries.MOB_EFFECT, id, "effect");
        int cleared = 0;
        for (Entity entity : targets) {
            if (entity instanceof LivingEntity living && (effect == null ? living.removeAllEffects() : living.removeEffect(effect))) cleared++;
        }
        if (cleared == 0) throw new CommandSyntaxException(Component.literal(effect == null ? "Target has no effects to remove"
                : "Target doesn't have the requested effect"));
        int count = cleared;
        c.getSource().sendSuccess(() -> Component.literal((effect == null ? "Removed every effect from " : "Removed effect " + id + " from ")
                + count + " target(s)"), true);
        return cleared;
    }

    /** Shows a game rule's value, or sets it from the text as the rule's own argument reads it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int gamerule(CommandContext<CommandSourceStack> c, String text) throws CommandSyntaxException {
        Identifier id = IdentifierArgument.getId(c, "rule");
        GameRule rule = entry(Registry.forKey(Registries.GAME_RULE), id, "game rule");
        var rules = c.getSource().getServer().getGlobalGameRules();
        if (text == null) {
            Object value = rules.get(rule);
            c.getSource().sendSuccess(() -> Component.literal("Gamerule " + id + " is currently set to: " + value), false);
            return 1;
        }
        com.mojang.brigadier.StringReader reader = new com.mojang.brigadier.StringReader(text);
        Object value = rule.argument().parse(reader);
        if (reader.canRead()) throw com.mojang.brigadier.exceptions.CommandSyntaxException.at(reader, "Expected the end of the value");
        rules.set(rule, value);
        c.getSource().sendSuccess(() -> Component.literal("Gamerule " + id + " is now set to: " + value), true);
        return 1;
    }

    /** Hurts the target by the amount with the damage type, dealt by the entity (direct and causing) when one is named. */
    private static int damage(CommandContext<CommandSourceStack> c, Identifier type, Entity by) throws CommandSyntaxException {
        Entity target = EntityArgument.getEntity(c, "target");
        float amount = com.mojang.brigadier.arguments.FloatArgumentType.getFloat(c, "amount");
        Holder<net.minecraft.world.damagesource.DamageType> holder = c.getSource().getLevel().registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE).get(type).orElseThrow(() -> new CommandSyntaxException(Component.literal("Unknown damage type " + type)));
        if (!target.hurtServer((ServerLevel) target.level(), new net.minecraft.world.damagesource.DamageSource(holder, by, by), amount))
            throw new CommandSyntaxException(Component.literal("Target either is invulnerable to that type of damage or is a player in creative/spectator mode"));
        c.getSource().sendSuccess(() -> Component.literal("Applied " + amount + " damage to " + target.getName().getString()), true);
        return 1;
    }

    /** Puts the players in the game mode ({@code survival}, {@code creative}, {@code adventure} or {@code spectator}). */
    private static int gameMode(CommandContext<CommandSourceStack> c, Collection<ServerPlayer> targets) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "gamemode");
        net.minecraft.world.level.GameType mode = java.util.Arrays.stream(net.minecraft.world.level.GameType.values())
                .filter(type -> type.name().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new CommandSyntaxException(Component.literal("Unknown game mode: " + name)));
        String shown = name.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + name.substring(1).toLowerCase(java.util.Locale.ROOT) + " Mode";
        for (ServerPlayer player : targets) {
            // The game's /gamemode changes only players not already in that mode. It sends a
            // message and counts a player only when the mode changed. This stub calls
            // changeGameModeForPlayer for every target, messages each one, and returns every
            // target. So two players already in creative still give 2 here, where the game would
            // report a failure.
            player.gameMode.changeGameModeForPlayer(mode);
            c.getSource().sendSuccess(() -> Component.literal(player == c.getSource().getEntity() ? "Set own game mode to " + shown
                    : "Set " + player.getName().getString() + "'s game mode to " + shown), true);
        }
        return targets.size();
    }

    private static int kill(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets) {
        for (Entity entity : targets) entity.kill((ServerLevel) entity.level());
        c.getSource().sendSuccess(() -> Component.literal("Killed " + names(targets)), true);
        return targets.size();
    }

    private static int teleport(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets, ServerLevel level, Vec3 to) {
        for (Entity entity : targets) entity.teleportTo(level, to.x, to.y, to.z, Set.of(), entity.getYRot(), entity.getXRot(), true);
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + names(targets) + " to " + to.x + ", " + to.y + ", " + to.z), true);
        return targets.size();
    }

    /** Sets the time of day of every level. */
    private static int time(CommandContext<CommandSourceStack> c, int time) {
        for (ServerLevel level : c.getSource().getServer().getAllLevels()) level.setDayTime(time);
        c.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
        // The game's /time set returns the source level's time of day modulo 24000 after the
        // change. This stub returns the value given, so "/time set 30000" returns 30000 here,
        // where the game would return 6000.
        return time;
    }

    /** Sets the overworld's weather, as the game's {@code /weather}. */
    private static int weather(CommandContext<CommandSourceStack> c, boolean rain, boolean thunder, String name) {
        c.getSource().getServer().overworld().setWeatherParameters(rain, thunder);
        c.getSource().sendSuccess(() -> Component.literal("Set the weather to " + name), true);
        return 1;
    }

    /** Tells the time of day of the source's level, as the game's {@code /time query daytime}. */
    private static int dayTime(CommandContext<CommandSourceStack> c) {
        int time = (int) (c.getSource().getLevel().getDayTime() % 24000L);
        c.getSource().sendSuccess(() -> Component.literal("The time is " + time), false);
        return time;
    }

    /** Palladium's /superpower: grants or takes the power through each entity's superpower handler. */
    private static int superpower(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets, boolean add) throws CommandSyntaxException {
        Identifier id = IdentifierArgument.getId(c, "power");
        Holder<Power> power = holder(Registry.forKey(PalladiumRegistryKeys.POWER), id, "power");
        int changed = 0;
        for (Entity entity : targets) {
            if (!(entity instanceof LivingEntity)) continue;
            var handler = PalladiumEntityData.get(entity, PalladiumEntityDataTypes.SUPERPOWER_HANDLER.get());
            if (add ? handler.add(power) : handler.remove(power)) changed++;
        }
        if (changed == 0) throw new CommandSyntaxException(Component.literal(add ? "The entity already has the power " + id : "The entity doesn't have the power " + id));
        c.getSource().sendSuccess(() -> Component.literal((add ? "Added the power " + id + " to " : "Removed the power " + id + " from ") + names(targets)), true);
        return changed;
    }

    /** A block state as the game writes it: {@code <block id>} or {@code <block id>[<property>=<value>,...]}. */
    private static BlockState blockState(String text) throws CommandSyntaxException {
        int open = text.indexOf('[');
        if (open >= 0 && !text.endsWith("]")) throw new CommandSyntaxException(Component.literal("Expected ']' to close the block's properties"));
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        com.google.gson.JsonObject properties = new com.google.gson.JsonObject();
        Identifier id = Identifier.tryParse(open < 0 ? text : text.substring(0, open));
        if (id == null) throw new CommandSyntaxException(Component.literal("Invalid ID"));
        entry(BuiltInRegistries.BLOCK, id, "block");
        json.addProperty("Name", id.toString());
        for (String pair : open < 0 ? new String[0] : text.substring(open + 1, text.length() - 1).split(",")) {
            if (!pair.isBlank()) properties.addProperty(pair.split("=", 2)[0].strip(), pair.contains("=") ? pair.split("=", 2)[1].strip() : "");
        }
        json.add("Properties", properties);
        return BlockState.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json).getOrThrow(error -> new CommandSyntaxException(Component.literal(error)));
    }

    private static <T> T entry(Registry<T> registry, Identifier id, String what) throws CommandSyntaxException {
        if (!registry.containsKey(id)) throw new CommandSyntaxException(Component.literal("Unknown " + what + " '" + id + "'"));
        return registry.getValue(id);
    }

    /** The target's value of the attribute, with every modifier on it. */
    private static int attribute(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Identifier id = IdentifierArgument.getId(c, "attribute");
        Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute = holder(BuiltInRegistries.ATTRIBUTE, id, "attribute");
        Entity entity = EntityArgument.getEntity(c, "target");
        if (!(entity instanceof LivingEntity living) || living.getAttribute(attribute) == null)
            throw new CommandSyntaxException(Component.literal("Entity " + entity.getName().getString() + " has no attribute " + id));
        double value = living.getAttributeValue(attribute);
        c.getSource().sendSuccess(() -> Component.literal("Value of attribute " + id + " for entity " + entity.getName().getString() + " is " + value), false);
        return (int) value;
    }

    /** Sets the base value of the target's attribute; its modifiers stay. */
    private static int setBaseAttribute(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Identifier id = IdentifierArgument.getId(c, "attribute");
        Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute = holder(BuiltInRegistries.ATTRIBUTE, id, "attribute");
        Entity entity = EntityArgument.getEntity(c, "target");
        if (!(entity instanceof LivingEntity living) || living.getAttribute(attribute) == null)
            throw new CommandSyntaxException(Component.literal("Entity " + entity.getName().getString() + " has no attribute " + id));
        double value = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(c, "value");
        living.getAttribute(attribute).setBaseValue(value);
        c.getSource().sendSuccess(() -> Component.literal("Base value for attribute " + id + " for entity " + entity.getName().getString() + " set to " + value), false);
        return 1;
    }

    private static <T> Holder<T> holder(Registry<T> registry, Identifier id, String what) throws CommandSyntaxException {
        return registry.get(id).orElseThrow(() -> new CommandSyntaxException(Component.literal("Unknown " + what + " '" + id + "'")));
    }

    private static String names(Collection<? extends Entity> targets) {
        return targets.size() == 1 ? targets.iterator().next().getName().getString() : targets.size() + " entities";
    }
}
