/*
 * Holds a fixed table of dressing panels plus a table of two-value base offsets, as plain data
 * with no behaviour of its own. Each panel names its bone and the parent bone it hangs from, a
 * part group from 0 to 3, a robot index from 0 to 12, a start and end time and a three-value
 * offset. The 13 BASES rows come in pairs mirrored in their first value, with the last row on
 * zero.
 */
package net.fenvilia.client;

import java.util.List;

/** Dressing panels, each attached to a named parent bone. */
public final class Mark6DressingPanels {
    /**
     * start is below end in every entry; gx, gy and gz are the offset, and mirrored left and right
     * panels mostly differ only in the sign of gx, as the shoulders at ±2.65175909 show.
     */
    public record Panel(
            int part,
            String bone,
            String parent,
            int robot,
            double start,
            double end,
            double gx,
            double gy,
            double gz
    ) {
    }

    /** Body-frame base offsets. */
    public static final double[][] BASES = {
            {-29, -24}, {29, -24}, {-29, 24}, {29, 24},
            {-36, -13}, {36, -13}, {-36, 13}, {36, 13},
            {-39, 0}, {39, 0}, {-18, 24}, {18, 24}, {0, -30}
    };
    /**
     * Timings stagger by region: arm panels climb hand, forearm, elbow, bicep, shoulder in starts
     * 1.2 apart, each lasting 1.12, identically on both arms; part-2 leg panels last 1.72 and the
     * right ones start 0.6 before their left twins (3.9 against 4.5 for the front shins); the four
     * helmet panels share 20.7 to 24. Left-arm panels use robot 9 and right-arm ones 8; List.of
     * makes the list unmodifiable.
     */
    public static final List<Panel> ALL = List.of(
        new Panel(0,"vi_helmet_front","head",12,20.7D,24D,0D,9.3594D,0D), new Panel(0,"vi_helmet_chin","head",4,20.7D,24D,-1.21296D,1.46709637D,-4.61634929D), new Panel(0,"vi_helmet_right","head",10,20.7D,24D,-4.9533D,6.441D,2.565D), new Panel(0,"vi_helmet_left","head",11,20.7D,24D,4.9533D,6.441D,2.565D),
            new Panel(1,"vi_abdomen_2_right_back","body",6,15D,16.92D,-1.2125D,0.512D,2.98D),
            new Panel(1,"vi_chest_right_front","body",4,17.9D,19.4D,-2.6174821D,-0.48615004D,-2.82572855D), new Panel(1,"vi_chest_right_back","body",6,17D,18.92D,-1.60460406D,-4.75726755D,3.05561037D), new Panel(1,"vi_chest_left_front","body",5,17.9D,19.4D,1.3024821D,-3.11115004D,-0.43572855D), new Panel(1,"vi_chest_left_back","body",7,15.66667D,18.92D,-2.41039594D,-1.72726755D,3.01061037D), new Panel(1,"vi_waist_right_back","body",6,11D,12.92D,-2.933D,0D,2.29D), new Panel(1,"vi_waist_left_front","body",5,10.5D,11.7D,1.3755517D,-0.19332118D,0.02257638D), new Panel(1,"vi_waist_right_front","body",4,10.5D,11.7D,-1.3755517D,-0.19332118D,0.02257638D), new Panel(1,"vi_left_shoulder","left_arm",9,11.4D,12.52D,2.65175909D,1.87524665D,-1.685D), new Panel(1,"vi_left_bicep","left_arm",9,10.2D,11.32D,2.24D,0.06D,0D), new Panel(1,"vi_left_hand","left_arm",9,6.6D,7.72D,2.54912745D,0.0215D,-1.77524644D), new Panel(1,"vi_left_forearm","left_arm",9,7.8D,8.92D,2.66D,-2.09D,-1.0025D), new Panel(1,"vi_left_elbow","left_arm",9,9D,10.12D,2.3896985D,-0.01151391D,2.46D), new Panel(1,"vi_right_shoulder","right_arm",8,11.4D,12.52D,-2.65175909D,1.87524665D,-1.685D), new Panel(1,"vi_right_bicep","right_arm",8,10.2D,11.32D,-2.24D,0.06D,0D), new Panel(1,"vi_right_hand","right_arm",8,6.6D,7.72D,-2.54912745D,0.0215D,-1.77524644D), new Panel(1,"vi_right_forearm","right_arm",8,7.8D,8.92D,-2.46D,-0.44D,-0.435D), new Panel(1,"vi_right_elbow","right_arm",8,9D,10.12D,-2.3896985D,-0.01151391D,2.46D), new Panel(1,"vi_abdomen_0_right_back","body",6,13D,14.92D,-1.18721491D,4.37548467D,0.17015752D), new Panel(1,"vi_abdomen_2_left_back","body",7,12.33333D,15.58667D,0.6125D,-0.847D,0.49D), new Panel(1,"vi_abdomen_0_left_back","body",7,9D,12.25333D,1.18721491D,4.37548467D,0.17015752D), new Panel(1,"vi_reactor_core","body",4,4.2D,6.4D,-0.98175D,-2.38D,-3.39D), new Panel(1,"vi_torso_backbone","body",6,3.9D,6.1D,-2.842D,-6.175D,2.06D), new Panel(1,"vi_abdomen_row_0","body",4,15.9D,17.8D,2.69082164D,-6.19260944D,-3.11616848D), new Panel(1,"vi_abdomen_row_1","body",4,13.8D,15.7D,-1.14353458D,-8.64747664D,-2.85D), new Panel(1,"vi_abdomen_row_2","body",4,11.7D,13.6D,-1.1581887D,-10.44940623D,-2.71D),
            new Panel(2,"vi_shin_left_back","left_leg",3,2.7D,4.42D,0.4675D,0.20661226D,2.79623775D), new Panel(2,"vi_thigh_left_back","left_leg",3,6.3D,8.02D,0.91D,0.38464886D,2.53948845D), new Panel(2,"vi_thigh_left_front","left_leg",1,8.1D,9.82D,2.226D,-1.55907306D,-0.92926922D), new Panel(2,"vi_knee_left_front","left_leg",1,6.3D,8.02D,0.8925D,0.07814168D,-0.44316349D), new Panel(2,"vi_shin_left_front","left_leg",1,4.5D,6.22D,1.25762383D,2.47516485D,-0.99116349D), new Panel(2,"vi_knee_left_back","left_leg",3,4.5D,6.22D,0.861D,-0.45391731D,0.31902681D), new Panel(2,"vi_shin_right_back","right_leg",2,2.1D,3.82D,-0.4675D,0.20661226D,2.79623775D), new Panel(2,"vi_thigh_right_back","right_leg",2,5.7D,7.42D,-0.91D,0.38464886D,2.53948845D), new Panel(2,"vi_thigh_right_front","right_leg",0,7.5D,9.22D,-2.226D,-1.55907306D,-0.92926922D), new Panel(2,"vi_knee_right_front","right_leg",0,5.7D,7.42D,-0.8925D,0.07814168D,-0.44316349D), new Panel(2,"vi_shin_right_front","right_leg",0,3.9D,5.62D,-1.25762383D,2.47516485D,-0.99116349D), new Panel(2,"vi_knee_right_back","right_leg",2,3.9D,5.62D,-0.861D,-0.45391731D,0.31902681D), new Panel(2,"vi_hip_right_back","right_leg",2,7.5D,9.22D,-0.412D,-0.29D,1.135D), new Panel(2,"vi_hip_left_back","left_leg",3,8.1D,9.82D,0.412D,-0.29D,1.135D),
            new Panel(3,"vi_boot_left_front","left_leg",1,2.1D,3.82D,1.26D,0.09618675D,-2.73672214D), new Panel(3,"vi_boot_right_front","right_leg",0,2.1D,3.82D,-1.26D,0.09618675D,-2.73672214D)
    );

    private Mark6DressingPanels() {
    }
}
