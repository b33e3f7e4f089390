/*
 * Registers the hover-half data component and maps boot repulsor modules to tiers one through
 * eight by the position of their item id in IDS, with an energy cost per tier.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Boot-mounted hover repulsor tiers. */
public final class FootRepulsors {
    private static final String[] ROMAN = {"i","ii","iii","iv","v","vi","vii","viii"};
    /**
     * Tier is index plus one, so "fenvilia:foot_repulsors_iii" is tier 3.
     */
    private static final List<Identifier> IDS = Arrays.stream(ROMAN)
            .map(value -> Identifier.parse("fenvilia:foot_repulsors_" + value)).toList();
    private static final DeferredRegister.DataComponents TYPES =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    /**
     * Persisted as an integer limited to 0 or 1 and synced to clients as a VAR_INT.
     */
    public static final DeferredHolder<DataComponentType<?>,DataComponentType<Integer>> HALF =
            TYPES.registerComponentType("exosuit_hover_half", builder -> builder
                    .persistent(Codec.intRange(0,1)).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Indexed by tier minus one. cost returns 0 for any tier outside 1 to 8.
     */
    private static final int[] COST = {1800,2600,3600,4500,6000,8000,10500,13000};
    public static void register(IEventBus bus) { TYPES.register(bus); }
    public static Identifier id(int tier) { if (tier < 1 || tier > 8) throw new IllegalArgumentException("Foot tier"); return IDS.get(tier - 1); }
    /**
     * An unknown item gives indexOf -1, which becomes level 0, so matches rejects it.
     */
    public static int level(ItemStack module) { return module.isEmpty() ? 0 : IDS.indexOf(BuiltInRegistries.ITEM.getKey(module.getItem())) + 1; }
    public static boolean matches(ItemStack module) { return level(module) > 0; }
    public static boolean supports(ItemStack boots, ItemStack foot) { return SuitModels.validRigPart(boots,3) && matches(foot); }
    public static int tier(ItemStack boots) {
        // Gives 0 when the boots are not a valid rig part of kind 3, or are damageable and fully
        // worn (damage at or above max).
        if (!SuitModels.validRigPart(boots,3) || (boots.isDamageableItem()
                && boots.getDamageValue() >= boots.getMaxDamage())) return 0;
        return ModuleTiers.single(boots, IDS);
    }
    public static int cost(int tier) { return tier < 1 || tier > 8 ? 0 : COST[tier - 1]; }
    private FootRepulsors() {}
}
