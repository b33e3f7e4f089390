package net.fenvilia.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The Mark IV platform's sequence ({@link Mark4DressingPanels}): twelve robots around the 6x6
 * platform each bring panels straight in from their base and seat them on the body. Posing and
 * timing reuse {@link DressingVisuals} on the panels converted to its form, as do the cues and the
 * frame capture and drawing.
 */
public final class Mark4DressingVisuals {
    /** Pixels a panel waits out from its seat, towards its robot, before it is carried in. */
    private static final double STAND_OFF = 12;
    /** Seconds before the carry starts that the robot picks the panel up. */
    private static final double PREPARE = 1.25;

    private Mark4DressingVisuals() {
    }

    /**
     * The Mark IV panels in the shared panel form: each waits {@link #STAND_OFF} pixels from its
     * seat in the direction of its robot's base.
     */
    static final List<DressingPanels.Panel> PANELS = Mark4DressingPanels.ALL.stream()
            .map(panel -> DressingVisuals.staged(panel.part(), panel.bone(), panel.parent(), panel.robot(), panel.start(), panel.end(),
                    panel.gx(), panel.gy(), panel.gz(), Mark4DressingPanels.BASES[panel.robot()], STAND_OFF, PREPARE))
            .toList();

    /**
     * Cues crossed between two timeline instants, in playback order. Dressing plays the hydraulic
     * pick-up, the seat and the lock of each panel; removal plays them backwards as unlock, grip and
     * hydraulic.
     */
    public static List<DressingAudio.Cue> cuesBetween(double previous, double current) {
        List<DressingAudio.Cue> out = new ArrayList<>();
        // Equal instants cross nothing, and returning here avoids picking a direction.
        if (current == previous) return out;
        // A timeline running backwards is a removal.
        boolean removing = current < previous;
        DressingVisuals.Timing timing = DressingVisuals.timing(PANELS);
        for (DressingPanels.Panel panel : PANELS) {
            DressingVisuals.cue(out, panel.prepare(), panel.robot(), "hydraulic", previous, current);
            // Both cues are timed back from the panel's seat time, by the shared timing's seat and
            // release offsets.
            DressingVisuals.cue(out, panel.end() - timing.seat(), panel.robot(), removing ? "unlock" : "seat", previous, current);
            DressingVisuals.cue(out, panel.end() - timing.releaseStart(), panel.robot(), removing ? "grip" : "lock", previous, current);
        }
        // The ordering follows the direction of play, so a removal hears its cues in reverse.
        return DressingVisuals.inPlaybackOrder(out, removing);
    }

    private static final ContextKey<List<DressingVisuals.Frame<Void>>> KEY = new ContextKey<>(Identifier.parse("fenvilia:mark4_dressing_motion"));
    private static final Identifier TEXTURE = Identifier.parse("fenvilia:textures/models/exosuit/dressing_mark4/armor.png");
    private static final DressingVisuals.Models MODELS = new DressingVisuals.Models("dressing_mark4");

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Only a plain Mark IV view draws here. A view also flagged heavy, Mark V or Mark VI is
        // left to the other sequences.
        DressingVisuals.extractFrames(event, KEY, view -> view.mark4() && !view.heavy() && !view.mark5() && !view.mark6(),
                DressingVisuals.Anchor::center, (view, seconds, playerModel, meshes) -> {
                    DressingVisuals.poseWorn(MODELS, view, TEXTURE, meshes,
                            (root, part) -> DressingVisuals.poseArmor(root, part, seconds, playerModel, PANELS));
                    // Mark IV frames carry no extra data.
                    return null;
                });
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        // There is no extra geometry or arms to draw, only the posed panels.
        DressingVisuals.submitFrames(event, KEY, null, null);
    }

    /**
     * Registers the frame extraction and drawing; baked models are dropped when layer definitions
     * reload or the player leaves the server.
     */
    public static void register(IEventBus bus) {
        // Layer definitions come on the mod bus; the frame events and logout come on the NeoForge
        // bus.
        bus.addListener((EntityRenderersEvent.RegisterLayerDefinitions event) -> MODELS.clear());
        NeoForge.EVENT_BUS.addListener(Mark4DressingVisuals::extract);
        NeoForge.EVENT_BUS.addListener(Mark4DressingVisuals::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> MODELS.clear());
    }
}
