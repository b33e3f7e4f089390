// Stand-in for Minecraft's ExperienceOrb: only the members Fenvilia uses.
package net.minecraft.world.entity;

/** An orb carrying experience points. */
public class ExperienceOrb extends net.minecraft.world.entity.Entity {
    /** How many orbs of this value this one stands for (orbs of equal value merge). */
    private int count = 1;
    private int value;

    public ExperienceOrb(net.minecraft.world.level.Level level, double x, double y, double z, int value) {
        super(null, level);
        setPos(x, y, z);
        this.value = value;
    }

    /** The experience points the orb holds. */
    public int getValue() {
        return value;
    }
}
