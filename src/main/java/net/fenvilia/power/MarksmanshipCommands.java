/*
 * Registers the marksmanship aimbot command tree, whose subcommands store an aiming mode in the
 * player's marksmanship attachments. set runs only when the player holds the marksmanship power,
 * has no genetic destabilizer effect and has at least 200 skill points. The four fixed literals
 * map to modes 0-3 by array position, and custom maps to mode 4 together with a stored entity type
 * id.
 */
package net.fenvilia.power;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;

public final class MarksmanshipCommands {
    private MarksmanshipCommands() {}

    public static void register() {
        // Commands are added each time RegisterCommandsEvent fires, so register must be called
        // before that event for the tree to exist.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
            var aim = Commands.literal("aimbot");
            String[] modes = {"off", "player", "nonPlayer", "all"};
            for (int i = 0; i < modes.length; i++) {
                // mode copies the loop index into an effectively final local, so each lambda
                // captures its own value; nonPlayer, for example, runs with 2.
                int mode = i;
                aim.then(Commands.literal(modes[i]).executes(c -> set(c.getSource(), "aimbot", mode, null)));
            }
            aim.then(Commands.literal("custom").then(Commands.argument("entity", IdentifierArgument.id())
                    .suggests((context, builder) -> {
                        // Suggestions list every registered entity type, but any identifier
                        // parses; set rejects identifiers that are not registered.
                        BuiltInRegistries.ENTITY_TYPE.keySet().forEach(id -> builder.suggest(id.toString()));
                        return builder.buildFuture();
                    })
                    .executes(c -> set(c.getSource(), "aimbot", 4, IdentifierArgument.getId(c, "entity")))));
            event.getDispatcher().register(Commands.literal("marksmanship").then(aim));
        });
    }

    private static int set(CommandSourceStack source, String setting, int value, Identifier custom)
            throws CommandSyntaxException {
        var player = source.getPlayerOrException();
        PowerInstance power = PowerUtil.getPowerHandler(player)
                .getPowerInstance(Identifier.parse("fenvilia:special_power/marksmanship"));
        String required = setting.equals("aimbot") ? "aimbot_dummy" : "recoil_control_dummy";
        // Returns 0 with one shared failure message when the power is missing, the destabilizer
        // effect is active, or skill points are below 200.
        if (power == null || player.hasEffect(SerumEffects.GENETIC_DESTABILIZER)
                || (int) PlayerAttachments.get(player, "fenvilia:marksmanship/skillpoints") < 200) {
            source.sendFailure(Component.literal("Unlock the required Marksmanship technique first."));
            return 0;
        }
        // The custom type is checked before anything is written, so an unknown type leaves both
        // attachments unchanged.
        if (custom != null && !BuiltInRegistries.ENTITY_TYPE.containsKey(custom)) {
            source.sendFailure(Component.literal("Unknown entity type: " + custom));
            return 0;
        }
        if (custom != null) PlayerAttachments.set(player, "fenvilia:marksmanship/custom_entity", custom.toString());
        PlayerAttachments.set(player, "fenvilia:marksmanship/" + setting, value);
        // The label indexes a second array by value, so mode 1 shows players; custom shows the
        // entity id, and a recoil setting would show on or off.
        String label = setting.equals("recoil") ? (value == 0 ? "off" : "on")
                : (custom != null ? custom.toString() : (new String[]{"off", "players", "mobs", "all"})[value]);
        source.sendSuccess(() -> Component.literal("Marksmanship " + setting + ": " + label)
                .withStyle(ChatFormatting.GOLD), false);
        return 1;
    }
}
