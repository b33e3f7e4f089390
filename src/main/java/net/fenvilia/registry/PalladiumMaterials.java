/*
 * Declares four palladium blocks in the fenvilia namespace through NeoForge deferred registers,
 * each with a matching block item. register attaches both deferred registers to the mod event bus.
 * This must happen during mod setup so that the entries are created when the game's registries are
 * filled.
 */
package net.fenvilia.registry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PalladiumMaterials {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("fenvilia");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("fenvilia");

    /**
     * strength takes hardness and then blast resistance, and requiresCorrectToolForDrops means the
     * block drops nothing unless it is mined with the proper tool.
     */
    public static final DeferredBlock<Block> ORE = BLOCKS.registerSimpleBlock("palladium_ore", properties ->
            properties.mapColor(MapColor.STONE).sound(SoundType.STONE).strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> DEEPSLATE_ORE = BLOCKS.registerSimpleBlock(
            "deepslate_palladium_ore", properties -> properties.mapColor(MapColor.DEEPSLATE)
                    .sound(SoundType.DEEPSLATE).strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> BLOCK = BLOCKS.registerSimpleBlock("palladium_block", properties ->
            properties.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(4.0F, 6.0F).requiresCorrectToolForDrops());
    public static final DeferredBlock<Block> RAW_BLOCK = BLOCKS.registerSimpleBlock("raw_palladium_block", properties ->
            properties.mapColor(MapColor.COLOR_LIGHT_GRAY).sound(SoundType.STONE).strength(5.0F, 6.0F).requiresCorrectToolForDrops());

    static {
        // The static initializer runs after the block fields above, so each block holder exists
        // before its item is registered.
        ITEMS.registerSimpleBlockItem(ORE);
        ITEMS.registerSimpleBlockItem(DEEPSLATE_ORE);
        ITEMS.registerSimpleBlockItem(BLOCK);
        ITEMS.registerSimpleBlockItem(RAW_BLOCK);
    }

    private PalladiumMaterials() {
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
