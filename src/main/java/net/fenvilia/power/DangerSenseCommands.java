/*
 * Adds /dangerSense chance <percent>, which stores a player's evasion chance after checking it
 * against that player's stored maximum.
 */
package net.fenvilia.power;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.power.PowerUtil;

public final class DangerSenseCommands {
    public static final String POWER = "fenvilia:special_power/danger_sense";

    private DangerSenseCommands() {
    }

    /**
     * Brigadier already limits the argument to 0–100; setChance then applies the per-player
     * maximum.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> event.getDispatcher().register(
                Commands.literal("dangerSense").then(Commands.literal("chance")
                        .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                .executes(context -> setChance(context.getSource().getPlayerOrException(),
                                        IntegerArgumentType.getInteger(context, "percent")))))));
    }

    /**
     * Fails when the player lacks the power, when danger_sense_dummy is locked or when chance is
     * above the stored maximum. A failure shows the maximum and returns 0, and a success stores
     * the chance and returns 1.
     */
    public static int setChance(ServerPlayer player, int chance) {
        var instance = PowerUtil.getPowerHandler(player).getPowerInstance(Identifier.parse(POWER));
        int maximum = PlayerAttachments.get(player, "fenvilia:danger_sense/max");
        if (instance == null || !instance.getAbilities().get("danger_sense_dummy").isUnlocked() || chance < 0 || chance > maximum) {
            player.sendOverlayMessage(Component.literal("Danger Sense maximum evasion chance: " + maximum + "%."));
            return 0;
        }
        PlayerAttachments.set(player, "fenvilia:danger_sense/chance", chance);
        player.sendOverlayMessage(Component.literal("Danger Sense chance: " + chance + "%."));
        return 1;
    }
}
