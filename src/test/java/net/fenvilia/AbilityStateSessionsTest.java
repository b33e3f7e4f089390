/*
 * Runs scripted play sessions and direct server-side calls against the space-time, electrokinesis
 * and breeder powers, and checks what a player would see. Two tests hand a text script to
 * FenviliaStartTest.run and search the output text it returns. The third builds a server player
 * and a client copy by hand, sends the electrical sight exchange through Payloads, and collects
 * the server's replies by swapping ElectricalSightPackets.receiver. The client fields and the
 * receiver are put back in a finally block, so a failure while ticking or delivering does not
 * leave them set for later tests.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import launcher.game.Payloads;
import net.fenvilia.client.ElectricalSight;
import net.fenvilia.power.PowerTestGame;
import net.fenvilia.power.electrokinesis.ElectricalEnergy;
import net.fenvilia.power.electrokinesis.ElectricalSightPackets;
import net.fenvilia.power.electrokinesis.PureEnergy;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import org.junit.jupiter.api.Test;

/** Time fields, the breeder, bought abilities across death, key input and electrical sight, as a player meets them. */
class AbilityStateSessionsTest {
    /**
     * Prefix of every technique reference of the space-time power. Each script fills it in for
     * %1$s through formatted, so "%1$stime_stop" becomes the full reference ending in
     * "#time_stop".
     */
    private static final String TIME = "fenvilia:special_power/space_time_manipulation#";

    @Test
    void spatialEvasionBoughtAloneTurnsAHitAside() throws Exception {
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/space_time_manipulation Player
                > buy %1$sspatial_evasion_dummy
                > key %1$sspatial_awareness
                > wait 2
                /damage @s 5 minecraft:generic
                /data get entity @s Health
                """.formatted(TIME), "--op");
        // Health still at 20.0 after the 5-point /damage means the bought evasion turned the whole
        // hit aside.
        assertTrue(output.contains("entity data: 20.0f"), output);
    }

    @Test
    void timeFieldsSwitchAndStopAFallingZombieBoughtStateSurvivesDeathAndAKeyBeforeBuyingChangesNothing() throws Exception {
        // The script goes through the stages in order. It stops a zombie summoned at y 75 and
        // reads its position twice, 20 ticks apart. It toggles time slow and rewind through the
        // technique key. It buys a capacity tier and reads it after /kill. It presses time_loop
        // before buying it, and ends with the breeder command.
        String output = FenviliaStartTest.run("""
                /superpower add fenvilia:special_power/space_time_manipulation Player
                > buy %1$stime_stop_dummy
                /summon minecraft:zombie 2 75 2
                > key %1$stime_stop
                > key %1$stime_technique_use
                > release %1$stime_technique_use
                > wait 20
                /data get entity @n[type=zombie] Pos
                > wait 20
                /data get entity @n[type=zombie] Pos
                > key %1$stime_technique_use
                > release %1$stime_technique_use
                > key %1$stime_stop
                /fenvilia admin refill Player
                > buy %1$stime_slow_dummy
                > key %1$stime_slow
                > key %1$stime_technique_use
                > release %1$stime_technique_use
                > wait 2
                > key %1$stime_technique_use
                > release %1$stime_technique_use
                > key %1$stime_slow
                > buy %1$stime_rewind_dummy
                > key %1$stime_rewind
                > key %1$stime_technique_use
                > wait 5
                > release %1$stime_technique_use
                > wait 2
                /superpower add fenvilia:special_power/electrokinesis Player
                > buy fenvilia:special_power/electrokinesis#capacity_2
                /kill Player
                > wait 5
                /data get entity Player "neoforge:attachments"."fenvilia:electrokinesis/capacity_tier"
                /superpower add fenvilia:special_power/space_time_manipulation Player
                > key %1$stime_loop
                > buy %1$stime_loop_dummy
                > wait 2
                > inventory
                /superpower add fenvilia:special_power/biological_aptitude Player
                /biologicalAptitude breeder
                """.formatted(TIME), "--op");
        // The breeder finds nothing to restore in this session, so its count is 0; the line shows
        // the command ran with the power just added.
        assertTrue(output.contains("Breeding cooldowns restored within 10 blocks (0 targets)."), output);
        // The capacity tier bought before /kill is read back after the respawn, so bought state
        // outlives death.
        assertTrue(output.contains("Player has the following entity data: {tier: 2}"), output);
        // time_loop was keyed before it was bought, and this message shows that key press was
        // ignored.
        assertTrue(output.contains(TIME + "time_loop takes no input now"), output);
        assertTrue(output.contains("Time Stop enabled (radius 5)"), output);
        // Stopped in the air: the same height twice, above the ground it lands on once the field is off.
        String stopped = output.replaceAll("(?s).*?Zombie has the following entity data: (\\[[^]]*]).*", "$1");
        // Only the captured list is checked, so a 64.0d printed elsewhere in the output does not
        // fail the test.
        assertFalse(stopped.contains("64.0d"), output);
        // The same list on two consecutive read lines means the zombie did not move during the 20
        // ticks between them.
        assertTrue(output.contains("Zombie has the following entity data: " + stopped + "\nZombie has the following entity data: " + stopped), output);
        for (String line : List.of("Time Stop disabled", "Time Slow enabled", "Time Slow disabled", "Rewind enabled", "Rewind disabled")) {
            // Each field must report both switching on and switching off, each with radius 5.
            assertTrue(output.contains(line + " (radius 5)"), output);
        }
        // Rejects any enabled listing that names time_loop followed by a comma or a closing
        // parenthesis, so the early key never switched the loop on.
        assertFalse(output.matches("(?s).*enabled: [^\\n]*time_loop[,)].*"), output);
        // Exception text anywhere in the output fails the test, even when every expected line was
        // found.
        assertFalse(output.contains("Exception"), output);
    }

    @Test
    void inPureEnergyFormTheClientAsksAboutTheRedstoneBlockNearItAndTheServerAnswers() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Spark", new ArrayList<>());
        player.setPos(0.5, 64, 0.5);
        // Server side: electrokinesis granted with the pure upgrade and 1000 energy, then toggled
        // into pure energy form.
        PowerTestGame.grant(player, ElectricalEnergy.POWER, "controller", "{\"type\": \"fenvilia:electrokinesis\"}");
        player.setData(ElectricalEnergy.PURE_UPGRADE, true);
        ElectricalEnergy.set(player, 1000);
        PureEnergy.toggle(player);
        BlockPos block = new BlockPos(3, 65, 1);
        // The block sits 3 east and 1 up of the player's feet. It is placed in the server level
        // here and in the ClientLevel below, so the client's scan and the server's answer see the
        // same block.
        player.level().setBlockAndUpdate(block, Blocks.REDSTONE_BLOCK.defaultBlockState());
        // The client's copies, as the server's chunk and the synced form would give them.
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel();
        minecraft.level.setBlockAndUpdate(block, Blocks.REDSTONE_BLOCK.defaultBlockState());
        minecraft.player = new LocalPlayer(minecraft.level, new GameProfile(UUID.randomUUID(), "Spark"));
        minecraft.player.setPos(0.5, 64, 0.5);
        minecraft.player.setData(ElectricalEnergy.PURE_ACTIVE, true);
        List<ElectricalSightPackets.Reply> replies = new ArrayList<>();
        // The previous receiver is kept so the collecting consumer can be removed in the finally
        // block.
        Consumer<ElectricalSightPackets.Reply> previous = ElectricalSightPackets.receiver;
        ElectricalSightPackets.receiver = replies::add;
        Payloads.connect(player.connection, true);
        try {
            ElectricalSight.tick(new ClientTickEvent.Post());
            // The client's request and then the server's reply each cross the connection, so
            // delivery is run twice.
            Payloads.deliver();
            Payloads.deliver();
        } finally {
            Payloads.connect(null, false);
            ElectricalSightPackets.receiver = previous;
            minecraft.player = null;
            minecraft.level = null;
        }
        // The form is still on after the exchange, so asking about nearby blocks did not end it.
        assertTrue(PureEnergy.active(player));
        // Exactly one reply is expected, naming the overworld and holding one mark for the placed
        // block. An extra reply or mark fails the equality.
        assertEquals(List.of(new ElectricalSightPackets.Reply("minecraft:overworld", List.of(new ElectricalSightPackets.Mark(block, false, true)))), replies);
    }
}
