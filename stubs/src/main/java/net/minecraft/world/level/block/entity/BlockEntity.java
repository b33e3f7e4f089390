// Stand-in for Minecraft's BlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Data and behaviour kept at one block position. */
public class BlockEntity extends net.neoforged.neoforge.attachment.AttachmentHolder implements net.neoforged.neoforge.attachment.IAttachmentHolder {
    /** The components carried over from the item the block was placed from. */
    private net.minecraft.core.component.DataComponentMap components = new net.minecraft.core.component.DataComponentMap.Builder().build();

    /** The components this block entity gives an item made from it. */
    public net.minecraft.core.component.DataComponentMap collectComponents() {
        return components;
    }

    /** Takes over the components of the item the block is placed from. */
    public void applyComponentsFromItemStack(net.minecraft.world.item.ItemStack stack) {
        // Keeps all the item's components; Minecraft keeps only ones the block entity does not
        // apply.
        components = stack.getComponents();
    }

    /** The saved data with the type ("id") and position ("x", "y", "z"). */
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) tag.putString("id", id.toString());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** A block entity made from saved data by its "id", or null when the type is unknown or does not fit the state. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        net.minecraft.resources.Identifier id = tag.getString("id").map(net.minecraft.resources.Identifier::tryParse).orElse(null);
        BlockEntityType<?> type = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null || !type.isValid(state)) return null;
        BlockEntity entity = type.create(pos, state);
        if (entity != null) entity.loadWithComponents(net.minecraft.world.level.storage.TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
        return entity;
    }

    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected boolean remove;
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos worldPosition, BlockState blockState) {
        // No check that the type fits the state; Minecraft throws then.
        this.type = type;
        this.worldPosition = worldPosition.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    /** Marks the data as changed, so the chunk is saved. */
    public void setChanged() {
        // Only sets a flag; Minecraft marks the chunk unsaved and updates nearby comparators.
        changed = true;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    /** Runs once the block entity is in a loaded level. */
    public void onLoad() {
    }

    /** Runs before the block is removed, while the data is still here. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    /** Loads saved data. */
    public final void loadWithComponents(ValueInput input) {
        // Reads no components, unlike Minecraft.
        loadAdditional(input);
    }

    /** The saved data, without position and type. */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        changed = false;
        return output.buildResult();
    }

    /** The data sent to clients when the chunk loads. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** The packet sent to clients on a block update, or null for none. */
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return null;
    }
}
