/*
 * Registers the gamemaster-only /fenvilia admin commands and the player-state changes behind them.
 * max raises the four development values to 1.0, sets maximum stamina to 1000, refills current
 * stamina and lifts each owned skillpoint currency to at least 1000. refill copies maximum stamina
 * into current stamina. reroll replaces one of slots 1-3 with a random eligible special power id.
 * Each command returns the number of players it changed.
 */
package net.fenvilia.power;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.genetics.UniquePowerData;
import net.fenvilia.power.stockpile.StockpileData;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.power.PowerUtil;

public final class AdminCommands {
    private AdminCommands() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(Commands.literal("fenvilia")
                .then(Commands.literal("admin").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("max").then(Commands.argument("targets", EntityArgument.players()).executes(c -> { Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets"); targets.forEach(AdminCommands::max); c.getSource().sendSuccess(() -> Component.literal("Max development, 1000 Max/current stamina and skillpoints applied to " + targets.size() + " player(s). Skills still require normal purchases."), true); return targets.size(); })))
                .then(Commands.literal("refill").then(Commands.argument("targets", EntityArgument.players()).executes(c -> { Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets"); targets.forEach(AdminCommands::refill); c.getSource().sendSuccess(() -> Component.literal("Stamina refilled for " + targets.size() + " player(s)."), true); return targets.size(); })))
                .then(Commands.literal("reroll_special_power").then(Commands.argument("slot", IntegerArgumentType.integer(1, 3)).then(Commands.argument("targets", EntityArgument.players()).executes(c -> { int changed = 0; for (ServerPlayer player : EntityArgument.getPlayers(c, "targets")) if (reroll(player, IntegerArgumentType.getInteger(c, "slot"))) changed++; else c.getSource().sendFailure(Component.literal("Cannot reroll " + player.getName().getString() + ": slot is empty/unique or no replacement is available.")); int count = changed; if (count > 0) c.getSource().sendSuccess(() -> Component.literal("Special power rerolled for " + count + " player(s)."), true); return count; })))))));
    }

    public static void max(ServerPlayer player) {
        for (String group : List.of("offense", "defense", "agility", "speed")) PlayerAttachments.set(player, "fenvilia:" + group + "/development", 1.0F);
        PlayerAttachments.set(player, "fenvilia:stamina/max", 1000);
        refill(player);
        // A set, so a currency shared by several owned powers is raised only once.
        HashSet<String> currencies = new HashSet<>();
        for (RegistryEntries.SpecialPower power : FenviliaRegistries.SPECIAL_POWERS.entries().values()) if (PowerUtil.hasPower(player, Identifier.parse(power.power()))) currencies.add(power.skillpointsAttachment());
        if (PowerUtil.hasPower(player, Identifier.parse("fenvilia:misc/combat_specialist"))) currencies.add("fenvilia:combat_specialist/skillpoints");
        // Only currencies whose attachment type is registered and that currently hold an Integer
        // are touched, and Math.max never lowers a balance: 1500 stays 1500, while 200 becomes
        // 1000.
        for (String currency : currencies) if (NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(Identifier.parse(currency)) && PlayerAttachments.get(player, currency) instanceof Integer points) PlayerAttachments.set(player, currency, Math.max(points, 1000));
    }

    public static void refill(ServerPlayer player) {
        // Copies maximum stamina into current stamina, so right after max the current value is
        // 1000.
        PlayerAttachments.set(player, "fenvilia:stamina", (Integer) PlayerAttachments.get(player, "fenvilia:stamina/max"));
    }

    public static boolean reroll(ServerPlayer player, int slot) {
        // Rechecked here because reroll is public and can be called without the command's 1-3
        // argument bound.
        if (slot < 1 || slot > 3) return false;
        int previous = (Integer) PlayerAttachments.get(player, UniquePowerData.slot(slot));
        // Slots holding 0 or 25, or a power id that UniquePowerData marks unique, are never
        // rerolled.
        if (previous == 0 || previous == 25 || UniquePowerData.unique(previous)) return false;
        HashSet<Integer> owned = new HashSet<>();
        // Ids in slots 1-13, plus the temporary special power value, are added to owned and so
        // excluded from the candidates; the reroll never hands out an id already held there.
        for (int index = 1; index <= 13; index++) owned.add((Integer) PlayerAttachments.get(player, UniquePowerData.slot(index)));
        owned.add((Integer) PlayerAttachments.get(player, "fenvilia:px/special_power_temp"));
        List<Integer> candidates = FenviliaRegistries.randomlyAssignablePowerIds().stream().filter(id -> id != 0 && !owned.contains(id)).filter(id -> UniquePowerData.available(player, id) && StockpileData.canRandomlyAssign(player, id)).toList();
        if (candidates.isEmpty()) return false;
        int chosen = candidates.get(player.getRandom().nextInt(candidates.size()));
        // Drawing 25 or a unique id also needs its claim to succeed. If the claim fails, the slot
        // is left unchanged and false is returned, with no second draw.
        if (chosen == 25 && !StockpileData.claim(player)) return false;
        if (UniquePowerData.unique(chosen) && !UniquePowerData.claim(player, chosen)) return false;
        GeneticPowers.replaceSpecialPower(player, slot, chosen, true);
        return true;
    }
}
