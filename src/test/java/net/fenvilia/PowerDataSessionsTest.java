/*
 * Runs launcher sessions as an operator through FenviliaStartTest.run and checks the text each one
 * prints. Each test builds one script of slash commands and "> " actions and sends it in a single
 * run. It then searches the combined output for exact replies, inventory lines and attachment
 * snapshots. The checks depend on the script's line order, because a read only sees what earlier
 * lines did.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A player's sessions with the data the code reads by key: Dimensional Storage's selectors and
 * banks, the weaknesses' effects, Stockpile's retrieve and the power-DNA recipes.
 */
class PowerDataSessionsTest {
    /**
     * Used through formatted(), where each %1$s in the script becomes this power id, so ability
     * keys read as power#ability.
     */
    private static final String STORAGE = "fenvilia:special_power/dimensional_storage";

    @Test
    void dimensionalStorageKeepsAnOffhandDiamondInSlotTwoAndInANamedBank() throws Exception {
        // The slot and type keys are each pressed and released before store, and the swap first
        // puts the diamond in the offhand so store has something to take. Retrieve then gives it
        // back, and store_dynamic1 puts it into the bank named by the /dimensionalStorage line.
        String output = FenviliaStartTest.run("""
                /superpower add %1$s
                > buy %1$s#storage_slot_2
                > buy %1$s#storage_type_offhand
                > buy %1$s#dynamic_slot1_dummy
                /give Player minecraft:diamond
                > swap
                > key %1$s#storage_slot
                > release %1$s#storage_slot
                > key %1$s#storage_type
                > release %1$s#storage_type
                > key %1$s#store
                /data get entity @s "neoforge:attachments"."fenvilia:dimensional_storage/items"
                > key %1$s#retrieve
                > inventory
                /dimensionalStorage slot1 mybank
                > swap
                > key %1$s#store_dynamic1
                /data get entity @s "neoforge:attachments"."fenvilia:dimensional_storage/items"
                """.formatted(STORAGE), "--op");
        // The attachment key joins slot number and storage type, so this one string checks both
        // the bought slot 2 and the offhand type.
        assertTrue(output.contains("{items: {\"slot/2/offhand\": [{id: \"minecraft:diamond\", count: 1}]}}"), output);
        // Read from the inventory dump after retrieve: the diamond is back in the offhand.
        assertTrue(output.contains("offhand: minecraft:diamond x1"), output);
        // The whole items map at the second read holds only this key, so the slot/2/offhand entry
        // no longer appears there.
        assertTrue(output.contains("{items: {\"dynamic/2/1/mybank\": [{id: \"minecraft:diamond\", count: 1}]}}"), output);
    }

    /**
     * The teleport to y 82 drops the player, and the 40 ticks let the fall land before the second
     * inventory dump.
     */
    @Test
    void aCurseWeakensAlwaysAndUnsteadyResolveOnlyAtLowHealth() throws Exception {
        // (The rolled body is taken off first, so the fall's damage lands whole.)
        String output = FenviliaStartTest.run(FenviliaStartTest.ROLLED_BODY_OFF + """
                /superpower add fenvilia:weakness/cursed
                /superpower add fenvilia:weakness/unsteady_resolve
                > wait 10
                > inventory
                /tp @s 0.5 82 0.5
                > wait 40
                > inventory
                """, "--op");
        // Everything before the teleport reply is the first dump, taken at full health. If no line
        // contains "Teleported", indexOf gives -1 and substring throws, so the test fails with an
        // exception rather than an assertion.
        String healthy = output.substring(0, output.indexOf("Teleported"));
        assertTrue(healthy.contains("Effect: minecraft:weakness level 1"), output);
        assertTrue(healthy.contains("Effect: minecraft:slowness level 1"), output);
        // Nausea is expected only at low health, so its absence is what marks the healthy half.
        assertFalse(healthy.contains("minecraft:nausea"), output);
        String wounded = output.substring(output.indexOf("Teleported"));
        // After the fall, weakness must have risen from level 1 to level 2 and nausea must appear.
        assertTrue(wounded.contains("Effect: minecraft:weakness level 2"), output);
        assertTrue(wounded.contains("Effect: minecraft:nausea level 1"), output);
    }

    /**
     * The player looks at the zombie so the transfer key aims at it. Setting the reserve and then
     * waiting lets the stockpile build before the mob-transfer effect's retrieve key is pressed
     * and the special_power3 attachment is read.
     */
    @Test
    void aPlayerNextToAReadyRelayRetrievesStockpileWithTheKey() throws Exception {
        String output = FenviliaStartTest.run("""
                /stockpile admin assign Player 1
                /fenvilia admin max Player
                > wait 40
                /summon minecraft:zombie 2.5 64 0.5
                > look 2.5 65 0.5
                > key fenvilia:special_power/one_for_all#transfer
                /stockpile admin reserve set 2000
                > wait 45620
                > inventory
                > key fenvilia:effect/special_power/one_for_all/from_mob_transfer#retrieve
                /data get entity @s "neoforge:attachments"."fenvilia:px/special_power3"
                """, "--op");
        assertTrue(output.contains("Stockpile is building within the target."), output);
        assertTrue(output.contains("Power: fenvilia:effect/special_power/one_for_all/from_mob_transfer"), output);
        // Value 25 in that attachment is what the retrieve is expected to leave.
        assertTrue(output.contains("Player has the following entity data: {value: 25}"), output);
    }

    /**
     * Two crafts run: mental DNA with spatial teleportation DNA, then mental DNA with elemental
     * pyrokinesis DNA. The assertions don't tie either message to a particular craft; they only
     * need one refusal and one telekinesis craft somewhere in the output.
     */
    @Test
    void powerDnaOfTelepathyAndAKinesisCraftsTelekinesisDnaAndNothingElseDoes() throws Exception {
        String output = FenviliaStartTest.run("""
                /give Player fenvilia:dna_mental[fenvilia:stored_power="fenvilia:special_power/telepathy"]
                /give Player fenvilia:dna_spatial[fenvilia:stored_power="fenvilia:special_power/teleportation"]
                > craft fenvilia:dna_mental fenvilia:dna_spatial
                /give Player fenvilia:dna_elemental[fenvilia:stored_power="fenvilia:special_power/pyrokinesis"]
                > craft fenvilia:dna_mental fenvilia:dna_elemental
                """, "--op");
        // A recipe that failed to load would also just show up as "no match", so the load error is
        // checked on its own.
        assertFalse(output.contains("Couldn't parse recipe"), output);
        assertTrue(output.contains("No recipe matches that grid"), output);
        assertTrue(output.contains("Crafted fenvilia:dna_mental x1 (recipe fenvilia:power_dna/telekinesis)"), output);
    }
}
