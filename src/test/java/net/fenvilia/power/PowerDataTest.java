/*
 * Loads the mod's power data through PowerTestGame.data and checks it against what the code reads:
 * each path in READS must exist as a fenvilia power and hold every listed ability key, with the
 * type its reader casts to. It also checks that every fenvilia power named by the special power
 * registries exists, and that a few special powers keep their numbers. The second test gives a
 * player five special powers through the slot attachments, makes them superhuman, and runs power
 * commands before and after buying the technique each depends on. Each command is judged by the
 * reply in the inbox or by the attachment it changes.
 */
package net.fenvilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvilia.TestGame;
import net.fenvilia.power.ability.utility.RemoteRedstoneAbility;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ability.genetics.BiologicalInteractionAbility;
import net.fenvilia.power.ability.movement.TeleportAbility;
import net.fenvilia.power.ability.utility.CreationAbility;
import net.fenvilia.power.ability.utility.EntityScanAbility;
import net.fenvilia.registry.FenviliaRegistries;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.BeamAbility;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.ability.unlocking.BuyableUnlockingHandler;
import net.threetag.palladium.registry.PalladiumRegistryKeys;
import org.junit.jupiter.api.Test;

/** The power data the code reads by id and key, and the power commands of a superhuman player who holds it. */
class PowerDataTest {
    /** Each power and the ability keys the code reads in it; a key's type is checked where the reader casts it. */
    private static final Map<String, String> READS = Map.ofEntries(
            Map.entry("attributes", "cold_resistance_immunity recovery_1 recovery_7"),
            Map.entry("base_abilities", "development_progress sonic_boom"),
            Map.entry("misc/combat_specialist", "disarm_skill technique_slot1"),
            Map.entry("cybernetics/cybernetics", "bay_left_extension bay_right_runtime cortex_stat_scanner remote_hacker_on remote_hacker_off"),
            Map.entry("cybernetics/octant", "deployment"),
            Map.entry("special_power/biokinesis", "cell_manipulation_dummy shapeshift_dummy cell_manipulation"),
            Map.entry("special_power/cellular_regeneration", "cellular_regeneration2 cellular_regeneration10"),
            Map.entry("special_power/copy", "copy_slots"),
            Map.entry("special_power/creation", "creation_slot1 creation_slot5_dummy creation_mastery_dummy"),
            Map.entry("special_power/cryokinesis", "cryokinesis_dummy absolute_zero_dummy"),
            Map.entry("special_power/danger_sense", "danger_sense_dummy"),
            Map.entry("special_power/dimensional_storage", "storage_slot storage_type storage_slot_1 storage_type_armor dynamic_slot2_dummy"),
            Map.entry("special_power/duplication", "duplication_dummy genetic_replication_dummy remove_clone_dummy mass_removal_dummy coordinated_command_dummy"),
            Map.entry("special_power/electrokinesis", "advanced_lightning electrical_flight electrical_traversal capacity_3 pure_energy_upgrade lightning_bolt "
                    + "lightning_stream stream_left stream_aim_right stream_beam_left stream_beam_right electrical_discharge energy_transfer energy_absorb energy_deliver discharge_animation transfer_aim pure_energy"),
            Map.entry("special_power/enhanced_senses", "x_ray_vision_dummy enhanced_smell_dummy"),
            Map.entry("special_power/marksmanship", "aimbot_dummy"),
            Map.entry("special_power/one_for_all", "blitz output_mode one_for_all_strength_right_arm one_for_all_strength_left_arm"),
            Map.entry("special_power/potential", "potential_dummy"),
            Map.entry("special_power/power_manipulation", "store_slot1 store_slot9 target_slots storage_slots"),
            Map.entry("special_power/pyrokinesis", "flame_coat"),
            Map.entry("special_power/shapeshift", "shapeshift_dummy shapeshift_slot1_dummy shapeshift_slot5_dummy"),
            Map.entry("special_power/solar_absorption", "solar_mode_dummy solar_flare_dummy"),
            Map.entry("special_power/space_time_manipulation", "teleport_dummy wall_teleport_dummy group_teleportation_dummy remote_teleport_dummy "
                    + "spatial_folding_dummy time_forward_dummy time_slow_dummy time_stop_dummy time_rewind_dummy time_loop_dummy time_reversal_dummy "
                    + "teleport_use teleport_use_group teleport_wall teleport_wall_group teleport_command teleport_command_group "
                    + "space_technique_use space_technique_secondary time_technique_use time_technique_secondary time_techniques time_technique_mode"),
            Map.entry("special_power/spatial_warping", "portal_dummy portal_selector"),
            Map.entry("special_power/telekinesis", "force_jump_dummy vader_dummy vecna_dummy"),
            Map.entry("special_power/telepathy", "telepath_dummy telepath_advanced_dummy telepath_mastery_dummy auditory_telepathy_dummy detection_dummy memory_manipulation_dummy"),
            Map.entry("special_power/teleportation", "spatial_jump interdimensional_travel entangeled_travel jump_transport jump_transport_entangled "
                    + "dimensional_transport dimensional_transport_entangled"),
            Map.entry("special_power/umbrakinesis", "gui_dark"));
    /** The type each key's reader casts it to (every other key is read as any ability). */
    private static final Map<String, Class<?>> TYPES = Map.ofEntries(
            Map.entry("cortex_stat_scanner", EntityScanAbility.class), Map.entry("remote_hacker_on", RemoteRedstoneAbility.class),
            Map.entry("remote_hacker_off", RemoteRedstoneAbility.class), Map.entry("cell_manipulation", BiologicalInteractionAbility.class),
            Map.entry("creation_slot1", CreationAbility.class), Map.entry("stream_beam_left", BeamAbility.class),
            Map.entry("stream_beam_right", BeamAbility.class), Map.entry("copy_slots", ModeSwitchAbility.class),
            Map.entry("storage_slot", ModeSwitchAbility.class), Map.entry("storage_type", ModeSwitchAbility.class),
            Map.entry("output_mode", ModeSwitchAbility.class), Map.entry("target_slots", ModeSwitchAbility.class),
            Map.entry("storage_slots", ModeSwitchAbility.class), Map.entry("portal_selector", ModeSwitchAbility.class),
            Map.entry("time_technique_mode", ModeSwitchAbility.class));

    @Test
    void everyPowerTheCodeNamesHoldsTheAbilitiesItReads() throws Exception {
        // Boots the mod so the Palladium power registry is filled from the data before any lookup.
        PowerTestGame.data();
        var powers = net.minecraft.core.Registry.forKey(PalladiumRegistryKeys.POWER);
        READS.forEach((path, keys) -> {
            // READS keys are paths under the fenvilia namespace, so "special_power/copy" is looked
            // up as fenvilia:special_power/copy.
            Power power = powers.getValue(Identifier.fromNamespaceAndPath("fenvilia", path));
            // The message names the path so a missing power file shows which entry failed.
            assertNotNull(power, path);
            // Keys are split on single spaces; a doubled space would yield an empty key and fail
            // the next assertion.
            for (String key : keys.split(" ")) {
                Ability ability = power.getAbilities().get(key);
                assertNotNull(ability, path + "#" + key);
                // Since && binds before ||, a key counts as a teleport when it starts with
                // teleport_ and does not end in _dummy, or when it contains _transport anywhere:
                // teleport_use and dimensional_transport_entangled qualify, teleport_dummy does
                // not.
                boolean teleport = key.startsWith("teleport_") && !key.endsWith("_dummy") || key.contains("_transport");
                // Keys that are neither teleports nor listed in TYPES are only checked against
                // Ability, which every entry passes, so for them only presence is tested.
                Class<?> type = teleport ? TeleportAbility.class : TYPES.getOrDefault(key, Ability.class);
                // isInstance also accepts subclasses, so a more specific ability type still
                // satisfies the expected cast.
                assertTrue(type.isInstance(ability), path + "#" + key + " is a " + type.getSimpleName());
            }
        });
        // Every registry entry names a power the data holds, so granting it never throws.
        List<String> named = new ArrayList<>();
        // Collects the power id of every entry of the three registries; ids outside the fenvilia
        // namespace are skipped in the check below.
        FenviliaRegistries.SPECIAL_POWERS.entries().values().forEach(p -> named.add(p.power()));
        FenviliaRegistries.WEAKNESSES.entries().values().forEach(w -> named.add(w.power()));
        FenviliaRegistries.GENETIC_DEFECTS.entries().values().forEach(d -> named.add(d.power()));
        // (Other tests add addon entries of their own namespaces to the shared registries.)
        for (String id : named) if (id.startsWith("fenvilia:")) assertNotNull(powers.getValue(Identifier.parse(id)), id);
        // get takes the special power's number, the kind of value the slot attachments hold in the
        // next test, so these entries must keep 25, 29 and 51.
        assertEquals("one_for_all", FenviliaRegistries.SPECIAL_POWERS.get(25).orElseThrow().id());
        assertEquals("power_manipulation", FenviliaRegistries.SPECIAL_POWERS.get(29).orElseThrow().id());
        assertEquals("mechanical_intuitiveness", FenviliaRegistries.SPECIAL_POWERS.get(51).orElseThrow().id());
    }

    @Test
    void aSuperhumanReachesTheWorkOfEachPowerCommandOnceItsTechniqueIsBought() throws Exception {
        PowerTestGame.data();
        // Collects every message sent to the player in order; getLast reads the reply to the
        // latest command.
        List<String> inbox = new ArrayList<>();
        ServerPlayer player = TestGame.player(TestGame.server(), "Hero", inbox);
        CommandDispatcher<CommandSourceStack> commands = TestGame.commands();
        // The source has no permission level, so each command below runs as an ordinary player
        // would run it.
        CommandSourceStack source = TestGame.source(player, PermissionSet.NO_PERMISSIONS);
        // The special powers in the player's slots, as the first-login roll and the DNA segments store them; then
        // the mod's own path makes the player superhuman (the temporalis effect's start).
        int[] held = {8, 21, 18, 1, 23};
        // Slot 1 uses the key fenvilia:px/special_power and slots 2 to 5 append their number, so
        // slot 2 gets fenvilia:px/special_power2 = 21.
        for (int slot = 1; slot <= held.length; slot++) PlayerAttachments.set(player, "fenvilia:px/special_power" + (slot == 1 ? "" : slot), held[slot - 1]);
        // Grants the powers read from those slots; the following tick lets the power handler take
        // them up before any command runs.
        GeneticPowers.give(player);
        PowerTestGame.tick(player, 1);

        // Before the danger sense technique is bought, the command only reports the 50% maximum
        // instead of setting 40.
        TestGame.run(commands, "dangerSense chance 40", source);
        assertEquals("Danger Sense maximum evasion chance: 50%.", inbox.getLast());
        buy(player, "danger_sense", "danger_sense_dummy");
        TestGame.run(commands, "dangerSense chance 40", source);
        // After the purchase the same command sets the chance and confirms it.
        assertEquals("Danger Sense chance: 40%.", inbox.getLast());

        TestGame.run(commands, "telekinesis forceJump off", source);
        // Unbought, the force jump command leaves the attachment at 0; after force_jump_dummy is
        // bought the same command sets it to 1.
        assertEquals(0, (int) PlayerAttachments.get(player, "fenvilia:telekinesis/force_jump"));
        buy(player, "telekinesis", "force_jump_dummy");
        TestGame.run(commands, "telekinesis forceJump off", source);
        assertEquals(1, (int) PlayerAttachments.get(player, "fenvilia:telekinesis/force_jump"));

        // The meter is filled before solar mode is turned on, so the switch is checked with charge
        // present.
        PlayerAttachments.set(player, "fenvilia:solar_absorption/meter", 500);
        buy(player, "solar_absorption", "solar_mode_dummy");
        TestGame.run(commands, "solarAbsorption solarMode on", source);
        assertEquals(1, (int) PlayerAttachments.get(player, "fenvilia:solar_absorption/solar_mode"));

        // This command needs no purchase here; its reply starts by naming a reach of 10 blocks.
        TestGame.run(commands, "biologicalAptitude breeder", source);
        assertTrue(inbox.getLast().startsWith("Breeding cooldowns restored within 10 blocks"), inbox.getLast());

        // Target block 10 70 10 is reached at the block's center in x and z (10.5, 10.5) with y
        // left at 70; on failure the whole inbox is printed.
        TestGame.run(commands, "teleportation 10 70 10", source);
        assertEquals(new net.minecraft.world.phys.Vec3(10.5, 70, 10.5), player.position(), String.join("\n", inbox));
    }

    /** Buys the technique as the power screen does, then lets a tick refresh its state. */
    private static void buy(ServerPlayer player, String power, String key) {
        // Finds the player's instance of fenvilia:special_power/<power> and the ability stored
        // there under key.
        AbilityInstance<?> ability = PowerUtil.getPowerHandler(player)
                .getPowerInstance(Identifier.fromNamespaceAndPath("fenvilia", "special_power/" + power)).getAbilities().get(key);
        // The cast expects the technique's unlocking handler to be buyable, and unlock must report
        // success for the purchase to count.
        assertTrue(((BuyableUnlockingHandler) ability.getAbility().getStateManager().getUnlockingHandler()).unlock(player, ability));
        // One tick is enough for the unlocked state to be visible to the next command, as the
        // assertions after each purchase show.
        PowerTestGame.tick(player, 1);
    }
}
