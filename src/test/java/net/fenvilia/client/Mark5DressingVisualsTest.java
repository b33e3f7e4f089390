/*
 * Checks that the Euler angles read back from a rotation rebuild that same rotation, including the
 * case where the rotation points straight up.
 */
package net.fenvilia.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class Mark5DressingVisualsTest {
    private static void assertRoundTrip(float x, float y, float z) {
        // The rotation is built in Z, Y, X order, and the check rebuilds it from the extracted
        // angles in the same order.
        Quaternionf rotation = new Quaternionf().rotationZYX(z, y, x);
        Vector3f angles = Mark5DressingVisuals.stableAngles(rotation);
        Quaternionf rebuilt = new Quaternionf().rotationZYX(angles.z, angles.y, angles.x);
        // q and -q are the same rotation.
        float dot = Math.abs(rotation.dot(rebuilt));
        // A dot product above 0.9999 in absolute value means the two rotations match within
        // rounding.
        assertTrue(dot > 0.9999F, "angles " + angles + " do not rebuild the rotation");
    }

    @Test
    void anglesRebuildTheRotation() {
        // Two general rotations, one of them with an X angle outside plus or minus pi over 2.
        assertRoundTrip(0.3F, -0.7F, 1.1F);
        assertRoundTrip(-2.0F, 0.2F, 0.4F);
        // Straight up: X and Z turn about the same axis.
        assertRoundTrip(0.5F, (float) (Math.PI / 2), 0.25F);
    }
}
