// Stand-in for Minecraft's Cow: an animal bred with wheat.
package net.minecraft.world.entity.animal.cow;

/** A cow: fed wheat it falls in love, and two in love have a calf. */
public class Cow extends net.minecraft.world.entity.animal.Animal {
    public Cow(net.minecraft.world.entity.EntityType<? extends Cow> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // Minecraft's cow has more goals: panic, tempt, stroll.
        goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.BreedGoal(this, 1.0));
    }

    @Override
    public boolean isFood(net.minecraft.world.item.ItemStack stack) {
        return stack.is(net.minecraft.world.item.Items.WHEAT);
    }

    @Override
    public Cow getBreedOffspring(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.AgeableMob partner) {
        return net.minecraft.world.entity.EntityType.COW.create(level, net.minecraft.world.entity.EntitySpawnReason.BREEDING);
    }
}
