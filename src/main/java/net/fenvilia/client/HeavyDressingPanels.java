/*
 * Holds a fixed table of DressingPanels.Panel entries for the heavy-armor dressing sequence, one
 * per named panel. The class has no behavior and cannot be instantiated. Each entry pairs a panel
 * name with a second string naming a body part (head, body, left_arm, right_arm, left_leg or
 * right_leg). A leading integer from 0 to 3 groups the entries: head entries under 0, torso and
 * arm entries under 1, thigh and knee entries under 2, and calf and foot entries under 3. The
 * numeric columns go straight to the Panel constructor, which defines what they mean.
 */
package net.fenvilia.client;

import java.util.List;

/** Model-space panel components for the heavy-armor dressing sequence. */
final class HeavyDressingPanels {
  /**
   * List.of keeps declaration order and gives an unmodifiable list, so panels cannot be added or
   * removed at run time. The list is not sorted by the leading group: the collar, back_minigun and
   * forearm entries belong to group 1 but come after the group 3 entries. In every entry the
   * fourth argument is below the fifth, and the last argument is below the fourth;
   * dress_helmet_core, for example, has 39, then 42, then 37.9. Left and right limb entries mirror
   * each other: they share the same numbers, negate the first coordinate and use a different small
   * integer (5 against 4 for the arms, 1 and 3 against 0 and 2 for the legs).
   */
  static final List<DressingPanels.Panel> ALL = List.of(
      new DressingPanels.Panel(0, "dress_helmet_core", "head", 39, 42, 0, 0, 0, -4.2522, 4.4802, 4.6227, 6, 37.9),
      new DressingPanels.Panel(0, "dress_helmet_right", "head", 42.2, 45.2, 0, 0, 0,
          -4.6968, 4.3377, 4.161, 6, 42.05),
      new DressingPanels.Panel(0, "dress_helmet_left", "head", 42.2, 45.2, 0, 0, 0,
          4.6968, 4.3377, 4.161, 7, 41.1),
      new DressingPanels.Panel(0, "dress_mask", "head", 48.0, 50.0, 0,
          0, 0, -3.705, 4.8621, -4.0356, 0, 46.9),
      new DressingPanels.Panel(0, "dress_jaw", "head", 45.5, 48.0, 0,
          0, 0, -4.5942, 1.0203, -3.5226, 2, 44.4),

      new DressingPanels.Panel(1, "dress_breastplate", "body", 18.0, 22.0, 0, 0, 0, -4.06, -6.175, 0, 0, 16.9),
      new DressingPanels.Panel(1, "dress_back_upper_right", "body", 21.3, 23.900000000000002, 0, 0, 0,
          -4.05, -3.15, 3, 6, 20.65),
      new DressingPanels.Panel(1, "dress_back_upper_left", "body", 21.3, 23.900000000000002, 0, 0, 0,
          4.05, -3.15, 3, 7, 20.65),
      new DressingPanels.Panel(1, "dress_abdomen_0", "body", 23.0, 26.0, 0, 0, 0, -1.4, -6.75, -2.64, 0, 22.049999999999997),
      new DressingPanels.Panel(1, "dress_abdomen_1", "body", 26.25, 29.25, 0, 0, 0, -1.4, -8.39, -2.54, 0, 26.049999999999997),
      new DressingPanels.Panel(1, "dress_abdomen_2", "body", 29.5, 32.5, 0, 0, 0, -1.4, -10.03, -2.43, 0, 29.299999999999997),
      new DressingPanels.Panel(1, "dress_back_lower_right", "body", 18.0, 20.6, 0, 0, 0,
          -4.056397, -5.25, -2.840923, 6, 16.9),
      new DressingPanels.Panel(1, "dress_back_lower_left", "body", 18.0, 20.6, 0, 0, 0,
          4.056397, -5.25, -2.840923, 7, 16.9),
      new DressingPanels.Panel(1, "dress_spine", "body", 25.0, 28.0, 0, 0, 0,
          -0.95, -1.75, 4.44, 6, 23.95),

      new DressingPanels.Panel(1, "dress_left_bicep_front", "left_arm", 31.75, 33.6, 0, 0, 0, 3.06, -1.35, 0, 5, 31.65),
      new DressingPanels.Panel(1, "dress_left_shoulder_front", "left_arm",
          35.75,
          37.6, 0, 0, 0,
          3.195, 1.1, 0, 5, 35.65),
      new DressingPanels.Panel(1, "dress_left_shoulder_back", "left_arm",
          33.75,
          35.6, 0, 0, 0,
          3.227424, 0.421608, 2.1, 5, 33.65),
      new DressingPanels.Panel(1, "dress_left_bicep_back", "left_arm", 29.75, 31.6, 0, 0, 0, 2.75, -1.75, 2.15, 5, 29.15),
      new DressingPanels.Panel(1, "dress_left_elbow", "left_arm", 27.25, 29.1, 0, 0, 0, 2.515, -4.46, 2.15, 5, 27.15),
      new DressingPanels.Panel(1, "dress_left_hand", "left_arm", 20.0, 21.85, 0, 0, 0, 2.765, -9.38, 2.13, 5, 18.9),
      new DressingPanels.Panel(1, "dress_right_bicep_front", "right_arm", 31.75, 33.6, 0, 0, 0, -3.06, -1.35, 0, 4, 31.65),
      new DressingPanels.Panel(1, "dress_right_shoulder_front", "right_arm",
          35.75,
          37.6, 0, 0, 0,
          -3.195, 1.1, 0, 4, 35.65),
      new DressingPanels.Panel(1, "dress_right_shoulder_back", "right_arm",
          33.75,
          35.6, 0, 0, 0,
          -3.227424, 0.421608, 2.1, 4, 33.65),
      new DressingPanels.Panel(1, "dress_right_bicep_back", "right_arm", 29.75, 31.6, 0, 0, 0, -2.75, -1.75, 2.15, 4, 29.15),
      new DressingPanels.Panel(1, "dress_right_elbow", "right_arm", 27.25, 29.1, 0, 0, 0, -2.515, -4.46, 2.15, 4, 27.15),
      new DressingPanels.Panel(1, "dress_right_hand", "right_arm", 20.0, 21.85, 0, 0, 0, -2.765, -9.38, 2.13, 4, 18.9),
      new DressingPanels.Panel(1, "dress_waist", "body", 17.8, 20.8, 0, 0, 0, 1.77, -11.26, -2.48, 1, 16.7),

      new DressingPanels.Panel(2, "dress_left_thigh_front", "left_leg", 14.4, 16.6, 0, 0, 0, 0.1, 0.35, 0, 1, 13.350000000000001),
      new DressingPanels.Panel(2, "dress_left_thigh_back", "left_leg", 14.4, 16.6, 0, 0, 0, 1.675, -2.44, 2.34, 3, 13.350000000000001),
      new DressingPanels.Panel(2, "dress_left_knee_front", "left_leg", 11.1, 13.3, 0, 0, 0, 1.35, -4.66, -2.26, 1, 10.850000000000001),
      new DressingPanels.Panel(2, "dress_left_knee_back", "left_leg", 11.1, 13.3, 0, 0, 0, 1.65, -5.8, 2.13, 3, 10.850000000000001),
      new DressingPanels.Panel(2, "dress_right_thigh_front", "right_leg", 14.4, 16.6, 0, 0, 0, -0.1, 0.35, 0, 0, 13.350000000000001),
      new DressingPanels.Panel(2, "dress_right_thigh_back", "right_leg", 14.4, 16.6, 0, 0, 0, -1.675, -2.44, 2.34, 2, 13.350000000000001),
      new DressingPanels.Panel(2, "dress_right_knee_front", "right_leg", 11.1, 13.3, 0, 0, 0, -1.35, -4.66, -2.26, 0, 10.850000000000001),
      new DressingPanels.Panel(2, "dress_right_knee_back", "right_leg", 11.1, 13.3, 0, 0, 0, -1.65, -5.8, 2.13, 2, 10.850000000000001),

      new DressingPanels.Panel(3, "dress_left_calf_back", "left_leg", 7.8, 10.8, 0, 0, 0, 2.26, -8.24, 0, 3, 6.750000000000001),
      new DressingPanels.Panel(3, "dress_left_calf_front", "left_leg", 7.8, 10.8, 0, 0, 0, 1.61, -8.41, -2.48, 1, 6.750000000000001),
      new DressingPanels.Panel(3, "dress_left_foot_front", "left_leg", 4.5, 6.7, 0, 0, 0, 1.52, -10.18, -2.24, 1, 4),
      new DressingPanels.Panel(3, "dress_left_foot_back", "left_leg", 4.5, 6.7, 0, 0, 0, 2.33, -12.065, 1.8125, 3, 4),
      new DressingPanels.Panel(3, "dress_right_calf_back", "right_leg", 7.8, 10.8, 0, 0, 0, -2.26, -8.24, 0, 2, 6.750000000000001),
      new DressingPanels.Panel(3, "dress_right_calf_front", "right_leg", 7.8, 10.8, 0, 0, 0, -1.61, -8.41, -2.48, 0, 6.750000000000001),
      new DressingPanels.Panel(3, "dress_right_foot_front", "right_leg", 4.5, 6.7, 0, 0, 0, -1.52, -10.18, -2.24, 0, 4),
      new DressingPanels.Panel(3, "dress_right_foot_back", "right_leg", 4.5, 6.7, 0, 0, 0, -2.33, -12.065, 1.8125, 2, 4),

      new DressingPanels.Panel(1, "dress_collar_left", "body", 33.0, 36.0, 0, 0, 0, 5.85, -0.030093, 1.755434, 7, 31.9),
      new DressingPanels.Panel(1, "dress_collar_right", "body", 33.0, 36.0, 0, 0, 0, -6.315252, -0.119238, -1.988348, 6, 31.9),
      new DressingPanels.Panel(1, "dress_back_minigun", "body", 28.15, 31.15, 0, 0, 0, -4.5, -1.76, 3.09, 6, 28.049999999999997),
      new DressingPanels.Panel(1, "dress_left_forearm_front", "left_arm", 25.25, 27.1, 0, 0, 0, 3.625, -7.37, 0.1, 5, 25.15),
      new DressingPanels.Panel(1, "dress_left_forearm_back", "left_arm", 23.25, 25.1, 0, 0, 0, 3.57, -7.45, 2.77, 5, 22.15),
      new DressingPanels.Panel(1, "dress_right_forearm_front", "right_arm", 25.25, 27.1, 0, 0, 0, -3.625, -7.37, 0.1, 4, 25.15),
      new DressingPanels.Panel(1, "dress_right_forearm_back", "right_arm", 23.25, 25.1, 0, 0, 0, -3.57, -7.45, 2.77, 4, 22.15));

  /**
   * The private constructor blocks instantiation, so the class exists only to hold ALL.
   */
  private HeavyDressingPanels() {}
}
