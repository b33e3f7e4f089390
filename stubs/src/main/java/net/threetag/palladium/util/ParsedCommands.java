// Stand-in for Palladium's ParsedCommands: only the members Fenvilia uses.
package net.threetag.palladium.util;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.server.MinecraftServer;

/** Command lines read from data (one string or a list), run together as a function. */
public class ParsedCommands {
    public static final ParsedCommands EMPTY = new ParsedCommands(List.of());

    public static final Codec<ParsedCommands> CODEC = Codec.either(Codec.STRING, Codec.STRING.listOf()).xmap(
            either -> new ParsedCommands(either.map(List::of, list -> list)),
            commands -> Either.right(commands.commands));

    private final List<String> commands;

    public ParsedCommands(List<String> commands) {
        this.commands = commands.stream().map(line -> line.startsWith("/") ? line.substring(1) : line).toList();
    }

    /** The commands as a function the server can run. */
    public CommandFunction<CommandSourceStack> getCommandFunction(MinecraftServer server) {
        return new CommandFunction<>(this.commands);
    }
}
