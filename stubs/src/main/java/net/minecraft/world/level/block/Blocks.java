// Stand-in for Minecraft's Blocks: only the members Fenvilia uses.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block TNT = register("tnt", new TntBlock(Block.Properties.of().strength(0.0F)));

    /** Sends full redstone power (15) to every side. */
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Block.Properties.of().strength(5.0F, 6.0F)) {
        @Override
        protected boolean isSignalSource(net.minecraft.world.level.block.state.BlockState state) {
            return true;
        }

        @Override
        protected int getSignal(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
                net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
            return 15;
        }
    });
    public static final Block BARRIER = register("barrier", new Block(Block.Properties.of().strength(-1.0F, 3600000.8F)));
    public static final Block SOUL_FIRE = register("soul_fire", new BaseFireBlock(Block.Properties.of().strength(0.0F)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Block.Properties.of().strength(2.5F)));

    public static final Block FURNACE = register("furnace", new FurnaceBlock(Block.Properties.of().strength(3.5F)));

    public static final Block BLAST_FURNACE = register("blast_furnace", new FurnaceBlock(Block.Properties.of().strength(3.5F)));

    public static final Block SMOKER = register("smoker", new FurnaceBlock(Block.Properties.of().strength(3.5F)));

    public static final Block BARREL = register("barrel", new BarrelBlock(Block.Properties.of().strength(2.5F)));

    public static final Block STONECUTTER = register("stonecutter", new Block(Block.Properties.of().strength(3.5F)));
    public static final Block FIRE = register("fire", new BaseFireBlock(Block.Properties.of().strength(0.0F)));

    public static final Block LAVA = register("lava", new LiquidBlock(net.minecraft.world.level.material.Fluids.LAVA, Block.Properties.of().replaceable()));
    public static final Block WATER = register("water", new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER, Block.Properties.of().replaceable()));
    /**
     * Obsidian gets no strength here, unlike the game, where it has hardness 50 and blast
     * resistance 1200.
     */
    public static final Block OBSIDIAN = register("obsidian", new Block(Block.Properties.of()));
    /**
     * A plain block here with no moisture state, unlike the game's farmland, which keeps a
     * moisture level from 0 to 7.
     */
    public static final Block FARMLAND = register("farmland", new Block(Block.Properties.of()));
    public static final Block ICE = register("ice", new Block(Block.Properties.of().strength(0.5F).friction(0.98F)));

    public static final Block PACKED_ICE = register("packed_ice", new Block(Block.Properties.of().strength(0.5F).friction(0.98F)));

    public static final Block BLUE_ICE = register("blue_ice", new Block(Block.Properties.of().strength(2.8F).friction(0.989F)));

    public static final Block SNOW = register("snow", new Block(Block.Properties.of().strength(0.1F).replaceable()));

    public static final Block SNOW_BLOCK = register("snow_block", new Block(Block.Properties.of().strength(0.2F)));

    public static final Block POWDER_SNOW = register("powder_snow", new Block(Block.Properties.of().strength(0.25F)));

    public static final Block AIR = register("air", new Block(Block.Properties.of().air().noOcclusion()));

    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of().strength(-1.0F, 3600000.0F)));

    public static final Block DIRT = register("dirt", new Block(Block.Properties.of().strength(0.5F)));

    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of().strength(0.6F)));

    public static final Block REDSTONE_WIRE = register("redstone_wire", new RedStoneWireBlock(Block.Properties.of().strength(0.0F)));

    static {
        // The game's blocks that the mod's data names or the player's jobs use, with no constant of their own.
        register("lever", new LeverBlock(Block.Properties.of().strength(0.5F)));
        register("stone_button", new ButtonBlock(Block.Properties.of().strength(0.5F)));
        register("redstone_lamp", new RedstoneLampBlock(Block.Properties.of().strength(0.3F)));
        register("dispenser", new DispenserBlock(Block.Properties.of().strength(3.5F)));
        register("beacon", new BeaconBlock(Block.Properties.of().strength(3.0F)));
        register("stone", new Block(Block.Properties.of().strength(1.5F).requiresCorrectToolForDrops()));
        for (String name : java.util.List.of("glass", "gold_block", "iron_block", "copper_block", "netherite_block", "iron_bars",
                "lightning_rod", "rail", "powered_rail", "detector_rail", "activator_rail", "redstone_ore", "deepslate_redstone_ore", "cactus",
                "campfire", "soul_campfire", "magma_block", "sweet_berry_bush", "wither_rose", "command_block", "structure_block", "spawner")) {
            // Each of these is a plain block with strength 1.5 in this stub, unlike the game,
            // where their strengths differ and cacti, magma blocks and berry bushes hurt entities;
            // here none of them does.
            register(name, new Block(Block.Properties.of().strength(1.5F)));
        }
    }

    /** Registers a vanilla block under the minecraft namespace, as the game does when this class loads. */
    private static Block register(String name, Block block) {
        net.minecraft.core.registries.BuiltInRegistries.BLOCK.register(net.minecraft.resources.Identifier.withDefaultNamespace(name), block);
        return block;
    }
}
