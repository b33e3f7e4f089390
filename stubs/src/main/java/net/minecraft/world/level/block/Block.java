// Stand-in for Minecraft's Block: only the members Fenvilia uses.
package net.minecraft.world.level.block;

import java.util.function.Function;
import com.mojang.serialization.MapCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour implements net.minecraft.world.level.ItemLike {
    /** Called when fire reaches the block; nothing happens unless the block says so. */
    public void onCaughtFire(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                             net.minecraft.core.Direction face, net.minecraft.world.entity.LivingEntity igniter) {
    }

    /** The block's translated name: "block.namespace.path". */
    public net.minecraft.network.chat.MutableComponent getName() {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this);
        return net.minecraft.network.chat.Component.translatable(id == null ? "block.unregistered"
                : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    /**
     * Drops what a broken block leaves. The stand-in has no loot tables, so a block drops its own
     * item form (nothing for blocks without one).
     */
    public static void dropResources(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.entity.BlockEntity blockEntity, net.minecraft.world.entity.Entity entity,
            net.minecraft.world.item.ItemStack tool) {
        Item item = state.getBlock().asItem();
        if (!(level instanceof net.minecraft.server.level.ServerLevel server)) return;
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
        if (item != net.minecraft.world.item.Items.AIR) drops.add(new net.minecraft.world.entity.item.ItemEntity(level,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new net.minecraft.world.item.ItemStack(item)));
        // NeoForge's drops event: listeners may change the items, or cancel them.
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockDropsEvent(server, pos, state, drops, 0));
        if (!event.isCanceled()) event.getDrops().forEach(server::addFreshEntity);
    }

    /** Spawns {@code stack} as an item entity at the centre of {@code pos}, on a server level. */
    public static void popResource(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.item.ItemStack stack) {
        // This stub places the item at the exact centre and ignores the tile-drop game rule.
        // Minecraft instead offsets it at random inside the block and drops nothing when that rule
        // is off.
        if (level.isClientSide() || stack.isEmpty()) return;
        level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    /** Set-block flag: tell the neighbours. */
    public static final int UPDATE_NEIGHBORS = 1;

    /** Set-block flag: send the change to clients. */
    public static final int UPDATE_CLIENTS = 2;

    /** Set-block flag: tell neighbours and clients. */
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    /** Set-block flag: the replaced block drops nothing. */
    public static final int UPDATE_SUPPRESS_DROPS = 32;

    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

    /** Every state of this block. */
    protected final StateDefinition stateDefinition;

    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultState = stateDefinition.any();
    }

    /** A codec that rebuilds a block of this kind from its properties alone. */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    /** A box shape given in sixteenths of a block. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** Declares the block's properties; the default declares none. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** Sets the state a newly placed block takes. */
    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public StateDefinition getStateDefinition() {
        return stateDefinition;
    }

    /** The state to place for this use; the default state unless overridden. */
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Called after a living entity placed the block. */
    public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state,
            net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
    }

    /** Called before a player breaks the block; returns the state being broken. */
    public BlockState playerWillDestroy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            BlockState state, net.minecraft.world.entity.player.Player player) {
        // This stub only returns the state. Minecraft also spawns break particles, sends a destroy
        // game event and angers piglins over blocks they guard.
        return state;
    }

    /** The registered block item that places this block, or air when it has none. */
    @Override
    public Item asItem() {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof net.minecraft.world.item.BlockItem blockItem && blockItem.getBlock() == this)
                .findFirst().orElse(net.minecraft.world.item.Items.AIR);
    }

    @Override
    public String toString() {
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
