/*
 * Registers attribute limiter commands, one per stat, that store a 0-100 amount in a player
 * attachment.
 */
package net.fenvilia.power;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.power.PowerUtil;

public final class AttributeLimiterCommands {
	private AttributeLimiterCommands() {}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
			// Registered both as /fenvilia attributeLimiter and as a standalone root literal,
			// sharing the same subcommands.
			event.getDispatcher().register(Commands.literal("fenvilia").then(options("attributeLimiter")));
			event.getDispatcher().register(options("Fenvilia.attributeLimiter"));
		});
	}

	/**
	 * Builds one literal per stat, each taking an amount from 0 to 100, so the same tree can be
	 * attached under both roots.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> options(String name) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(name);
		for (String stat : new String[]{ "strength", "speed", "jump_boost", "agility", "flight" }) {
			root.then(Commands.literal(stat).then(Commands.argument("amount", IntegerArgumentType.integer(0, 100)).executes(context -> {
				// Throws a command syntax error when the source is not a player, so a console
				// source gets an error instead of a result.
				var player = context.getSource().getPlayerOrException();
				var powers = PowerUtil.getPowerHandler(player);
				// Only players holding the fenvilia:attributes power can set a limiter; the value
				// is stored per stat.
				if (powers.getPowerInstance(Identifier.parse("fenvilia:attributes")) == null) {
					context.getSource().sendFailure(Component.literal("You need Fenvilia powers to use the attribute limiter."));
					return 0;
				}
				int amount = IntegerArgumentType.getInteger(context, "amount");
				// The key is built from the stat literal, so strength becomes
				// fenvilia:attribute_limiter/strength.
				PlayerAttachments.set(player, "fenvilia:attribute_limiter/" + stat, amount);
				// Passing false keeps the confirmation from being broadcast to other operators;
				// the command returns 1 on success and 0 on failure.
				context.getSource().sendSuccess(() -> Component.literal(stat + " limiter: " + amount + " stat points suppressed. 0 disables the limiter.").withColor(0x99CCFF), false);
				return 1;
			})));
		}
		return root;
	}
}
