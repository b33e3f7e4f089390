/*
 * Carries a list of ability references that stay usable while other ability input is vetoed.
 * blocks returns true for a null request. Otherwise it builds the reference from the power id, "#"
 * and the ability key, and blocks the request unless that exact string is in the list. For
 * example, a power id example:power and a key blast give example:power#blast. An empty list
 * therefore blocks every request.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Rejects new ability input, except for allowed abilities, while enabled. */
public final class PreventAbilityInputAbility extends Ability{
 /**
  * allowed_abilities defaults to an empty list, which allows nothing, and entries are compared as
  * exact, case-sensitive strings.
  */
 public static final MapCodec<PreventAbilityInputAbility> CODEC=RecordCodecBuilder.mapCodec(i->i.group(Codec.STRING.listOf().optionalFieldOf("allowed_abilities",List.of()).forGetter(a->a.allowedAbilities),propertiesCodec(),stateCodec(),energyBarUsagesCodec()).apply(i,PreventAbilityInputAbility::new));
 /**
  * Held as an unmodifiable copy made by List.copyOf, so later changes to the decoded list do not
  * affect it, and List.copyOf also rejects null entries.
  */
 private final List<String> allowedAbilities;

 /** Builds a key-press veto. */
 public PreventAbilityInputAbility(List<String> allowedAbilities,AbilityProperties p,AbilityStateManager s,List<EnergyBarUsage> e){super(p,s,e);this.allowedAbilities=List.copyOf(allowedAbilities);}
 /** True unless the input's power#ability reference is in the allowed list. */
 public boolean blocks(AbilityInstance<?> requested){return requested==null||!allowedAbilities.contains(requested.getPowerInstance().getPowerId()+"#"+requested.getAbility().getKey());}
 @Override public AbilitySerializer<?> getSerializer(){return FenviliaAbilities.PREVENT_ABILITY_INPUT.get();}
 public static final class Serializer extends FenviliaAbilitySerializer<PreventAbilityInputAbility>{
  @Override public MapCodec<PreventAbilityInputAbility> codec(){return CODEC;}
  /**
   * The description stresses that only new key presses are vetoed, and each allowed_abilities
   * entry has to use the same power#ability form that blocks builds.
   */
  @Override public void addDocumentation(CodecDocumentationBuilder<Ability,PreventAbilityInputAbility>b,HolderLookup.Provider l){b.addOptional("allowed_abilities",SettingType.simple("List"),"Ability references allowed to receive input while other input is blocked.");b.setDescription("Veto new ability key presses without disabling existing passive/toggle abilities, key releases, timers or commands. Optional allowed_abilities lists full power#ability references permitted by this restraint; other restraints still apply.");}
 }
}
