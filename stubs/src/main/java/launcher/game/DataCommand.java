// Part of the stand-in host: the game's /data get entity, which prints an entity's saved data.
package launcher.game;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * {@code /data get entity <target> [<path>]}, for operators (level 2): the entity's saved data, or the
 * value at a path of names and list indices ({@code Health}, {@code Pos[1]}, {@code a."b:c"}), written
 * as the game writes NBT text.
 */
final class DataCommand {
    private DataCommand() {
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("data").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("get").then(literal("entity").then(argument("target", EntityArgument.entity())
                        .executes(c -> get(c, null))
                        .then(argument("path", StringArgumentType.greedyString()).executes(c -> get(c, StringArgumentType.getString(c, "path"))))))));
    }

    private static int get(CommandContext<CommandSourceStack> c, String path) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(c, "target");
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
        entity.saveWithoutId(output);
        Tag found = output.buildResult();
        if (path != null) {
            for (String step : steps(path)) {
                if (step.startsWith("[")) {
                    int index = Integer.parseInt(step.substring(1, step.length() - 1));
                    found = found instanceof ListTag list && index >= -list.size() && index < list.size() ? list.get(index < 0 ? list.size() + index : index) : null;
                } else {
                    found = found instanceof CompoundTag compound ? compound.get(step) : null;
                }
                if (found == null) throw new CommandSyntaxException(Component.literal("Found no elements matching " + path));
            }
        }
        String text = write(found);
        c.getSource().sendSuccess(() -> Component.literal(entity.getName().getString() + " has the following entity data: " + text), false);
        return 1;
    }

    /** The path's names (quoted where they hold a colon or a dot) and {@code [index]} parts, in order. */
    private static List<String> steps(String path) throws CommandSyntaxException {
        List<String> steps = new ArrayList<>();
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\.?(\"[^\"]*\"|\\[-?\\d+]|[^.\\[\\]\"]+)").matcher(path);
        int end = 0;
        while (matcher.find() && matcher.start() == end && (end > 0 || !matcher.group().startsWith("."))) {
            String step = matcher.group(1);
            steps.add(step.startsWith("\"") ? step.substring(1, step.length() - 1) : step);
            end = matcher.end();
        }
        if (end != path.length()) throw new CommandSyntaxException(Component.literal("Invalid NBT path element"));
        return steps;
    }

    /** The tag as NBT text: {@code {key: value}} (a key quoted where it holds other than letters, digits and ._+-), {@code [a, b]}, quoted strings, numbers with their type's suffix. */
    private static String write(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            return compound.keySet().stream().map(key -> (key.matches("[A-Za-z0-9._+-]+") ? key : quote(key)) + ": " + write(compound.get(key))).collect(Collectors.joining(", ", "{", "}"));
        }
        if (tag instanceof ListTag list) return list.stream().map(DataCommand::write).collect(Collectors.joining(", ", "[", "]"));
        var number = NbtOps.INSTANCE.getNumberValue(tag).result();
        if (number.isPresent()) {
            Number value = number.get();
            String suffix = value instanceof Double ? "d" : value instanceof Float ? "f" : value instanceof Byte ? "b"
                    : value instanceof Short ? "s" : value instanceof Long ? "L" : "";
            return value + suffix;
        }
        return NbtOps.INSTANCE.getStringValue(tag).result().map(DataCommand::quote).orElse(String.valueOf(tag));
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
