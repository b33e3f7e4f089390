// Stand-in for Minecraft's FallingBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.entity.item;

public class FallingBlockEntity extends net.minecraft.world.entity.Entity {
    public FallingBlockEntity(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** Ticks the block has been falling. */
    public int time;

    private boolean hurtEntities;
    private float fallDamagePerDistance;
    private int fallDamageMax;

    /** Makes the block hurt what it lands on: {@code perDistance} damage a block fallen, at most {@code max}. */
    public void setHurtsEntities(float perDistance, int max) {
        this.hurtEntities = true;
        this.fallDamagePerDistance = perDistance;
        this.fallDamageMax = max;
    }
    private net.minecraft.world.level.block.state.BlockState blockState;

    /** Block entity data of the falling block, or null. */
    public net.minecraft.nbt.CompoundTag blockData;

    /** The falling block. */
    public net.minecraft.world.level.block.state.BlockState getBlockState() {
        return blockState;
    }

    /** Reads the block ("BlockState") and its block entity data ("TileEntityData"). */
    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        input.read("BlockState", net.minecraft.world.level.block.state.BlockState.CODEC).ifPresent(state -> blockState = state);
        blockData = input.read("TileEntityData", net.minecraft.nbt.CompoundTag.CODEC).orElse(null);
    }

}
