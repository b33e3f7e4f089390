/*
 * Registers a Brigadier command tree when NeoForge fires its command registration event;
 * register() only adds the listener, so it must be called before that event fires. Both
 * subcommands sit under the "admin" literal, which requires gamemaster permission. "admin assign
 * <player> <slot>" gives the special power with id 29 to one player in slot 1 to 3 through
 * UniquePowerData.assign. "admin owner" reports the owner UUID stored for that id, or
 * "Unassigned".
 */
package net.fenvilia.power.genetics;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class PowerManipulationCommands {
    private PowerManipulationCommands() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> e.getDispatcher().register(
            Commands.literal("powerManipulation")
                .then(Commands.literal("admin").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("assign").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 3)).executes(c -> {
                            ServerPlayer player = EntityArgument.getPlayer(c, "player");
                            // The success message is sent, and broadcast to operators by the true
                            // flag, only when assign reports success; returning 0 tells Brigadier
                            // the command failed.
                            boolean result = UniquePowerData.assign(player, IntegerArgumentType.getInteger(c, "slot"));
                            if (result) c.getSource().sendSuccess(() -> Component.literal("Power Manipulation assigned to " + player.getName().getString() + ". Previous ownership is revoked."), true);
                            return result ? 1 : 0;
                        }))))
                    .then(Commands.literal("owner").executes(c -> {
                        // 29 is the Power Manipulation special power id
                        c.getSource().sendSuccess(() -> Component.literal("Power Manipulation owner: " + UniquePowerData.owner(c.getSource().getLevel(), 29).map(Object::toString).orElse("Unassigned")), false);
                        // The owner lookup always reads the overworld's record, so the answer is
                        // the same from any dimension.
                        return 1;
                    }))
                )));
    }
}
