/*
 * Adds /creation <slot> <item>, which asks CreationAbility to set the item a Creation slot
 * produces. The reply either lists the rules the choice failed or names the chosen item with its
 * stamina cost.
 */
package net.fenvilia.power;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.power.ability.utility.CreationAbility;

/** Command for choosing the item a Creation slot produces. */
public final class CreationCommands {
    private CreationCommands() {
    }

    public static void register() {
        // The argument limits slot to 1 through 5. Suggestions list every registered item id, but
        // select decides which items are accepted.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(Commands.literal("creation").then(Commands.argument("slot", IntegerArgumentType.integer(1, 5)).then(Commands.argument("item", IdentifierArgument.id()).suggests((context, builder) -> {
            BuiltInRegistries.ITEM.keySet().forEach(id -> builder.suggest(id.toString()));
            return builder.buildFuture();
        }).executes(context -> {
            var user = context.getSource().getPlayerOrException();
            int slot = IntegerArgumentType.getInteger(context, "slot");
            var item = IdentifierArgument.getId(context, "item");
            // A false result can come from a locked slot, a disallowed item or complexity above
            // the user's limit, so the message names all three and shows the current limit.
            if (!CreationAbility.select(user, slot, item)) {
                context.getSource().sendFailure(Component.literal("Cannot select that item: Creation/slot must be unlocked, the item must be allowed, and its complexity must fit your limit (" + CreationAbility.limit(user) + ")."));
                return 0;
            }
            // The cost is read through the slot's configured entry for the chosen item and shown
            // alongside it.
            context.getSource().sendSuccess(() -> Component.literal("Creation slot " + slot + ": " + item
                    + " | Stamina: " + CreationAbility.configured(user, slot).staminaCost(item))
                    .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            return 1;
        })))));
    }
}
