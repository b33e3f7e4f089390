// Stand-in for Minecraft's BeaconBlockEntity: only the members Fenvilia uses.
package net.minecraft.world.level.block.entity;

public class BeaconBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.MenuProvider {
    /** One stretch of a beacon beam, of one colour. */
    public record BeamSection(int color, int height) {
    }

    /**
     * The beam above the beacon: one white section up to the top of the level, or none when a block
     * that stops light (other than bedrock) is in the way.
     */
    public java.util.List<BeamSection> getBeamSections() {
        if (level == null) return java.util.List.of();
        int height = 0;
        for (int y = worldPosition.getY() + 1; y <= level.getMaxY(); y++, height++) {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(new net.minecraft.core.BlockPos(worldPosition.getX(), y, worldPosition.getZ()));
            if (state.getLightDampening() >= 15 && !state.is(net.minecraft.world.level.block.Blocks.BEDROCK)) return java.util.List.of();
        }
        return java.util.List.of(new BeamSection(0xFFFFFF, height));
    }
    @Override
    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable("container.beacon");
    }

    /** The stand-in has no beacon menu, so a beacon opens none. */
    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id,
            net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
        return null;
    }
    public BeaconBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // Null type, unlike Minecraft, which passes BEACON.
        super(null, pos, state);
    }
}
