/*
 * Adds a /shapeshift command that stores an appearance string for one of five slots in a
 * per-player attachment. Tab completion offers the entity type ids that EntityFormAbility can
 * resolve to a form. The command only succeeds when the player's root shapeshift ability is
 * enabled and the chosen slot's ability is unlocked. The appearance must look like a player name
 * or be a resolvable namespaced id.
 */
package net.fenvilia.power;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ability.utility.EntityFormAbility;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

public final class ShapeshiftCommands {
    private ShapeshiftCommands() {
    }

    /**
     * Only hooks the commands event, so it has to be called before the server fires
     * RegisterCommandsEvent for the command to exist.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((final RegisterCommandsEvent event) -> event.getDispatcher().register(Commands.literal("shapeshift")
                .then(Commands.argument("slot", IntegerArgumentType.integer(1, 5))
                        .then(Commands.argument("appearance", StringArgumentType.greedyString())
                                .suggests((context, builder) -> {
                                    // Suggestions list every entity type whose id resolves to a
                                    // form and whose id starts with the text typed so far.
                                    BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                                            .filter(id -> EntityFormAbility.resolve(id.toString()) != null)
                                            .map(Object::toString).filter(id -> id.startsWith(builder.getRemaining()))
                                            .forEach(builder::suggest);
                                    return builder.buildFuture();
                                })
                                .executes(context -> {
                                    // A non-player command source fails here with a command
                                    // exception.
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    int slot = IntegerArgumentType.getInteger(context, "slot");
                                    // The slot number picks the ability key. For example, slot 3
                                    // reads "shapeshift_slot3_dummy".
                                    AbilityInstance<?> unlocked = AbilityReference.parse("fenvilia:special_power/shapeshift#shapeshift_slot" + slot + "_dummy").getInstance(player);
                                    AbilityInstance<?> root = AbilityReference.parse("fenvilia:special_power/shapeshift#shapeshift_dummy").getInstance(player);
                                    String name = StringArgumentType.getString(context, "appearance");
                                    // Accepts either a player name or a namespaced entity id that can be resolved to a form
                                    if (root == null || !root.isEnabled() || unlocked == null || !unlocked.isUnlocked()
                                            || !(name.matches("[A-Za-z0-9_]{1,16}") || name.contains(":") && EntityFormAbility.resolve(name) != null)) {
                                        // Player names must be 1 to 16 letters, digits or
                                        // underscores, such as "Steve_01". An id like
                                        // "minecraft:pig" passes only if it resolves to a form.
                                        // Anything else, or a locked slot, returns 0.
                                        context.getSource().sendFailure(Component.literal("Unlock this Shapeshift slot and use a player name or supported living entity ID."));
                                        return 0;
                                    }
                                    // Overwrites any previous appearance in that slot. A
                                    // name-shaped string is stored without checking that such a
                                    // player exists.
                                    PlayerAttachments.set(player, "fenvilia:shapeshift/slot" + slot, name);
                                    // The confirmation is sent only to the source and is not
                                    // broadcast to operators.
                                    context.getSource().sendSuccess(() -> Component.literal("Shapeshift slot " + slot + ": " + name).withStyle(ChatFormatting.GRAY), false);
                                    return 1;
                                })))));
    }
}
