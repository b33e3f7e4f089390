/*
 * Sends the mod's payloads across the launcher's single-player connection in both directions,
 * checking what arrives and what is written to standard error. Each test connects a player's
 * connection with Payloads.connect and swaps a static receiver for a list so arrivals can be
 * counted. The finally block restores both, so later tests see the old receiver and no connected
 * player. Payloads are handed over only by Payloads.deliver, which lets a test check that nothing
 * has arrived before it.
 */
package net.fenvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import launcher.game.Payloads;
import net.fenvilia.ai.AITerminalNetwork;
import net.fenvilia.power.scan.ScanReport;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The mod's payloads between the client and the integrated server, through the codecs and handlers it registers. */
class SinglePlayerPayloadsTest {
    /**
     * Every field is fixed except the lifetime, so two reports built with the same lifetime must
     * compare equal for the list check below to pass.
     */
    private static ScanReport report(int lifetime) {
        return new ScanReport(7, new java.util.UUID(1, 2), "Zombie", "Scan", List.of(new ScanReport.Row("Health", "20", 1F)),
                0xFFFFFF, lifetime, 200, 1, 10.0, "", 30.0, 10);
    }

    /** What the game writes to standard error while the task runs. */
    private static String errors(Runnable task) {
        // The old stream is put back in finally, so a task that throws still leaves standard error
        // restored. The autoflushing UTF-8 stream matches the UTF-8 decoding of the captured
        // bytes.
        PrintStream standard = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            task.run();
        } finally {
            System.setErr(standard);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    @Test
    void aTerminalActionFromTheClientReachesTheServerThroughItsCodecAndTheReplyComesBack() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Courier", new ArrayList<>());
        List<AITerminalNetwork.Reply> replies = new ArrayList<>();
        Consumer<AITerminalNetwork.Reply> previous = AITerminalNetwork.receiver;
        AITerminalNetwork.receiver = replies::add;
        // Here true gives the connection a client, so payloads sent to the player get handled; the
        // second test later connects with false.
        Payloads.connect(player.connection, true);
        try {
            // An identity of exactly 36 characters fits the codec, so this action is the one
            // expected to get a reply.
            ClientPacketDistributor.sendToServer(new AITerminalNetwork.Action(41, "0".repeat(36), 0, "", 0, 0, 0));
            // The codec carries at most 36 characters of identity: a longer one never leaves the client.
            String refused = errors(() -> ClientPacketDistributor.sendToServer(new AITerminalNetwork.Action(42, "0".repeat(37), 0, "", 0, 0, 0)));
            assertTrue(refused.contains("fenvilia:ai_terminal_action") && refused.contains("String too big"), refused);
            // Nothing reaches the receiver until deliver runs, even after the send.
            assertTrue(replies.isEmpty(), "payloads arrive between ticks");
            // Two delivers are needed: one carries the action across, the next carries the
            // server's reply back.
            Payloads.deliver();
            Payloads.deliver();
            // Only action 41 is answered; the refused action 42 never arrived.
            assertEquals(List.of(new AITerminalNetwork.Reply(41, "Menu is no longer available.", List.of())), replies);
        } finally {
            Payloads.connect(null, false);
            AITerminalNetwork.receiver = previous;
        }
    }

    @Test
    void aPayloadThatFailsOnArrivalOrHasNoHandlerIsReportedWithItsIdAndTheGameGoesOn() {
        ServerPlayer player = TestGame.player(TestGame.server(), "Scanned", new ArrayList<>());
        List<ScanReport> shown = new ArrayList<>();
        Consumer<ScanReport> previous = ScanReport.receiver;
        ScanReport.receiver = shown::add;
        try {
            Payloads.connect(player.connection, true);
            // All three sends are captured together: a report whose 5000-tick lifetime is over the
            // limit, a valid one, and a report sent the wrong way, to the server.
            String errors = errors(() -> {
                // The codec refuses a panel shown for more than 1200 ticks when it reads it.
                PacketDistributor.sendToPlayer(player, report(5000));
                PacketDistributor.sendToPlayer(player, report(100));
                ClientPacketDistributor.sendToServer(report(100));
                Payloads.deliver();
            });
            // The oversized report fails only when the client reads it, and the valid report after
            // it still arrives, so one failure does not stop delivery.
            assertTrue(errors.contains("Payload fenvilia:entity_scan failed while handling it on the client")
                    && errors.contains("Invalid scan panel dimensions"), errors);
            assertTrue(errors.contains("Payload fenvilia:entity_scan has no handler on the server"), errors);
            // Exactly one report, the 100-tick one, reached the receiver.
            assertEquals(List.of(report(100)), shown);

            // A dedicated server has no client: the report goes nowhere.
            Payloads.connect(player.connection, false);
            PacketDistributor.sendToPlayer(player, report(100));
            Payloads.deliver();
            // With no client connected, the count stays at one.
            assertEquals(1, shown.size());
        } finally {
            Payloads.connect(null, false);
            ScanReport.receiver = previous;
        }
    }
}
