/*
 * Static data for Mark IV suit dressing panels: a table of twelve coordinate pairs and an
 * immutable list of panel records. Each record names a bone and its parent bone, a numeric range
 * from start to end, and a three-part offset. The list is ordered by part, from 0 through 3.
 */
package net.fenvilia.client;

import java.util.List;

/**
 * Dressing panel placements for the Mark IV suit, with their parent bones and start/end ranges.
 */
public final class Mark4DressingPanels {
    /**
     * In every entry, start is below end. Left and right limb counterparts share start, end, gy
     * and gz, and differ only in the sign of gx, as with iv_right_shoulder at -1.7 and
     * iv_left_shoulder at 1.7.
     */
    public record Panel(int part, String bone, String parent, int robot, double start, double end, double gx, double gy, double gz) {}

    /**
     * Rows come in pairs that differ only in the sign of the first value, as with {-29, -24} and
     * {29, -24}.
     */
    public static final double[][] BASES = {
        {-29, -24}, {29, -24}, {-29, 24}, {29, 24}, {-36, -13}, {36, -13},
        {-36, 13}, {36, 13}, {-39, 0}, {39, 0}, {-18, 24}, {18, 24}
    };

    /**
     * Observed pattern of robot values: right leg 0 for front and 2 for back, left leg 1 and 3,
     * body 4 for right front, 5 for left front, 6 for right back and 7 for left back, right arm 8,
     * left arm 9, head 10. Each arm panel spans 1.60143 and starts 1.72143 after the previous one,
     * from 3.65 up to 13.97857. Leg back panels span 1.71 and leg front panels span 2.1675, for
     * example 8.2125 to 10.38.
     */
    public static final List<Panel> ALL = List.of(
        new Panel(0, "iv_helmet_carrier","head",10,11.1,17.08,-4.8792,4.3377,.0228),
        new Panel(1, "iv_abdomen_2_right_back","body",6,3,7.08,-4.06,0,0),
        new Panel(1, "iv_chest_right_front","body",4,13.5,15.48,-3.7,0,0),
        new Panel(1, "iv_chest_right_back","body",6,11.4,15.48,-3.73,0,0),
        new Panel(1, "iv_chest_left_front","body",5,12.45,15.48,2.65789643,-1.1601229,.46693387),
        new Panel(1, "iv_reactor_left_front","body",5,9.3,12.33,1.64744558,.79670787,-.04151034),
        new Panel(1, "iv_reactor_right_front","body",4,11.4,13.38,.542815,-2.175685,.124),
        new Panel(1, "iv_chest_left_back","body",7,9.3,15.48,.26463683,0,.01386903),
        new Panel(1, "iv_waist_right_back","body",6,7.2,11.28,-4.19,0,0),
        new Panel(1, "iv_waist_left_front","body",5,3,6.03,1.92191978,-.27010821,.30739372),
        new Panel(1, "iv_waist_right_front","body",4,3,4.98,-1.92191978,-.27010821,.30739372),
        new Panel(1, "iv_right_shoulder","right_arm",8,13.97857,15.58,-1.7,0,0),
        new Panel(1, "iv_right_bicep_back","right_arm",8,12.25714,13.85857,1.15,-1.085,0),
        new Panel(1, "iv_right_bicep_front","right_arm",8,10.53571,12.13714,-3.56,-.06,-.29),
        new Panel(1, "iv_right_hand","right_arm",8,3.65,5.25143,-1.77,0,0),
        new Panel(1, "iv_right_forearm_back","right_arm",8,7.09286,8.69429,-1.84,0,0),
        new Panel(1, "iv_right_forearm_front","right_arm",8,5.37143,6.97286,-3.795,-.19737238,-.24757674),
        new Panel(1, "iv_right_elbow","right_arm",8,8.81429,10.41571,-2.06,.55,2.46),
        new Panel(1, "iv_left_shoulder","left_arm",9,13.97857,15.58,1.7,0,0),
        new Panel(1, "iv_left_bicep_back","left_arm",9,12.25714,13.85857,-1.15,-1.085,0),
        new Panel(1, "iv_left_bicep_front","left_arm",9,10.53571,12.13714,3.56,-.06,-.29),
        new Panel(1, "iv_left_hand","left_arm",9,3.65,5.25143,1.77,0,0),
        new Panel(1, "iv_left_forearm_back","left_arm",9,7.09286,8.69429,1.84,0,0),
        new Panel(1, "iv_left_forearm_front","left_arm",9,5.37143,6.97286,3.795,-.19737238,-.24757674),
        new Panel(1, "iv_left_elbow","left_arm",9,8.81429,10.41571,2.06,.55,2.46),
        new Panel(1, "iv_abdomen_2_right_front","body",4,9.3,11.28,-.84536509,-.02308303,.31959535),
        new Panel(1, "iv_abdomen_1_right_front","body",4,7.62,9.18,-1.2,0,0),
        new Panel(1, "iv_abdomen_0_right_front","body",4,5.1,7.5,-1.2,0,0),
        new Panel(1, "iv_abdomen_0_left_front","body",5,6.15,9.18,.52466271,-.4387272,.17284567),
        new Panel(1, "iv_abdomen_2_left_back","body",7,3,9.18,.85072212,-1.29646986,-.2496783),
        new Panel(2, "iv_knee_right_back","right_leg",2,5.01,6.72,-2.12,0,0),
        new Panel(2, "iv_thigh_right_back","right_leg",2,6.84,8.55,-1.73,0,0),
        new Panel(2, "iv_thigh_right_front","right_leg",0,8.2125,10.38,-3.2,.32850189,-.36709977),
        new Panel(2, "iv_knee_right_front","right_leg",0,5.925,8.0925,-1.34,0,0),
        new Panel(2, "iv_shin_right_back","right_leg",2,3.18,4.89,-1.64,0,0),
        new Panel(2, "iv_shin_right_front","right_leg",0,3.6375,5.805,-3.39,.03,-.49),
        new Panel(2, "iv_knee_left_back","left_leg",3,5.01,6.72,2.12,0,0),
        new Panel(2, "iv_thigh_left_back","left_leg",3,6.84,8.55,1.73,0,0),
        new Panel(2, "iv_thigh_left_front","left_leg",1,8.2125,10.38,3.2,.32850189,-.36709977),
        new Panel(2, "iv_knee_left_front","left_leg",1,5.925,8.0925,1.34,0,0),
        new Panel(2, "iv_shin_left_back","left_leg",3,3.18,4.89,1.64,0,0),
        new Panel(2, "iv_shin_left_front","left_leg",1,3.6375,5.805,3.39,.03,-.49),
        new Panel(2, "iv_hip_right_back","right_leg",2,8.67,10.38,-.61,0,0),
        new Panel(2, "iv_hip_left_back","left_leg",3,8.67,10.38,.61,0,0),
        new Panel(3, "iv_boot_right_front","right_leg",0,1.35,3.5175,-2.03,.655,1.9525),
        new Panel(3, "iv_boot_right_back","right_leg",2,1.35,3.06,-2.08,0,0),
        new Panel(3, "iv_boot_left_front","left_leg",1,1.35,3.5175,2.03,.655,1.9525),
        new Panel(3, "iv_boot_left_back","left_leg",3,1.35,3.06,2.08,0,0));

    private Mark4DressingPanels() {}
}
