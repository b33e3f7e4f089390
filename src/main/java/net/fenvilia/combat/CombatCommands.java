/*
 * Registers the combat program's chat commands and implements what they run: `/poyhug
 * combatProgram` calls `grant`, and `/fenvilia combat remove` and `/fenvilia combat slot <1-5>
 * <technique>` call `remove` and `assign`. `grant` needs the P.O.Y.H.U.G device to be available,
 * then enables the power. `assign` works against the installed power instance and stores a
 * technique's slot value in a per-slot integer attachment. Each failure path sends a red message
 * through `reject` and returns false, so the command reports 0.
 */
package net.fenvilia.combat;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.item.PoyhugDevice;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.registry.CombatRegistry;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Commands for installing, removing and configuring the combat program. */
public final class CombatCommands {
    /**
     * Power id used both to toggle the power and, parsed as an `Identifier`, to look up its
     * instance in `assign`.
     */
    public static final String POWER = "fenvilia:misc/combat_specialist";

    private CombatCommands() {
    }

    public static void register() {
        // The commands exist only if this listener is added before `RegisterCommandsEvent` fires.
        NeoForge.EVENT_BUS.addListener(CombatCommands::commands);
    }

    public static boolean grant(Player player) {
        if (!PoyhugDevice.available(player)) {
            return reject(player, "Hold P.O.Y.H.U.G; it cannot operate during EMP.");
        }
        GeneticPowers.giveBase(player);
        GeneticPowers.setPower(player, POWER, true);
        PlayerAttachments.get(player, "fenvilia:combat_specialist/skillpoints");
        player.sendSystemMessage(Component.literal("Combat program installed."));
        return true;
    }

    public static boolean assign(Player player, int slot, String technique) {
        // Slots run 1 to 5 inclusive. The command argument already enforces this, but direct
        // callers get false here with no message.
        if (slot < 1 || slot > 5) return false;
        EntityPowerHandler handler = PowerUtil.getPowerHandler(player);
        PowerInstance power = handler == null ? null : handler.getPowerInstance(Identifier.parse(POWER));
        if (power == null) {
            return reject(player, "Install the combat program first.");
        }
        // Blocks changes while any enabled ability's key ends in `_slot1` to `_slot5` with at
        // least one character before it, so `x_slot3` matches but `_slot3` alone does not.
        if (power.getAbilities().entrySet().stream().anyMatch(e -> e.getKey().matches(".+_slot[1-5]") && e.getValue().isEnabled())) {
            return reject(player, "Release combat abilities before changing slots.");
        }
        // A value of 0 marks an empty slot, which is what "none" stores. The duplicate check below
        // is skipped in that case, so several slots may be empty.
        int value = 0;
        if (!technique.equals("none")) {
            CombatRegistry.Technique entry = CombatRegistry.TECHNIQUES.byId(technique).orElse(null);
            if (entry == null || entry.passive()) return reject(player, "Choose an active combat technique.");
            // Unlock state is read from the ability keyed by the technique id plus `_skill`.
            AbilityInstance<?> skill = power.getAbilities().get(technique + "_skill");
            if (skill == null || !skill.isUnlocked()) return reject(player, "Unlock this technique in the combat skilltree first.");
            value = entry.slotValue();
            // Example: assigning a technique whose slot value is 3 to slot 2 fails if slot 4
            // already holds 3. Re-assigning it to the slot that already holds it passes, because
            // that slot is skipped.
            for (int other = 1; other <= 5; other++) {
                if (other != slot && (Integer) PlayerAttachments.get(player, "fenvilia:combat_specialist/slot" + other) == value) {
                    return reject(player, "This technique is already assigned to another slot.");
                }
            }
        }
        PlayerAttachments.set(player, "fenvilia:combat_specialist/slot" + slot, value);
        player.sendSystemMessage(Component.literal("Combat slot " + slot + ": " + technique));
        return true;
    }

    /** Removes the combat power; skill points and skilltree unlocks are preserved. */
    public static void remove(Player player) {
        GeneticPowers.setPower(player, POWER, false);
        player.sendSystemMessage(Component.literal("Combat program removed; points and unlocks are preserved."));
    }

    private static boolean reject(Player player, String message) {
        // Red text; the false return lets callers write `return reject(...)`.
        player.sendSystemMessage(Component.literal(message).withColor(0xFF5555));
        return false;
    }

    private static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("poyhug").then(Commands.literal("combatProgram")
                .executes(c -> grant(c.getSource().getPlayerOrException()) ? 1 : 0)));
        event.getDispatcher().register(Commands.literal("fenvilia").then(Commands.literal("combat")
                .then(Commands.literal("remove").executes(c -> { remove(c.getSource().getPlayerOrException()); return 1; }))
                .then(Commands.literal("slot")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 5))
                                .then(Commands.argument("technique", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // "none" is offered whatever has been typed. Technique
                                            // ids are filtered by the typed prefix and exclude
                                            // passive entries, matching `assign`'s rule, but
                                            // unlock state is not checked here.
                                            b.suggest("none");
                                            CombatRegistry.TECHNIQUES.entries().values().stream()
                                                    .filter(t -> !t.passive())
                                                    .map(CombatRegistry.Technique::id)
                                                    .filter(id -> id.startsWith(b.getRemaining()))
                                                    .forEach(b::suggest);
                                            return b.buildFuture();
                                        })
                                        .executes(c -> assign(c.getSource().getPlayerOrException(),
                                                IntegerArgumentType.getInteger(c, "slot"),
                                                StringArgumentType.getString(c, "technique")) ? 1 : 0))))));
    }
}
