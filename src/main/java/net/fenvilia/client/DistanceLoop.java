/*
 * While the player has distance anchors, shifts the camera along the direction in which the
 * player's movement is blocked, by an offset that grows each tick and wraps at LOOP_LENGTH. The
 * tick listener restores the camera and advances the offset from the latest DistanceMotion sample.
 * begin interpolates that offset for the frame, clips it against blocks, and moves the camera and
 * frustum, while restore puts the saved position back. The static fields are shared by these
 * calls, and each begin must be undone by restore.
 */
package net.fenvilia.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.mixin.DistanceCameraAccess;
import net.fenvilia.power.spacetime.DistanceMotion;

public final class DistanceLoop {
    public static final double LOOP_LENGTH = 1;
    /**
     * Camera position from before the shift. It is null when no shift is applied, which makes
     * restore do nothing.
     */
    private static Vec3 saved;
    private static Vec3 shift = Vec3.ZERO;
    private static Vec3 last = Vec3.ZERO;
    private static Vec3 direction = Vec3.ZERO;
    /**
     * Travel from the previous tick, kept so frames between ticks can interpolate toward the
     * current travel.
     */
    private static double previous;
    private static double travel;

    private DistanceLoop() {
    }

    public static Vec3 extractionShift() {
        return shift;
    }

    public static Vec3 lastShift() {
        return last;
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) -> {
            Minecraft mc = Minecraft.getInstance();
            restore();
            if (mc.player == null || DistanceMotion.anchors(mc.player).isEmpty()) {
                previous = travel = 0;
                direction = Vec3.ZERO;
                last = Vec3.ZERO;
                return;
            }
            DistanceMotion.Sample sample = DistanceMotion.sample(mc.player);
            previous = travel;
            // A sample counts only if it is at most one tick old and its blocked vector is not
            // effectively zero.
            if (sample != null && mc.player.tickCount - sample.tick() <= 1
                    && sample.blocked().lengthSqr() > 1.0e-10) {
                Vec3 next = sample.blocked().normalize();
                // Reversing direction restarts the loop from zero instead of carrying the old
                // offset backwards.
                if (direction.dot(next) < 0) previous = travel = 0;
                direction = next;
                // Each tick adds at most 0.4 and wraps, so travel 0.8 plus 0.3 gives 0.1.
                travel = (travel + Math.min(0.4, sample.blocked().length())) % LOOP_LENGTH;
            } else {
                previous = travel = 0;
                direction = Vec3.ZERO;
                last = Vec3.ZERO;
            }
        });
    }

    public static void begin(float partial) {
        restore();
        Minecraft mc = Minecraft.getInstance();
        last = Vec3.ZERO;
        if (mc.player == null || mc.level == null
                || mc.getCameraEntity() != mc.player
                || DistanceMotion.anchors(mc.player).isEmpty()
                || direction.equals(Vec3.ZERO)) return;
        // If travel wrapped this tick, it is unwrapped so the interpolation still moves forward.
        // With previous 0.8 and travel 0.1, end is 1.1, and at partial 0.5 the phase is 0.95.
        double end = travel < previous
                ? travel + LOOP_LENGTH : travel;
        double phase = (previous + (end - previous) * partial) % LOOP_LENGTH;
        Camera camera = mc.gameRenderer.getMainCamera();
        saved = camera.position();
        Vec3 desired = saved.add(direction.scale(phase));
        BlockHitResult hit = mc.level.clip(new ClipContext(saved, desired,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player));
        Vec3 eye = mc.player.getEyePosition(partial);
        // Both the camera ray and the eye ray are clipped, and the shorter distance wins, so the
        // view stops at the first block on either path.
        BlockHitResult bodyHit = mc.level.clip(new ClipContext(eye,
                eye.add(direction.scale(phase)), ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, mc.player));
        shift = hit.getLocation().subtract(saved);
        if (bodyHit.getLocation().distanceTo(eye) < shift.length())
            shift = direction.scale(bodyHit.getLocation().distanceTo(eye));
        // When a hit cut the shift short, it is pulled back a further 0.1 so the camera does not
        // sit on the block face.
        if (shift.lengthSqr() > 1.0e-8 && shift.length() + 0.01 < phase)
            shift = shift.normalize().scale(Math.max(0, shift.length() - 0.1));
        last = shift;
        position(saved.add(shift));
    }

    public static void restore() {
        if (saved == null) return;
        position(saved);
        saved = null;
        shift = Vec3.ZERO;
    }

    private static void position(Vec3 point) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        DistanceCameraAccess access = (DistanceCameraAccess) camera;
        access.fenvilia$position(point);
        // The frustum is re-prepared at the moved point so culling matches where the camera now
        // is.
        access.fenvilia$frustum().prepare(point.x, point.y, point.z);
    }
}
