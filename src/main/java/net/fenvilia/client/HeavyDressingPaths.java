/*
 * Computes where a heavy-armor panel sits during its flight onto the body, keyed by a bone-name
 * string. normal picks a direction from substrings in the name, and gap gives a distance along
 * that direction. route moves from pickup to goal in three eased legs. The first is a quadratic
 * curve to a corridor plane at z = ±18, with the sign taken from the normal's z or, when that is
 * zero, from the pickup's side. Next it moves to a point lying gap units along the normal from the
 * goal, and then it settles onto the goal.
 */
package net.fenvilia.client;

import org.joml.Vector3f;

/** Paths that carry heavy-armor panels from their pickup point onto the body, with a clearance offset. */
public final class HeavyDressingPaths {
  private HeavyDressingPaths() {}
  private static float ease(double x) {
    x = Math.clamp(x, 0, 1);
    return (float) (x * x * x * (10 + x * (-15 + 6 * x)));
  }

  public static Vector3f normal(String bone) {
    float side = bone.contains("left") ? 1 : -1;
    // This check runs before the back test, so dress_left_shoulder_back gets (0,-1,0) rather than
    // +z.
    if (bone.contains("helmet") || bone.contains("shoulder"))
      return new Vector3f(0, -1, 0);
    if (bone.contains("collar") || bone.endsWith("_hand"))
      return new Vector3f(side, 0, 0);
    return new Vector3f(0, 0, bone.contains("back") || bone.contains("spine") ? 1 : -1);
  }

  public static float gap(String bone) {
    if (bone.contains("helmet") || bone.contains("shoulder"))
      return 12f;
    return bone.contains("minigun") ? 12f : 8f;
  }

  public static double pickupYaw(String bone, float pickupZ) {
    Vector3f n = normal(bone);
    float z = n.z < 0 ? -18 : n.z > 0 ? 18 : (pickupZ < 0 ? -18 : 18);
    return Math.atan2(0, z - pickupZ);
  }

  public static Vector3f route(String bone, Vector3f pickup, Vector3f goal, double progress) {
    Vector3f n = normal(bone);
    Vector3f clear = new Vector3f(goal).fma(gap(bone), n);
    float z = n.z < 0 ? -18 : n.z > 0 ? 18 : (pickup.z < 0 ? -18 : 18);
    Vector3f corridor = new Vector3f(clear.x, clear.y, z),
        control = new Vector3f(pickup.x, clear.y, z);
    if (progress < 0.65) {
      float q = ease(progress / 0.65);
      return new Vector3f(pickup).mul((1 - q) * (1 - q))
          .fma(2 * q * (1 - q), control).fma(q * q, corridor);
    }
    if (progress < 0.84)
      return corridor.lerp(clear, ease((progress - 0.65) / 0.19));
    return clear.lerp(goal, ease((progress - 0.84) / 0.16));
  }
}
