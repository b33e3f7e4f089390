/*
 * Registers the `/cybernetics` command tree: `scan`, `remote_hacker on|off` and `toggle`. `scan`
 * and `hack` both go through `available`, which yields an unlocked ability of the cybernetics
 * power unless the player is under the EMP effect. They then check the ability's type and delegate
 * to it, and every failure becomes a red message with a false result. `toggle` just flips an
 * integer attachment between 0 and 1.
 */
package net.fenvilia.cybernetics;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.ability.utility.EntityScanAbility;
import net.fenvilia.power.ability.utility.RemoteRedstoneAbility;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Commands for cybernetic scanning, remote redstone control and toggling the cybernetic buttons. */
public final class CyberneticCommands {
    private CyberneticCommands() {
    }

    public static void register() {
        // Adds the listener when `register` is called; nothing is registered until then.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
            event.getDispatcher().register(Commands.literal("cybernetics")
                    .then(Commands.literal("scan").executes(c ->
                            scan(c.getSource().getPlayerOrException()) ? 1 : 0))
                    .then(Commands.literal("remote_hacker")
                            .then(Commands.literal("on").executes(c ->
                                    hack(c.getSource().getPlayerOrException(), true) ? 1 : 0))
                            .then(Commands.literal("off").executes(c ->
                                    hack(c.getSource().getPlayerOrException(), false) ? 1 : 0)))
                    .then(Commands.literal("toggle").executes(c -> {
                        ServerPlayer player = c.getSource().getPlayerOrException();
                        // A previous value of 0 becomes 1 ("hidden"), and any other value becomes
                        // 0 ("shown").
                        int previous = (Integer) PlayerAttachments.get(player, "fenvilia:cybernetics/toggle");
                        PlayerAttachments.set(player, "fenvilia:cybernetics/toggle", previous == 0 ? 1 : 0);
                        player.sendSystemMessage(Component.literal(
                                previous == 0 ? "Cybernetic buttons hidden." : "Cybernetic buttons shown."));
                        return 1;
                    })));
        });
    }

    /**
     * Returns null for the EMP effect, a missing handler, a missing power, a missing ability or a
     * locked ability. Callers collapse all of these into one "must be installed" message.
     */
    private static AbilityInstance<?> available(Player player, String id) {
        if (player.hasEffect(SerumEffects.ELECTROMAGNETIC_PULSE)) return null;
        EntityPowerHandler handler = PowerUtil.getPowerHandler(player);
        PowerInstance power = handler == null ? null : handler.getPowerInstance(Identifier.parse("fenvilia:cybernetics/cybernetics"));
        AbilityInstance<?> ability = power == null ? null : power.getAbilities().get(id);
        return ability != null && ability.isUnlocked() ? ability : null;
    }

    public static boolean scan(Player player) {
        AbilityInstance<?> ability = available(player, "cortex_stat_scanner");
        // An ability that exists but is not an `EntityScanAbility` is rejected the same way as a
        // missing one.
        if (ability == null || !(ability.getAbility() instanceof EntityScanAbility scan)) {
            return reject(player, "A functioning Data Assessment System must be installed.");
        }
        // `reject` runs only when `scan` returns false, and it returns false itself, so the result
        // is the scan's own.
        return scan.scan(player, ability) || reject(player, "No living target in scanner range.");
    }

    public static boolean hack(Player player, boolean on) {
        // "on" and "off" are separate abilities, `remote_hacker_on` and `remote_hacker_off`, and
        // each must be unlocked on its own.
        AbilityInstance<?> ability = available(player, "remote_hacker_" + (on ? "on" : "off"));
        if (ability == null || !(ability.getAbility() instanceof RemoteRedstoneAbility hack)) {
            return reject(player, "A functioning Remote Override Module must be installed.");
        }
        return hack.activate(player) || reject(player, "Aim at a supported redstone component within range.");
    }

    private static boolean reject(Player player, String message) {
        player.sendSystemMessage(Component.literal(message).withColor(0xFF5555));
        return false;
    }
}
