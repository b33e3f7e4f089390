/*
 * Tests whether a living entity has a given implant installed in a slot and, optionally, whether
 * it works. test strips a fenvilia: prefix from the implant key and resolves the implant entry. It
 * then checks one slot, or, when slot is "any", tries each slot the implant lists. testSlot treats
 * a slot as installed when the attachment value stored for it equals the implant's score. Its
 * operational checks then look at an EMP effect, a global toggle attachment and the chain of
 * parent slots.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

public record CyberneticInstalledCondition(String slot, String cybernetic, boolean operational) implements Condition {
    public static final MapCodec<CyberneticInstalledCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.STRING.fieldOf("slot").forGetter(CyberneticInstalledCondition::slot), Codec.STRING.fieldOf("cybernetic").forGetter(CyberneticInstalledCondition::cybernetic), Codec.BOOL.optionalFieldOf("operational", true).forGetter(CyberneticInstalledCondition::operational)).apply(i, CyberneticInstalledCondition::new));
    @Override public boolean test(DataContext ctx) {
        LivingEntity entity = ctx.getLivingEntity(); if (entity == null) return false;
        // Strips a leading "fenvilia:" (9 characters), so "fenvilia:x" and "x" resolve to the same
        // registry key.
        String key = cybernetic.startsWith("fenvilia:") ? cybernetic.substring(9) : cybernetic;
        // An unknown implant key fails the test.
        RegistryEntries.Cybernetic part = FenviliaRegistries.CYBERNETICS.get(key).orElse(null); if (part == null) return false;
        // With "any", the first listed slot that passes wins, and an implant that lists no slots
        // gives false.
        if (slot.equals("any")) { for (String slotId : part.slots()) if (testSlot(ctx, part, slotId)) return true; return false; }
        return testSlot(ctx, part, slot);
    }
    private boolean testSlot(DataContext ctx, RegistryEntries.Cybernetic part, String slotId) {
        LivingEntity entity = ctx.getLivingEntity(); RegistryEntries.CyberneticSlot slotData = FenviliaRegistries.CYBERNETIC_SLOTS.get(slotId).orElse(null);
        // Installation check: the slot entry must exist, the implant must list it, and its
        // attachment must hold exactly the implant's score. With score 3, a stored value of 3
        // passes and a stored value of 0 fails.
        if (slotData == null || !part.slots().contains(slotId) || (Integer) PlayerAttachments.get(entity, slotData.attachment()) != part.score()) return false;
        // With operational=false, the EMP, toggle and parent checks are skipped.
        if (!operational) return true;
        // An EMP effect disables the part unless its registry entry is EMP-resistant.
        if (entity.hasEffect(SerumEffects.ELECTROMAGNETIC_PULSE) && !part.empResistant()) return false;
        // Any non-zero value in the toggle attachment makes every implant count as not
        // operational.
        if ((Integer) PlayerAttachments.get(entity, "fenvilia:cybernetics/toggle") != 0) return false;
        // Walk the parent-slot chain, bounded by the slot count so cycles cannot loop forever
        for (int remaining = FenviliaRegistries.CYBERNETIC_SLOTS.entries().size(); remaining > 0; remaining--) { if (slotData.requiresSlot() == null) return true; slotData = FenviliaRegistries.CYBERNETIC_SLOTS.get(slotData.requiresSlot()).orElse(null); if (slotData == null || (Integer) PlayerAttachments.get(entity, slotData.attachment()) == 0) return false; }
        // The loop returns true once a slot with no parent is reached. Each parent on the way
        // counts as filled only when its attachment is non-zero. A chain without repeats reaches
        // its root within the slot count, so this line is reached only by a cycle, and such a
        // chain counts as not operational.
        return false;
    }
    @Override public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.CYBERNETIC_INSTALLED.get(); }
    public static final class Serializer extends ConditionSerializer<CyberneticInstalledCondition> {
        @Override public MapCodec<CyberneticInstalledCondition> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Condition, CyberneticInstalledCondition> b, HolderLookup.Provider p) { b.setDescription("Matches an implant registry key in a specific installation slot. No world scans. operational=true requires cybernetics enabled, present parent parts and no EMP unless the registry entry has empResistant=true. operational=false tests installation only."); b.add("slot", TYPE_STRING, "Cybernetic slot registry key, or any to check the implant's compatible registry slots."); b.add("cybernetic", TYPE_STRING, "Implant registry key, e.g. arm_lower_sera or addon:implant. Built-in fenvilia: prefixes are also accepted."); b.addOptional("operational", TYPE_BOOLEAN, "Check EMP, global disable and parent parts.", true); }
    }
}
