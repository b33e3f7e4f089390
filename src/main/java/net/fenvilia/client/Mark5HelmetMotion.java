/*
 * Computes where a helmet panel sits while it travels onto the head, in the head part's parent
 * space, and returns null from time 19.80 on. Face-mask panels slide to the front, drop, and snap
 * into the pose given by Mark5ReferenceMotion.maskPose. Other panels swing around a square outline
 * of the head, rise to their anchor height, settle onto the anchor and grow to full size, with
 * arrival times that depend on where the anchor sits.
 */
package net.fenvilia.client;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Mark V helmet panel travel onto the head. */
final class Mark5HelmetMotion {
    private static float ease(double start, double end, double time) {
        return (float) Mark5DressingVisuals.ease(start, end, time);
    }

    private static org.joml.Quaternionf q(net.minecraft.client.model.geom.ModelPart part) {
        return new org.joml.Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot);
    }
    /**
     * Maps a point from the part's local space to its parent by scaling, then rotating, then
     * adding the part's offset.
     */
    private static Vector3f world(net.minecraft.client.model.geom.ModelPart part, Vector3f local) {
        return q(part).transform(new Vector3f(local).mul(part.xScale, part.yScale, part.zScale)).add(part.x, part.y, part.z);
    }

    /** Null once the motion has finished. */
    static Mark5ContactMotion.Pose pose(Mark5DressingVisuals.Panel panel, net.minecraft.client.model.geom.ModelPart root, double time) {
        if (time >= 19.80) return null;
        var head = root.getChild("head");
        var contact = new Vector3f(panel.contactAnchor().x, 24f - panel.contactAnchor().y, panel.contactAnchor().z);
        if (panel.faceMask()) {
            // Stays at 1 until time 18.80, then falls to 0 at 19.80; for example, time 19.3 gives
            // 0.5.
            float unpack = (float) Math.clamp(19.80 - time, 0, 1);
            var mask = Mark5ReferenceMotion.maskPose(panel, unpack);
            var maskCenter = new Vector3f(mask.center().x, 24f - mask.center().y, mask.center().z);
            float twistEnd = ease(15.50, 17.30, time);
            float snapEnd = ease(17.30, 18.15, time);
            var start = new Vector3f(Math.clamp(contact.x * 0.45f, -3.7f, 3.7f), -0.2f - 7.8f * twistEnd, 4.02f);
            var local = start.lerp(maskCenter, snapEnd);
            var rot = q(head).mul(new org.joml.Quaternionf().slerp(mask.modelRotation(), snapEnd));
            var scale = new Vector3f(0.22f, 0.12f, 0.25f).lerp(mask.scale(), snapEnd);
            return new Mark5ContactMotion.Pose(world(head, local), rot, scale, 1f, false);
        }
        // How far the anchor sits below the top of the head, as a fraction from 0 to 1; a
        // contact.y of -4 gives 0.5, which delays arrival.
        float height = Math.clamp(-contact.y / 8f, 0f, 1f);
        boolean rear = contact.z > 1.5f;
        boolean side = Math.abs(contact.x) > 3.5f;
        // Rear panels start arriving first, then side panels, then the front.
        double arrival = rear ? 15.55 + height * 0.75 : side ? 16.00 + height * 0.65 : 16.65 + height * 0.55;
        float rise = ease(15.50, arrival, time);
        float wrap = ease(arrival, arrival + 0.65, time);
        float fit = ease(17.75, 18.35, time);
        float angle = (float) Math.atan2(contact.z, contact.x);
        // Signed shortest turn from the front bearing to the anchor's bearing.
        float delta = (float) Math.atan2(Math.sin(angle - Math.PI / 2), Math.cos(angle - Math.PI / 2));
        float theta = (float) (Math.PI / 2) + delta * wrap;
        float x = (float) Math.cos(theta);
        float z = (float) Math.sin(theta);
        // Project the bearing onto the square outline of the head.
        float radius = 4.02f / Math.max(Math.abs(x), Math.abs(z));
        var local = new Vector3f(x * radius, -0.2f + (Math.clamp(contact.y, -7.95f, -0.1f) + 0.2f) * rise, z * radius);
        local.lerp(contact, fit);
        float grow = ease(arrival, arrival + 0.75, time);
        // Dividing by the panel's extent makes every panel start at roughly the same absolute size
        // before it grows to 1.
        var small = new Vector3f(0.55f, 0.38f, 0.55f).div(new Vector3f(panel.worldExtent()));
        var scale = small.lerp(new Vector3f(1), grow);
        // Tilts the panel toward its own side and backward, and the tilt is gone once grow reaches
        // 1.
        var rot = q(head).rotateY((float) Math.toRadians((contact.x < 0 ? -1 : 1) * 18 * (1f - grow)))
                .rotateX((float) Math.toRadians(-12 * (1f - grow)));
        return new Mark5ContactMotion.Pose(world(head, local), rot, scale, 1f, true);
    }

    private Mark5HelmetMotion() {}
}
