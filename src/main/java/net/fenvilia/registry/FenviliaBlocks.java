/*
 * Declares the mod's blocks and their block items through two NeoForge deferred registers, and
 * `register` attaches both registers to a mod event bus. Each block field pairs a factory lambda
 * with a properties lambda. The factory receives the finished properties and builds the block
 * object. The properties lambda sets map colour, sound, destroy time and explosion resistance,
 * plus flags such as `noOcclusion` or `pushReaction`. The static initializer then queues one item
 * per block. Nothing is created here, only queued, and the registers build the objects when the
 * bus fires its registry events, so `register` has to be called while the mod is being
 * constructed.
 */
package net.fenvilia.registry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.block.AIDevelopmentBlock;
import net.fenvilia.block.AITerminalBlock;
import net.fenvilia.block.EffectFieldBlock;
import net.fenvilia.block.GeneticDestabilizerBlock;
import net.fenvilia.block.LaboratoryBlock;
import net.fenvilia.block.ResearchComputerBlock;
import net.fenvilia.block.ResearchInstrumentBlock;
import net.fenvilia.block.TemporaryIceBlock;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.exosuit.AssemblyBenchBlock;
import net.fenvilia.power.exosuit.DressingPlatform2Block;
import net.fenvilia.power.exosuit.DressingPlatform3Block;
import net.fenvilia.power.exosuit.DressingPlatformBlock;
import net.fenvilia.power.exosuit.ExosuitStandBlock;
import net.fenvilia.power.exosuit.Mark5SuitcaseBlock;
import net.fenvilia.power.exosuit.Mark5SuitcaseItem;
import net.fenvilia.power.exosuit.ReactorConstructorBlock;

/**
 * Holds the mod's deferred block and item registers; blocks and block items share the "fenvilia"
 * namespace, so every id below must be unique within it.
 */
public final class FenviliaBlocks {
    /**
     * The `DeferredBlock` holders returned by this register can only resolve `get()` after the
     * register is attached and its registry event has run.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("fenvilia");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("fenvilia");
    /**
     * Each of the nine research instruments passes a different int to `ResearchInstrumentBlock`,
     * covering 0 to 8 once each but not in field order; the meaning of that int lies in that
     * class. `strength(3, 6)` gives destroy time 3 and explosion resistance 6. `noOcclusion` keeps
     * the block from hiding neighbouring faces or blocking light as a full cube would.
     */
    public static final DeferredBlock<ResearchInstrumentBlock> SIGNAL_OSCILLOSCOPE = BLOCKS.registerBlock("signal_oscilloscope", p -> new ResearchInstrumentBlock(p, 6),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<ResearchInstrumentBlock> CHROMATOGRAPHY_STATION = BLOCKS.registerBlock("chromatography_station", p -> new ResearchInstrumentBlock(p, 7),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<ResearchInstrumentBlock> THERMAL_CHAMBER = BLOCKS.registerBlock("thermal_chamber", p -> new ResearchInstrumentBlock(p, 8),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<ResearchInstrumentBlock> SPECTRAL_ANALYZER = BLOCKS.registerBlock("spectral_analyzer", p -> new ResearchInstrumentBlock(p, 0),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<ResearchInstrumentBlock> GENETIC_SEQUENCER = BLOCKS.registerBlock("genetic_sequencer", p -> new ResearchInstrumentBlock(p, 3),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<ResearchInstrumentBlock> CHEMICAL_REACTOR = BLOCKS.registerBlock("chemical_reactor", p -> new ResearchInstrumentBlock(p, 4),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<ResearchInstrumentBlock> MICROSCOPE = BLOCKS.registerBlock("microscope", p -> new ResearchInstrumentBlock(p, 5),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<ResearchInstrumentBlock> CENTRIFUGE = BLOCKS.registerBlock("centrifuge", p -> new ResearchInstrumentBlock(p, 1),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<ResearchInstrumentBlock> BEACON_EXPOSURE_HOLDER = BLOCKS.registerBlock("beacon_exposure_holder", p -> new ResearchInstrumentBlock(p, 2),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());

    /**
     * A constructor reference works as the factory because the constructor takes only the
     * properties.
     */
    public static final DeferredBlock<ResearchComputerBlock> RESEARCH_COMPUTER = BLOCKS.registerBlock("research_computer", ResearchComputerBlock::new,
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    /**
     * Both laboratory stations are the same class; apart from the id, only this boolean tells them
     * apart, false here and true for the serum synthesizer.
     */
    public static final DeferredBlock<LaboratoryBlock> POTION_RESEARCH_STATION = BLOCKS.registerBlock("potion_research_station", p -> new LaboratoryBlock(p, false),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<LaboratoryBlock> SERUM_SYNTHESIZER = BLOCKS.registerBlock("serum_synthesizer", p -> new LaboratoryBlock(p, true),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    /**
     * The single-argument `strength(0.5f)` sets destroy time and resistance both to 0.5. Friction
     * 0.98 makes entities slide as on vanilla ice. `PushReaction.BLOCK` stops pistons from moving
     * it.
     */
    public static final DeferredBlock<TemporaryIceBlock> ICE_BLOCK = BLOCKS.registerBlock("ice_block", TemporaryIceBlock::new,
            p -> p.mapColor(MapColor.ICE).sound(SoundType.GLASS).strength(0.5f).friction(0.98f).noOcclusion().pushReaction(PushReaction.BLOCK));
    /**
     * `registerSimpleBlock` builds a plain `Block` with no custom behaviour. It breaks quickly
     * (destroy time 1) yet has explosion resistance 1600.
     */
    public static final DeferredBlock<Block> GUNSMITH_BENCH = BLOCKS.registerSimpleBlock("gunsmith_bench",
            p -> p.mapColor(MapColor.STONE).sound(SoundType.ANVIL).strength(1f, 1600f));
    /**
     * Destroy time 20 makes this slow to mine, and `requiresCorrectToolForDrops` means it drops
     * nothing unless mined with the proper tool.
     */
    public static final DeferredBlock<GeneticDestabilizerBlock> GENETIC_DESTABILIZER = BLOCKS.registerBlock("genetic_destabilizer", GeneticDestabilizerBlock::new,
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(20, 6).requiresCorrectToolForDrops());
    /**
     * The effect is passed as a supplier, so `SerumEffects.ELECTROMAGNETIC_PULSE` is read only
     * when the block asks for it, not when this class initializes. The advanced field below
     * differs only in passing 32 instead of 16.
     */
    public static final DeferredBlock<EffectFieldBlock> ELECTROMAGNETIC_FIELD = BLOCKS.registerBlock("electromagnetic_field",
            p -> new EffectFieldBlock(p, 16, () -> SerumEffects.ELECTROMAGNETIC_PULSE),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(4, 6).requiresCorrectToolForDrops());
    public static final DeferredBlock<EffectFieldBlock> ADVANCED_ELECTROMAGNETIC_FIELD = BLOCKS.registerBlock("advanced_electromagnetic_field",
            p -> new EffectFieldBlock(p, 32, () -> SerumEffects.ELECTROMAGNETIC_PULSE),
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(4, 6).requiresCorrectToolForDrops());

    public static final DeferredBlock<AIDevelopmentBlock> AI_DEVELOPMENT_STATION = BLOCKS.registerBlock("ai_development_station", AIDevelopmentBlock::new,
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<AITerminalBlock> AI_TERMINAL = BLOCKS.registerBlock("ai_terminal", AITerminalBlock::new,
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<AssemblyBenchBlock> EXOSUIT_ASSEMBLY_BENCH = BLOCKS.registerBlock("exosuit_assembly_bench", AssemblyBenchBlock::new,
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    /**
     * This is the same class as the basic bench; only the id and the tougher `strength(4, 8)`
     * differ.
     */
    public static final DeferredBlock<AssemblyBenchBlock> ADVANCED_EXOSUIT_CONSTRUCTOR = BLOCKS.registerBlock("advanced_exosuit_constructor", AssemblyBenchBlock::new,
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(4, 8).noOcclusion());
    public static final DeferredBlock<ReactorConstructorBlock> ARC_REACTOR_CONSTRUCTOR = BLOCKS.registerBlock("arc_reactor_constructor", ReactorConstructorBlock::new,
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion());
    public static final DeferredBlock<DressingPlatformBlock> EXOSUIT_DRESSING_PLATFORM = BLOCKS.registerBlock("exosuit_dressing_platform", DressingPlatformBlock::new,
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(4, 8).pushReaction(PushReaction.BLOCK));
    public static final DeferredBlock<DressingPlatform2Block> EXOSUIT_DRESSING_PLATFORM_II = BLOCKS.registerBlock("exosuit_dressing_platform_ii", DressingPlatform2Block::new,
            p -> p.mapColor(MapColor.SNOW).sound(SoundType.METAL).strength(4, 8).noOcclusion().pushReaction(PushReaction.BLOCK));
    public static final DeferredBlock<DressingPlatform3Block> EXOSUIT_DRESSING_PLATFORM_III = BLOCKS.registerBlock("exosuit_dressing_platform_iii", DressingPlatform3Block::new,
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(4, 8).pushReaction(PushReaction.BLOCK));
    public static final DeferredBlock<ExosuitStandBlock> EXOSUIT_STAND = BLOCKS.registerBlock("exosuit_stand", ExosuitStandBlock::new,
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3, 6).noOcclusion().pushReaction(PushReaction.BLOCK));
    public static final DeferredBlock<Mark5SuitcaseBlock> MARK5_SUITCASE = BLOCKS.registerBlock("mark5_suitcase", Mark5SuitcaseBlock::new,
            p -> p.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(2, 4).noOcclusion().pushReaction(PushReaction.BLOCK));
    static {
        // The suitcase gets its own item class, which is why it is missing from the simple block
        // items below. `MARK5_SUITCASE.get()` sits inside the factory lambda so that it runs at
        // item registration, after blocks exist; calling it directly in this static block would
        // fail because the holder is still unbound. The item stacks only to 1.
        ITEMS.registerItem("mark5_suitcase", p -> new Mark5SuitcaseItem(MARK5_SUITCASE.get(), p.stacksTo(1)));
        // Each call gives the block a plain block item under the same id; a block left out of this
        // list has no item form.
        ITEMS.registerSimpleBlockItem(EXOSUIT_STAND);
        ITEMS.registerSimpleBlockItem(EXOSUIT_ASSEMBLY_BENCH);
        ITEMS.registerSimpleBlockItem(ADVANCED_EXOSUIT_CONSTRUCTOR);
        ITEMS.registerSimpleBlockItem(EXOSUIT_DRESSING_PLATFORM);
        ITEMS.registerSimpleBlockItem(EXOSUIT_DRESSING_PLATFORM_II);
        ITEMS.registerSimpleBlockItem(EXOSUIT_DRESSING_PLATFORM_III);
        ITEMS.registerSimpleBlockItem(ARC_REACTOR_CONSTRUCTOR);
        ITEMS.registerSimpleBlockItem(AI_TERMINAL);
        ITEMS.registerSimpleBlockItem(AI_DEVELOPMENT_STATION);
        ITEMS.registerSimpleBlockItem(ELECTROMAGNETIC_FIELD);
        ITEMS.registerSimpleBlockItem(ADVANCED_ELECTROMAGNETIC_FIELD);
        ITEMS.registerSimpleBlockItem(SIGNAL_OSCILLOSCOPE);
        ITEMS.registerSimpleBlockItem(CHROMATOGRAPHY_STATION);
        ITEMS.registerSimpleBlockItem(THERMAL_CHAMBER);
        ITEMS.registerSimpleBlockItem(SPECTRAL_ANALYZER);
        ITEMS.registerSimpleBlockItem(GENETIC_SEQUENCER);
        ITEMS.registerSimpleBlockItem(CHEMICAL_REACTOR);
        ITEMS.registerSimpleBlockItem(MICROSCOPE);
        ITEMS.registerSimpleBlockItem(CENTRIFUGE);
        ITEMS.registerSimpleBlockItem(BEACON_EXPOSURE_HOLDER);
        ITEMS.registerSimpleBlockItem(RESEARCH_COMPUTER);
        ITEMS.registerSimpleBlockItem(POTION_RESEARCH_STATION);
        ITEMS.registerSimpleBlockItem(SERUM_SYNTHESIZER);
        ITEMS.registerSimpleBlockItem(ICE_BLOCK);
        ITEMS.registerSimpleBlockItem(GUNSMITH_BENCH);
        ITEMS.registerSimpleBlockItem(GENETIC_DESTABILIZER);
    }

    private FenviliaBlocks() {}

    /**
     * The first use of this class runs its static initializers, so by the time this body runs
     * every block and item above is already queued.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
