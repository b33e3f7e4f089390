/*
 * Registers a poyhug command with one subcommand per color target, each taking a color id word,
 * and applies the chosen color to a player attachment. Suggestions list the color ids that start
 * with the typed text. Execution calls apply, which checks for the server side, the held device,
 * and an offhand item that matches the color's item. On success, apply writes the color value,
 * removes up to the color's charge count of that item type, messages the player, and then deals
 * cell destruction damage equal to the target's damage amount.
 */
package net.fenvilia.item;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

public final class ColorManipulators {
    private ColorManipulators() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ColorManipulators::commands);
    }

    private static void commands(RegisterCommandsEvent event) {
        // The set of subcommands comes from the color target registry contents at the moment this
        // event fires.
        var root = Commands.literal("poyhug");
        for (RegistryEntries.ColorTarget target : FenviliaRegistries.COLOR_TARGETS.entries().values()) {
            root.then(Commands.literal(target.command())
                    .then(Commands.argument("color", StringArgumentType.word())
                            .suggests((context, builder) -> {
                                for (RegistryEntries.PowerColor color : FenviliaRegistries.COLORS.entries().values()) {
                                    if (color.id().startsWith(builder.getRemaining())) builder.suggest(color.id());
                                }
                                return builder.buildFuture();
                            })
                            .executes(context -> apply(
                                    context.getSource().getPlayerOrException(),
                                    target.id(),
                                    StringArgumentType.getString(context, "color")) ? 1 : 0)));
        }
        event.getDispatcher().register(root);
    }

    public static boolean apply(Player player, String targetId, String colorId) {
        // A call on the client returns false without sending any message.
        if (!(player.level() instanceof ServerLevel level)) return false;
        if (!PoyhugDevice.available(player)) return reject(player, "You don't have P.O.Y.H.U.G in hand!");

        RegistryEntries.ColorTarget target = FenviliaRegistries.COLOR_TARGETS.byId(targetId).orElse(null);
        RegistryEntries.PowerColor color = FenviliaRegistries.COLORS.byId(colorId).orElse(null);
        ItemStack stack = player.getOffhandItem();
        // An unknown target or color id, an empty offhand, or an offhand item whose registry key
        // string differs from the color's item all give the same message.
        if (target == null || color == null || stack.isEmpty()
                || !BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(color.item())) {
            return reject(player, "You don't have the right Color Manipulator in your offhand!");
        }

        // The damage type is looked up before any state changes, so a missing damage type throws
        // before the attachment is written or any items are removed.
        Holder.Reference<DamageType> damage = level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:cell_destruction")));
        player.setData(PlayerAttachments.type(target.attachment()), color.value());
        var consumedItem = stack.getItem();
        // Matching is by item type, not by the offhand stack itself, so charges can come from any
        // slot holding that item, and the craft slots are searched as well.
        player.getInventory().clearOrCountMatchingItems(
                candidate -> candidate.is(consumedItem), color.charges(), player.inventoryMenu.getCraftSlots());
        // The menus are broadcast and refreshed so the client's inventory view shows the removed
        // items.
        player.containerMenu.broadcastChanges();
        player.inventoryMenu.slotsChanged(player.getInventory());
        player.sendSystemMessage(Component.literal("Manipulated " + target.name() + " Colors to " + color.name())
                .withColor(color.messageRgb()));
        // Damage comes last, after the color has been set and the items removed.
        player.hurtServer(level, new DamageSource(damage), target.damage());
        return true;
    }

    private static boolean reject(Player player, String message) {
        // 0xFF5555 is the red used for every rejection message.
        player.sendSystemMessage(Component.literal(message).withColor(0xFF5555));
        return false;
    }
}
