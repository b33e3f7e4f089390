/*
 * Registers two item data components: FUEL, a persisted and synced count from 0 to 1200 stored on
 * the chest piece, and MOUNT, a string naming the side on module items. chest() picks out the
 * chest item that counts as usable, and the other methods read module presence and fuel from it or
 * spend fuel through consume. register must be given the mod event bus so the components exist
 * before use.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Chest-mounted flamethrower modules and their shared chest fuel pool. */
public final class Flamethrowers {

    private static final DeferredRegister.DataComponents TYPES = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FUEL = TYPES.registerComponentType("exosuit_flame_fuel", builder -> builder
            .persistent(Codec.intRange(0, 1200))
            .networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> MOUNT = TYPES.registerComponentType("exosuit_mount", builder -> builder
            .persistent(Codec.STRING)
            .networkSynchronized(ByteBufCodecs.STRING_UTF8));
    public static final String MODULE = "fenvilia:flamethrower_module";

    public static void register(final IEventBus bus) {
        TYPES.register(bus);
    }

    public static ItemStack chest(final LivingEntity entity) {
        final var chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        // Returns EMPTY unless ExosuitStand.valid(chest, 1) holds and SuitWear.fitting is false,
        // so callers then see no fuel and no modules.
        return ExosuitStand.valid(chest, 1) && !SuitWear.fitting(entity) ? chest : ItemStack.EMPTY;
    }

    public static boolean installed(final LivingEntity entity, final boolean left) {
        return contains(chest(entity), left);
    }

    public static boolean contains(final ItemStack chest, final boolean left) {
        if (chest.isEmpty()) return false;
        // Scans the items in the chest's CONTAINER component. A module counts only if its MOUNT
        // equals the requested side, and a missing MOUNT reads as "", which never matches.
        for (ItemStackTemplate template : chest.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).nonEmptyItems())
            if (template.is(AssemblyDefinitions.item(MODULE)) && template.getOrDefault(MOUNT.get(), "").equals(left ? "left" : "right")) return true;
        return false;
    }

    /**
     * Gives 0 when there is no usable chest or it has no FUEL component.
     */
    public static int fuel(final LivingEntity entity) { return chest(entity).getOrDefault(FUEL.get(), 0); }

    /** Consumes one fuel unit per firing arm and returns the arms that fire. Bit 1=left, bit 2=right. */
    public static int consume(final LivingEntity entity, final int requested) {
        final var chest = chest(entity);
        // An empty request or disabled suit energy returns 0 and spends nothing.
        if (requested == 0 || chest.isEmpty() || SuitEnergy.disabled(entity)) return 0;
        int fuel = fuel(entity), out = 0;
        // The left arm is charged before the right, so with 1 fuel and a request of 3, only the
        // left fires (out 1) and fuel ends at 0.
        for (int bit : new int[]{1, 2}) {
            if ((requested & bit) != 0 && fuel > 0 && installed(entity, bit == 1)) {
                out |= bit;
                --fuel;
            }
        }
        // The value is stored only when some arm fired, and it cannot go below 0 because each arm
        // needs fuel above 0.
        if (out != 0) chest.set(FUEL.get(), fuel);
        return out;
    }

    /** Delegates module servicing to SuitModules. */
    public static String service(final ServerPlayer player, final ItemStack stack, final int action) {
        return SuitModules.service(player, stack, action);
    }

    private Flamethrowers() {}
}
