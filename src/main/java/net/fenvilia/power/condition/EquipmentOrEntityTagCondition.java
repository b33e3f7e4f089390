/*
 * Passes when a living entity's type is in the given entity tag, or when any of its equipment
 * slots holds an item in the given item tag. The codec requires both tags. The entity tag is
 * checked first, so a match there skips the slot scan.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

public record EquipmentOrEntityTagCondition(Identifier itemTag, Identifier entityTag) implements Condition {
    public static final MapCodec<EquipmentOrEntityTagCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Identifier.CODEC.fieldOf("item_tag").forGetter(EquipmentOrEntityTagCondition::itemTag), Identifier.CODEC.fieldOf("entity_tag").forGetter(EquipmentOrEntityTagCondition::entityTag)).apply(i, EquipmentOrEntityTagCondition::new));
    @Override public boolean test(DataContext ctx) {
        LivingEntity living = ctx.getLivingEntity(); if (living == null) return false;
        if (living.is(TagKey.create(Registries.ENTITY_TYPE, this.entityTag))) return true;
        // Tag keys are rebuilt from the stored identifiers on every test.
        TagKey<Item> tag = TagKey.create(Registries.ITEM, this.itemTag);
        // Every EquipmentSlot value is tried, including both hands and the armour slots. The first
        // matching stack ends the scan.
        for (EquipmentSlot slot : EquipmentSlot.values()) if (living.getItemBySlot(slot).is(tag)) return true;
        return false;
    }
    @Override public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.EQUIPMENT_OR_ENTITY_TAG.get(); }
    public static final class Serializer extends ConditionSerializer<EquipmentOrEntityTagCondition> { @Override public com.mojang.serialization.MapCodec<EquipmentOrEntityTagCondition> codec() { return CODEC; } @Override public void addDocumentation(net.threetag.palladium.documentation.CodecDocumentationBuilder<Condition, EquipmentOrEntityTagCondition> b, HolderLookup.Provider p) { b.add("item_tag", SettingType.simple("Identifier"), "Item tag required on the equipment."); b.add("entity_tag", SettingType.simple("Identifier"), "Entity tag accepted as an alternative to equipment."); b.setDescription("Matches a living entity type tag or any equipped item tag; reusable by target-hold and other native condition consumers."); } }
}
