// Stand-in for Palladium's ExperienceIcon: only the members Fenvilia uses.
package net.threetag.palladium.icon;

public class ExperienceIcon implements Icon {
    private final int amount;
    private final boolean level;

    /** An experience icon for an amount of experience points, or of levels when {@code level} is true. */
    public ExperienceIcon(int amount, boolean level) {
        this.amount = amount;
        this.level = level;
    }
}
