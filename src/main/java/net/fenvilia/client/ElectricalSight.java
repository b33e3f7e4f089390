package net.fenvilia.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.fenvilia.power.electrokinesis.ElectricalInfrastructure;
import net.fenvilia.power.electrokinesis.ElectricalSightPackets;
import net.fenvilia.power.electrokinesis.PureEnergy;

/**
 * Client half of electrical sight, the twin of {@link RedstoneSight}: while the local player's
 * pure-energy form is on, it asks the server about the electrical infrastructure its level shows
 * around the player ({@link ElectricalSightPackets.Query}) and outlines through walls what the
 * reply marks, RF blocks in yellow and the rest in blue, faint while idle.
 */
public final class ElectricalSight {
    /** Blocks searched around the player's eyes along each axis. */
    private static final int REACH = 16;
    /** Ticks between queries; the server takes one per player every 5 ticks. */
    private static final int INTERVAL = 5;
    /** Positions in one query, the server's limit. */
    private static final int BATCH = 128;
    /**
     * These are plain RGB values. Extract ORs in alpha 0xCC for active marks and 0x55 for idle
     * ones.
     */
    private static final int RF = 0xFFE81E, WIRE = 0x2A9CFF;

    private record Frame(Map<BlockPos, Integer> colors, Vec3 camera) {}

    private static final ContextKey<Frame> KEY = new ContextKey<>(Identifier.parse("fenvilia:electrical_sight"));
    private static List<ElectricalSightPackets.Mark> marks = List.of();
    private static long ticks;

    private ElectricalSight() {
    }

    /**
     * Every few ticks in pure-energy form, sends the nearest detectable positions of the loaded
     * chunks around the player; out of the form the outlines are dropped.
     */
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !PureEnergy.active(mc.player)) {
            // Clearing here makes the next extract hand a null frame, so the outlines vanish as
            // soon as the form ends.
            marks = List.of();
            return;
        }
        // The counter only advances while the form is on, so queries go out every INTERVAL ticks
        // in the form, which matches the server's rate of one per player every 5 ticks.
        if (ticks++ % INTERVAL != 0) return;
        BlockPos eye = BlockPos.containing(mc.player.getEyePosition());
        List<BlockPos> found = new ArrayList<>();
        // The search is a cube 2*REACH+1 = 33 blocks on a side, about 36,000 positions.
        // betweenClosed reuses one mutable position, so each kept one must be made immutable.
        for (BlockPos pos : BlockPos.betweenClosed(eye.offset(-REACH, -REACH, -REACH), eye.offset(REACH, REACH, REACH))) {
            if (mc.level.hasChunkAt(pos) && ElectricalInfrastructure.detectable(mc.level.getBlockState(pos))) found.add(pos.immutable());
        }
        // Nothing detectable means no query is sent, and the last reply's marks stay drawn.
        if (found.isEmpty()) return;
        // Sorting nearest first makes the BATCH cut keep the 128 closest positions.
        found.sort(Comparator.comparingDouble(pos -> pos.distSqr(eye)));
        ClientPacketDistributor.sendToServer(new ElectricalSightPackets.Query(List.copyOf(found.subList(0, Math.min(BATCH, found.size())))));
    }

    /** Takes the server's reply about the player's current level while the form is on. */
    static void receive(ElectricalSightPackets.Reply reply) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.level != null && PureEnergy.active(mc.player)
                && reply.dimension().equals(mc.level.dimension().identifier().toString())) {
            marks = reply.marks();
        }
    }

    /** Hands the marked blocks and their colours to the frame being drawn. */
    public static void extract(ExtractLevelRenderStateEvent event) {
        Frame frame = null;
        if (!marks.isEmpty()) {
            Map<BlockPos, Integer> colors = new HashMap<>();
            for (ElectricalSightPackets.Mark mark : marks) {
                colors.put(mark.pos(), (mark.active() ? 0xCC000000 : 0x55000000) | (mark.rf() ? RF : WIRE));
            }
            frame = new Frame(colors, event.getCamera().position());
        }
        // Always set, null included, so leaving the form clears the outlines.
        event.getRenderState().setRenderData(KEY, frame);
    }

    /** Draws the marked blocks' edges, ignoring depth. */
    public static void submit(SubmitCustomGeometryEvent event) {
        Frame frame = event.getLevelRenderState().getRenderData(KEY);
        if (frame != null) RedstoneSight.outline(event, List.copyOf(frame.colors().keySet()), frame.camera(), frame.colors()::get);
    }
}
