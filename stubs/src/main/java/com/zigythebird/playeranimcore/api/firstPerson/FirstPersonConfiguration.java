// Stand-in for PlayerAnimationLib's FirstPersonConfiguration: only the members Fenvilia uses.
package com.zigythebird.playeranimcore.api.firstPerson;

/** Which parts show in first person while an animation drives the third-person model. */
public class FirstPersonConfiguration {
    private final boolean showRightArm;
    private final boolean showLeftArm;
    private final boolean showRightItem;
    private final boolean showLeftItem;
    private final boolean showArmor;

    public FirstPersonConfiguration() {
        this(true, true, true, true, true);
    }

    public FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem, boolean showLeftItem,
                                    boolean showArmor) {
        this.showRightArm = showRightArm;
        this.showLeftArm = showLeftArm;
        this.showRightItem = showRightItem;
        this.showLeftItem = showLeftItem;
        this.showArmor = showArmor;
    }

    public boolean isShowRightArm() { return showRightArm; }
    public boolean isShowLeftArm() { return showLeftArm; }
}
