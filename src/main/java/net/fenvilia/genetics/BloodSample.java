/*
 * Stores a donor's genetic profile in an item's custom data and turns it back into chat lines.
 * capture records the donor's identity, attribute traits, slot ids for special powers, defects and
 * weaknesses, and stamina and stability figures under a "Fenvilia" compound, then appends a source
 * line to the lore. report reads that compound back and skips empty slots. belongsTo and inject
 * compare the stored source UUID with a recipient and poison anyone who does not match.
 */
package net.fenvilia.genetics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.fenvilia.cybernetics.CyberneticStability;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaRegistries;

public final class BloodSample {
    public static final String SOURCE_TYPE = "SourceEntityType";

    private BloodSample() {
    }

    public static void capture(ItemStack syringe, LivingEntity donor) {
        // copyTag gives a mutable copy, so existing custom data keys survive and the whole tag is
        // written back with set below.
        CompoundTag data = syringe.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        data.putString("SourceUUID", donor.getUUID().toString());
        data.putString("SourceName", donor.getName().getString());
        data.putString(SOURCE_TYPE, BuiltInRegistries.ENTITY_TYPE.getKey(donor.getType()).toString());
        CompoundTag profile = new CompoundTag();
        CompoundTag attributes = new CompoundTag();
        for (GeneticTrait trait : GeneticTrait.values()) if (trait.attribute()) {
            // Flag traits are stored as booleans, true when the genome value is nonzero. Other
            // attributes are stored as ints. In both cases the key is the trait path without
            // "attribute/".
            if (trait.flag()) attributes.putBoolean(trait.path().substring("attribute/".length()),
                    GenomeData.read(donor, trait) != 0);
            else attributes.putInt(trait.path().substring("attribute/".length()),
                    GenomeData.read(donor, trait));
        }
        profile.put("Attributes", attributes);
        // Special powers use 13 slots, and the first key has no number: "px/special_power", then
        // "px/special_power2". Defects use 2 numbered slots and weaknesses use 3, all starting at
        // 1.
        profile.putIntArray("SpecialPowers", slots(donor, "px/special_power", 13, true));
        profile.putIntArray("GeneticDefects", slots(donor, "genetic_defect", 2, false));
        profile.putIntArray("Weaknesses", slots(donor, "weakness", 3, false));
        profile.putInt("MaxStamina", read(donor, "stamina/max"));
        profile.putInt("Stability", CyberneticStability.usedPercent(donor));
        profile.putInt("StabilityCapacity", CyberneticStability.capacity(donor));
        profile.putInt("StabilityLoad", read(donor, "cybernetics/stability"));
        data.put("Fenvilia", profile);
        syringe.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // The existing lore lines are copied first, so capturing again adds another source line
        // instead of replacing the old one.
        ArrayList<Component> lore = new ArrayList<>(syringe.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
        lore.add(Component.translatable("item.fenvilia.blood.source", donor.getType().getDescription())
                .withStyle(ChatFormatting.GRAY));
        syringe.set(DataComponents.LORE, new ItemLore(lore));
    }

    public static String sourceType(ItemStack sample) {
        // Returns an empty string for an item that was never captured.
        return sample.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getStringOr(SOURCE_TYPE, "");
    }

    public static boolean belongsTo(ItemStack syringe, LivingEntity recipient) {
        // An uncaptured item compares an empty string against the recipient's UUID, so it never
        // matches.
        return syringe.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getStringOr("SourceUUID", "").equals(recipient.getUUID().toString());
    }

    public static void inject(ItemStack syringe, LivingEntity recipient) {
        // A mismatched recipient gets Poison with amplifier 1 for 200 ticks. The effect is not
        // ambient, shows no particles, and shows its icon.
        if (!belongsTo(syringe, recipient)) recipient.addEffect(new MobEffectInstance(
                MobEffects.POISON, 200, 1, false, false, true));
    }

    public static List<Component> report(ItemStack syringe) {
        CompoundTag data = syringe.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag profile = data.getCompoundOrEmpty("Fenvilia");
        // Returns an empty list for any item capture never wrote to.
        if (profile.isEmpty()) return List.of();
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Blood donor: " + data.getStringOr("SourceName", "Unknown"))
                .withColor(0xFF6666));
        CompoundTag attributes = profile.getCompoundOrEmpty("Attributes");
        for (GeneticTrait trait : GeneticTrait.values()) if (trait.attribute()) {
            String key = trait.path().substring("attribute/".length());
            // Missing keys read as false or 0.
            String value = trait.flag() ? Boolean.toString(attributes.getBooleanOr(key, false))
                    : Integer.toString(attributes.getIntOr(key, 0));
            lines.add(Component.literal(key.replace('_', ' ') + ": " + value));
        }
        appendSlots(lines, profile, "SpecialPowers", "Special Power", id -> FenviliaRegistries
                .SPECIAL_POWERS.get(id).map(p -> p.name())
                .orElse("Unknown (" + id + ")"));
        appendSlots(lines, profile, "GeneticDefects", "Genetic Defect", id -> FenviliaRegistries
                .GENETIC_DEFECTS.get(id).map(p -> p.name())
                .orElse("Unknown (" + id + ")"));
        appendSlots(lines, profile, "Weaknesses", "Weakness", id -> FenviliaRegistries
                .WEAKNESSES.get(id).map(p -> p.name())
                .orElse("Unknown (" + id + ")"));
        // Only MaxStamina and Stability are shown here. The capacity and load values are stored
        // but not reported.
        for (String key : List.of("MaxStamina", "Stability")) lines.add(Component.literal(key + ": "
                + profile.getIntOr(key, 0)));
        return List.copyOf(lines);
    }

    private static void appendSlots(List<Component> lines, CompoundTag profile, String key,
                                    String label, IntFunction<String> name) {
        int[] values = profile.getIntArray(key).orElse(new int[0]);
        // A slot id of 0 means the slot is empty and is skipped. Labels keep their 1-based slot
        // position, so gaps can appear, such as a lone "Weakness 3".
        for (int i = 0; i < values.length; i++) if (values[i] != 0) lines.add(Component.literal(
                label + " " + (i + 1) + ": " + name.apply(values[i])));
    }

    private static int[] slots(LivingEntity donor, String prefix, int count, boolean firstUnnumbered) {
        int[] slots = new int[count];
        // For example, prefix "weakness", count 3 and firstUnnumbered false read "weakness1",
        // "weakness2" and "weakness3".
        for (int i = 0; i < count; i++) slots[i] = read(donor, prefix + (firstUnnumbered && i == 0 ? "" : i + 1));
        return slots;
    }

    private static int read(LivingEntity donor, String path) {
        AttachmentType<Integer> type = PlayerAttachments.type("fenvilia:" + path);
        // An attachment the donor lacks reads as 0.
        return donor.hasData(type) ? donor.getData(type) : 0;
    }
}
