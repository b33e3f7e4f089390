// Stand-in for Minecraft's AgeableMob: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class AgeableMob extends net.minecraft.world.entity.Mob {
    public void setBaby(boolean baby) {
        setAge(baby ? -24000 : 0);
    }

    /** Negative while a baby (ticks until grown); positive while an adult waits to breed again. */
    private int age;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isBaby() {
        return age < 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (age < 0) age++;
        else if (age > 0) age--;
    }

    /** For stand-in subclasses that are built without a type or level. */
    protected AgeableMob() {
        super();
    }

    protected AgeableMob(EntityType<? extends AgeableMob> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** The child of this mob and {@code partner}; none unless a subclass makes one. */
    public AgeableMob getBreedOffspring(net.minecraft.server.level.ServerLevel level, AgeableMob partner) {
        // Abstract in the game; this stub gives null.
        return null;
    }

}
