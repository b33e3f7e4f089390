/*
 * Holds the fixed schedule of armour panels that the station robots carry onto the player.
 * DressingAudio reads each panel's robot, prepare, start and end times to decide which cues a
 * timeline step crosses and when a robot's motor is audible. The other fields are not read by the
 * audio code shown. Times are in timeline seconds, from the boots at 4 up to the mask arriving at
 * 50.
 */
package net.fenvilia.client;

import java.util.List;

/** Armour panels carried onto the player by the station robots. */
final class DressingPanels {
	// part, bone, parent bone, travel start, arrival, x, y, z, geometry gx/gy/gz, carrying robot, prepare
	record Panel(int part, String bone, String parent, double start, double end,
			double x, double y, double z, double gx, double gy, double gz,
			int robot, double prepare) {}
	/**
	 * In every entry the arrival comes exactly 3.5 s after the travel start, prepare is never
	 * later than start, and the robot lies between 0 and 7, which matches the eight ROBOT_Z
	 * offsets. A large gap between prepare and start makes a panel staged; e.g.
	 * dress_right_thigh_back has prepare 6 and start 12, so 12 - 1 - 7.25 = 3.75 ≥ 1.8, and it
	 * gets an extra hydraulic cue at 12 when dressing or at 11 when removing. Part 0 entries all
	 * hang from the head bone, and part 3 entries are the four boot panels.
	 */
	static final List<Panel> ALL = List.of(
		new Panel(0, "dress_helmet_core", "head", 42, 45.5, 0, 8, 5, -4.5144, 3.0541, .1653, 6, 36.75),
		new Panel(0, "dress_helmet_left_front", "head", 42, 45.5, 8, 8, -5, 4.38896, -1.637, -3.42999, 1, 36),
		new Panel(0, "dress_helmet_right_back", "head", 45.5, 49, -8, 8, 5, -4.69680, -.66230, 4.1610, 6, 45.25),
		new Panel(0, "dress_helmet_right_front", "head", 42, 45.5, -8, 8, -5, -4.38896, -1.637, -3.42999, 0, 39.25),
		new Panel(0, "dress_helmet_left_back", "head", 45.5, 49, 8, 8, 5, 4.6968, -.66230, 4.1610, 7, 39.5),
		new Panel(0, "dress_mask", "head", 46.5, 50, 0, 5, -9, -3.705, 4.8621, -1.0356, 0, 45.25),
		new Panel(0, "dress_jaw", "head", 44.8, 48.3, 0, 1, -7, -4.5942, 1.0203, -.5226, 2, 38.8),
		new Panel(1, "dress_torso_core", "body", 19.5, 23, 0, 3, 12, -4.06, -.175, 0, 6, 19.25),
		new Panel(1, "dress_chest_right_front", "body", 31, 34.5, -5, 2, -9, -3.70, 0, -.235, 0, 26.75),
		new Panel(1, "dress_chest_right_back", "body", 23, 26.5, -5, 2, -9, -3.73, 0, 0, 6, 22.75),
		new Panel(1, "dress_chest_left_front", "body", 31, 34.5, 5, 2, -9, 2.65790, -1.16012, -2.15807, 1, 26.75),
		new Panel(1, "dress_reactor", "body", 36, 39.5, 0, 0, -9, .94385, 2.11093, -.10964, 0, 34.25),
		new Panel(1, "dress_chest_left_back", "body", 23, 26.5, 5, 2, 9, .26464, 0, .05887, 7, 19.25),
		new Panel(1, "dress_abdomen_2_right_front", "body", 23.5, 27, -4, 1, -7, -2.59, .0129, -2.31045, 0, 23.25),
		new Panel(1, "dress_abdomen_2_left_front", "body", 23.5, 27, 4, 1, -7, .74750, -.02241, -1.69005, 1, 23.25),
		new Panel(1, "dress_abdomen_0_right_front", "body", 20, 23.5, -4, 1, -7, -2.59, .0129, -2.21045, 0, 19.25),
		new Panel(1, "dress_abdomen_0_left_front", "body", 20, 23.5, 4, 1, -7, .74750, -.02241, -1.59005, 1, 19.25),
		new Panel(1, "dress_waist_right_front", "body", 16, 19.5, -5, 1, -6, -2.59, .0129, -2.10045, 0, 14.75),
		new Panel(1, "dress_waist_left_front", "body", 16, 19.5, 5, 1, -6, .74750, -.02241, -1.48005, 1, 14.75),
		new Panel(1, "dress_abdomen_2_right_back", "body", 33.5, 37, -4, 1, 7, -3.92864, -.29603, 1.76088, 6, 33.25),
		new Panel(1, "dress_abdomen_0_right_back", "body", 26.5, 30, -4, 1, 7, -3.92864, -.20603, 1.76088, 6, 26.25),
		new Panel(1, "dress_abdomen_1_right_back", "body", 30, 33.5, -4, 1, 7, -.15, 0, 2.785, 6, 29.75),
		new Panel(1, "dress_waist_right_back", "body", 16, 19.5, -5, 1, 6, -4.19, -1.78, 0, 6, 10),
		new Panel(1, "dress_waist_left_back", "body", 16, 19.5, 5, 1, 6, 1.53364, -.12603, 1.76088, 7, 10),
		new Panel(1, "dress_abdomen_0_left_back", "body", 26.5, 30, 4, 1, 7, 1.53364, -.12603, 1.76088, 7, 26.25),
		new Panel(1, "dress_abdomen_2_left_back", "body", 33.5, 37, 4, 1, 7, 1.53364, -.12603, 1.76088, 7, 29.75),
		new Panel(1, "dress_right_bicep_back", "right_arm", 22, 25.5, -9, 3, -5, 1.15, -3.615, 0, 2, 18.25),
		new Panel(1, "dress_right_bicep_front", "right_arm", 25.5, 29, -9, 3, -5, -3.57, -2.675, -2.295, 2, 25.25),
		new Panel(1, "dress_right_shoulder_front", "right_arm", 36, 39.5, -9, 3, -5, .05413, -.07838, -1.88, 4, 35.75),
		new Panel(1, "dress_right_shoulder_back", "right_arm", 32.5, 36, -9, 3, 5, -1.78936, -1.22256, 0, 4, 32.25),
		new Panel(1, "dress_right_elbow_front", "right_arm", 32.5, 36, -9, 3, -5, -1.54, 0, -2.225, 2, 32.25),
		new Panel(1, "dress_right_gauntlet_back", "right_arm", 25.5, 29, -9, 3, -5, -1.84, 2.6115, 0, 4, 19.5),
		new Panel(1, "dress_right_gauntlet_front", "right_arm", 29, 32.5, -9, 3, -5, -3.69, 2.41413, -2.34758, 4, 28.75),
		new Panel(1, "dress_right_elbow_back", "right_arm", 29, 32.5, -9, 3, 5, -2.06, .55, 0, 2, 28.75),
		new Panel(1, "dress_left_bicep_back", "left_arm", 22, 25.5, 9, 3, -5, -1.15, -3.615, 0, 3, 18.25),
		new Panel(1, "dress_left_bicep_front", "left_arm", 25.5, 29, 9, 3, -5, 3.57, -2.675, -2.295, 3, 25.25),
		new Panel(1, "dress_left_shoulder_front", "left_arm", 36, 39.5, 9, 3, -5, -.05413, -.07838, -1.88, 5, 35.75),
		new Panel(1, "dress_left_shoulder_back", "left_arm", 32.5, 36, 9, 3, 5, 1.78936, -1.22256, 0, 5, 32.25),
		new Panel(1, "dress_left_elbow_front", "left_arm", 32.5, 36, 9, 3, -5, 1.54, 0, -2.225, 3, 32.25),
		new Panel(1, "dress_left_gauntlet_back", "left_arm", 25.5, 29, 9, 3, -5, 1.84, 2.6115, 0, 5, 19.5),
		new Panel(1, "dress_left_gauntlet_front", "left_arm", 29, 32.5, 9, 3, -5, 3.69, 2.41413, -2.34758, 5, 28.75),
		new Panel(1, "dress_left_elbow_back", "left_arm", 29, 32.5, 9, 3, 5, 2.06, .55, 0, 3, 28.75),
		new Panel(2, "dress_right_knee_back", "right_leg", 11.5, 15, -6, 1, -7, -2.12, 0, 0, 2, 11.25),
		new Panel(2, "dress_right_thigh_back", "right_leg", 12, 15.5, -6, 1, -7, -1.73, 0, 0, 4, 6),
		new Panel(2, "dress_right_thigh_front", "right_leg", 15, 18.5, -6, 1, -7, -3.20, -.285, -2.38, 2, 14.75),
		new Panel(2, "dress_right_knee_front", "right_leg", 11.5, 15, -6, 1, -7, -1.34, 0, -2.395, 0, 11.25),
		new Panel(2, "dress_right_shin_back", "right_leg", 8, 11.5, -6, 1, -7, -1.64, 0, 0, 2, 7.75),
		new Panel(2, "dress_right_shin_front", "right_leg", 8, 11.5, -6, 1, -7, -3.39, .03, -2.405, 0, 7.75),
		new Panel(2, "dress_left_knee_back", "left_leg", 11.5, 15, 6, 1, -7, 2.12, 0, 0, 3, 11.25),
		new Panel(2, "dress_left_thigh_back", "left_leg", 12, 15.5, 6, 1, -7, 1.73, 0, 0, 5, 6),
		new Panel(2, "dress_left_thigh_front", "left_leg", 15, 18.5, 6, 1, -7, 3.20, -.285, -2.38, 3, 14.75),
		new Panel(2, "dress_left_knee_front", "left_leg", 11.5, 15, 6, 1, -7, 1.34, 0, -2.395, 1, 11.25),
		new Panel(2, "dress_left_shin_back", "left_leg", 8, 11.5, 6, 1, -7, 1.64, 0, 0, 3, 7.75),
		new Panel(2, "dress_left_shin_front", "left_leg", 8, 11.5, 6, 1, -7, 3.39, .03, -2.405, 1, 7.75),
		new Panel(2, "dress_right_hip_back", "right_leg", 15.5, 19, -6, 1, 7, -.61, 0, .2, 4, 15.25),
		new Panel(2, "dress_left_hip_back", "left_leg", 15.5, 19, 6, 1, 7, .61, 0, .2, 5, 15.25),
		new Panel(3, "dress_right_boot_front", "right_leg", 4.5, 8, -3, 0, -8, -2.03, .59, -.36, 0, 4),
		new Panel(3, "dress_right_boot_back", "right_leg", 4.5, 8, -3, 0, 8, -2.08, -.065, 1.8125, 2, 4),
		new Panel(3, "dress_left_boot_front", "left_leg", 4.5, 8, 3, 0, -8, 2.03, .59, -.36, 1, 4),
		new Panel(3, "dress_left_boot_back", "left_leg", 4.5, 8, 3, 0, 8, 2.08, -.065, 1.8125, 3, 4));
}
