/*
 * Applies a list of status effects to an entity with an enabled instance of this ability whenever
 * it takes real damage from a direct hit. The attacker must be living and hold an item from the
 * configured tag. A listener on the post-damage event asks each enabled instance whether the
 * source matches, and each match applies its own effects, so several instances can stack on one
 * hit. Matching reads only the damage source and the attacker's main hand.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class MeleeItemTagEffectsAbility extends Ability {
    /**
     * item_tag and effects are required, while damage_tag falls back to fenvilia:melee when
     * omitted.
     */
    public static final MapCodec<MeleeItemTagEffectsAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(TagKey.codec(Registries.ITEM).fieldOf("item_tag").forGetter(a->a.items), TagKey.codec(Registries.DAMAGE_TYPE).optionalFieldOf("damage_tag", TagKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:melee"))).forGetter(a->a.damage), HitEffect.CODEC.listOf().fieldOf("effects").forGetter(a->a.effects), propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, MeleeItemTagEffectsAbility::new));
    /**
     * effects is copied into an unmodifiable list, so later changes to the caller's list do not
     * reach this ability; a null element makes List.copyOf throw.
     */
    public MeleeItemTagEffectsAbility(TagKey<Item> items, TagKey<DamageType> damage, List<HitEffect> effects, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) { super(p,s,e); this.items=items; this.damage=damage; this.effects=List.copyOf(effects); }
    /**
     * The direct entity must be the same object as the living causing entity, so projectiles fail
     * even when a living attacker shot them. The type must belong to damage, and only the
     * main-hand item is checked, never the off hand.
     */
    public boolean matches(DamageSource source) { return source.getEntity() instanceof LivingEntity attacker && source.getDirectEntity()==attacker && source.is(damage) && attacker.getMainHandItem().is(items); }
    /**
     * Effects apply in list order; an empty list does nothing.
     */
    public void apply(LivingEntity victim) { effects.forEach(e->e.apply(victim)); }
    /**
     * Runs after damage has been dealt and skips client-side events and hits whose inflicted
     * damage is zero or less, so a hit reduced to nothing applies no effects.
     */
    public static void registerEvents() { NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post event) -> { if(event.getEntity().level().isClientSide() || event.getInflictedDamage()<=0) return; for(var instance:AbilityLookup.enabledInstances(event.getEntity(),FenviliaAbilities.MELEE_ITEM_TAG_EFFECTS.get())){MeleeItemTagEffectsAbility a=instance.getAbility(); if(a.matches(event.getSource())) a.apply(event.getEntity());}}); }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.MELEE_ITEM_TAG_EFFECTS.get(); }
    private final TagKey<Item> items; private final TagKey<DamageType> damage; private final List<HitEffect> effects;
    public static final class Serializer extends FenviliaAbilitySerializer<MeleeItemTagEffectsAbility> { public MapCodec<MeleeItemTagEffectsAbility>codec(){return CODEC;} public void addDocumentation(CodecDocumentationBuilder<Ability,MeleeItemTagEffectsAbility>b,HolderLookup.Provider p){b.add("item_tag", SettingType.simple("JSON object"), "Item tag required on the equipment."); b.addOptional("damage_tag", SettingType.simple("JSON object"), "Damage-type tag required for the hit."); b.add("effects", SettingType.simple("List"), "Status effects applied by this component."); b.setDescription("Victim-side weakness. After successful direct melee damage, applies effects when the attacker's main-hand item matches item_tag. damage_tag defaults to fenvilia:melee. Each effect has effect ID, duration in ticks, level (1-based), and optional particles. Projectiles and environmental damage never qualify.");}}
}
