// Stand-in for Minecraft's TntBlock: only the members Fenvilia uses.
package net.minecraft.world.level.block;

/** TNT: fire primes it, leaving a lit TNT entity where the block was. */
public class TntBlock extends Block {
    public TntBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void onCaughtFire(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                             net.minecraft.core.Direction face, net.minecraft.world.entity.LivingEntity igniter) {
        if (level.isClientSide()) return;
        // No priming sound here, unlike Minecraft.
        level.addFreshEntity(new net.minecraft.world.entity.item.PrimedTnt(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, igniter));
    }
}
