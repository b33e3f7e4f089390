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

    /** Falling blocks are pulled down by 0.04 a tick. */
    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    /**
     * Falls, then sets the block where it lands, with its block entity data. Where it can't be
     * set (the cell is taken, or nothing solid is under it), or once it has fallen out of the
     * world or for over 600 ticks, the block drops as an item instead.
     */
    @Override
    public void tick() {
        // A block with no state is discarded here at once; Minecraft's falling block starts out as
        // sand.
        if (blockState == null || blockState.isAir()) {
            discard();
            return;
        }
        time++;
        setDeltaMovement(getDeltaMovement().add(0.0, -getGravity(), 0.0));
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        if (level() instanceof net.minecraft.server.level.ServerLevel level && !isRemoved()) {
            net.minecraft.core.BlockPos pos = blockPosition();
            if (onGround()) {
                discard();
                if (level.getBlockState(pos).canBeReplaced() && !level.getBlockState(pos.below()).canBeReplaced()
                        && level.setBlock(pos, blockState, 3)) {
                    net.minecraft.world.level.block.entity.BlockEntity entity = level.getBlockEntity(pos);
                    if (blockData != null && entity != null) {
                        entity.loadWithComponents(net.minecraft.world.level.storage.TagValueInput.create(
                                net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess(), blockData));
                        entity.setChanged();
                    }
                } else {
                    spawnAtLocation(level, blockState.getBlock());
                }
            } else if (time > 600 || pos.getY() <= level.getMinY()) {
                spawnAtLocation(level, blockState.getBlock());
                discard();
            }
        }
        setDeltaMovement(getDeltaMovement().scale(0.98));
    }

    /** Reads the block ("BlockState") and its block entity data ("TileEntityData"). */
    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        input.read("BlockState", net.minecraft.world.level.block.state.BlockState.CODEC).ifPresent(state -> blockState = state);
        blockData = input.read("TileEntityData", net.minecraft.nbt.CompoundTag.CODEC).orElse(null);
    }

}
