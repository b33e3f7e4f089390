/*
 * Keeps each living entity's installed cybernetic parts as a slot-to-stack map attachment,
 * serialized under "parts" and copied on death, plus a boolean skin-cover item component.
 * `install` and `remove` swap in a new immutable map, then mirror derived state into other
 * attachments: the cover flag for lower-arm slots, AI implant sync, the spine finish and a
 * per-slot colour. `stack` builds a single item for a part, preferring the stored copy.
 */
package net.fenvilia.cybernetics;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.ai.AIImplant;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;

public final class CyberneticItems {
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");

    /**
     * Saved with the stack and synced to clients as a boolean.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> SKIN_COVER =
            COMPONENTS.registerComponentType("cybernetic_skin", builder -> builder
                    .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

    /**
     * Grey finish used when a stack has no dye colour, and restored on removal.
     */
    public static final int DEFAULT_FINISH = 0x777777;
    public static boolean skinCover(ItemStack stack) {
        // The current component wins; the legacy component is read only when it is absent, and
        // false applies when neither exists.
        return stack.getOrDefault(SKIN_COVER.get(), stack.getOrDefault(EquipmentBay.LEGACY_SKIN.get(), false));
    }

    public static void syncCover(LivingEntity entity, String slot, boolean skin) {
        // Only `arm_lower_` slots are mirrored. A slot `arm_lower_X` writes
        // `fenvilia:cybernetics/cover/arm_lower_X` as 1 for skin or 0 otherwise.
        if (slot.startsWith("arm_lower_")) {
            PlayerAttachments.set(entity, "fenvilia:cybernetics/cover/" + slot, skin ? 1 : 0);
        }
    }

    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, ItemStack>>> ITEMS =
            DATA.register("cybernetics/installed_items", () -> AttachmentType.builder(Map::<String, ItemStack>of)
                    .serialize(Codec.unboundedMap(Codec.STRING, ItemStack.CODEC).fieldOf("parts"))
                    .copyOnDeath().build());

    private CyberneticItems() {
    }

    /**
     * Both registers must be attached to the mod event bus before the holders above can resolve.
     */
    public static void register(IEventBus bus) {
        COMPONENTS.register(bus);
        DATA.register(bus);
    }

    /** Returns the item installed in the slot, or an empty stack. */
    public static ItemStack stored(LivingEntity entity, String slot) {
        return entity.getData(ITEMS).getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Returns a copy of the stored item if it matches the part, otherwise a fresh stack of the part's item. */
    public static ItemStack stack(LivingEntity entity, String slot, RegistryEntries.Cybernetic part) {
        if (slot.startsWith("arm_lower_")) {
            // `substring(10)` strips the 10-character `arm_lower_` prefix, so `flush` receives
            // only the side suffix.
            EquipmentBay.flush(entity, slot.substring(10));
        }
        ItemStack stored = entity.getData(ITEMS).get(slot);
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(part.item()));
        // A stored stack counts only if it is the same item, and it comes back with count 1.
        // Otherwise a fresh stack without stored components is returned.
        return stored != null && stored.is(item) ? stored.copyWithCount(1) : new ItemStack(item);
    }

    public static void install(LivingEntity entity, String slot, ItemStack stack) {
        Map<String, ItemStack> parts = new HashMap<>(entity.getData(ITEMS));
        // Stored with count 1 whatever the caller's stack size.
        parts.put(slot, stack.copyWithCount(1));
        entity.setData(ITEMS, Map.copyOf(parts));
        syncCover(entity, slot, skinCover(stack));
        if (slot.equals("ai")) AIImplant.sync(entity);
        if (slot.equals("spine")
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(OctantDyeRecipe.ITEM)) {
            OctantFinish.sync(entity, stack);
        }
        // Masking with `0xFFFFFF` keeps only the RGB bits of the dye colour.
        finish(entity, slot, DyedItemColor.getOrDefault(stack, DEFAULT_FINISH) & 0xFFFFFF);
    }

    public static void remove(LivingEntity entity, String slot) {
        // These clean-ups run even when the slot holds nothing.
        EquipmentBay.forget(entity, slot);
        if (slot.equals("spine")) OctantFinish.clear(entity);
        // The map is rewritten only when the slot is actually present.
        if (entity.hasData(ITEMS) && entity.getData(ITEMS).containsKey(slot)) {
            Map<String, ItemStack> parts = new HashMap<>(entity.getData(ITEMS));
            parts.remove(slot);
            entity.setData(ITEMS, Map.copyOf(parts));
        }
        if (slot.equals("ai")) AIImplant.sync(entity);
        syncCover(entity, slot, false);
        finish(entity, slot, DEFAULT_FINISH);
    }

    private static void finish(LivingEntity entity, String slot, int color) {
        // An unknown slot id throws here, after `install` or `remove` has already changed the map
        // and the other attachments.
        RegistryEntries.CyberneticSlot definition = FenviliaRegistries.CYBERNETIC_SLOTS.get(slot).orElseThrow();
        if (definition.finishAttachment() != null) {
            PlayerAttachments.set(entity, definition.finishAttachment(), color);
        }
    }
}
