/*
 * Adds two villager professions, each with its own point-of-interest type covering every block
 * state of a workstation block. Each profession also carries trade set keys for levels 1 through
 * 5. The static initializer queues both pairs when the class is first used, and register then
 * attaches both deferred registers to the mod bus. Blocks and trades are only resolved inside
 * suppliers, when the registries fire.
 */
package net.fenvilia.registry;

import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FenviliaVillagers {
    private static final DeferredRegister<PoiType> POIS = DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "fenvilia");
    private static final DeferredRegister<VillagerProfession> PROFESSIONS = DeferredRegister.create(Registries.VILLAGER_PROFESSION, "fenvilia");

    static {
        // Each profession reuses a vanilla villager work sound.
        profession("gunsmith", FenviliaBlocks.GUNSMITH_BENCH, SoundEvents.VILLAGER_WORK_TOOLSMITH);
        profession("scientist", FenviliaBlocks.MICROSCOPE, SoundEvents.VILLAGER_WORK_CLERIC);
    }

    private FenviliaVillagers() {
    }

    private static void profession(final String name, final Supplier<? extends Block> block, final SoundEvent sound) {
        // block.get() runs inside the POI supplier, so the block is read when the POI entry is
        // created, not when this class is initialized.
        final DeferredHolder<PoiType, PoiType> poi = POIS.register(name, () -> new PoiType(Set.copyOf(block.get().getStateDefinition().getPossibleStates()), 1, 1));
        PROFESSIONS.register(name, () -> {
            // One trade set per villager level, 1 through 5
            final var trades = new Int2ObjectOpenHashMap<ResourceKey<TradeSet>>();
            for (var level = 1; level <= 5; level++) {
                // The keys follow the pattern fenvilia:<name>_level_<level>, such as
                // fenvilia:gunsmith_level_3. These trade sets must exist as data, because only the
                // keys are built here.
                trades.put(level, ResourceKey.create(Registries.TRADE_SET, Identifier.parse("fenvilia:" + name + "_level_" + level)));
            }
            // Both predicates accept only this profession's own POI key, so only its workstation
            // block qualifies, and the two sets are empty.
            return new VillagerProfession(
                    Component.translatable("entity.fenvilia.villager." + name),
                    type -> type.is(poi.getKey()),
                    type -> type.is(poi.getKey()),
                    ImmutableSet.of(),
                    ImmutableSet.of(),
                    sound,
                    trades
            );
        });
    }

    /**
     * Calling this static method initializes the class first, so the static block has queued both
     * professions before either register is attached.
     */
    public static void register(final IEventBus bus) {
        POIS.register(bus);
        PROFESSIONS.register(bus);
    }
}
