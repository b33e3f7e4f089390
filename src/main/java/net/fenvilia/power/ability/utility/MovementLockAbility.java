/*
 * Locks voluntary movement through the static locked check rather than through per-tick logic in
 * the ability itself. locked returns true when ControlRestraints reports a MOVE restraint, which
 * can apply to any entity. It also returns true when a living entity has at least one enabled
 * instance of this ability, so a non-living entity can only be locked by the restraint. The
 * restraint is tested first, and the ability lookup is skipped when it already holds.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.ControlRestraints;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Movement denial backed by the shared entity and player movement guards. */
public final class MovementLockAbility extends Ability{
 /**
  * Decodes only the common properties, state and energy bar fields, because the ability has no
  * settings of its own.
  */
 public static final MapCodec<MovementLockAbility> CODEC=RecordCodecBuilder.mapCodec(i->i.group(propertiesCodec(),stateCodec(),energyBarUsagesCodec()).apply(i,MovementLockAbility::new));

 /** Builds a stackless movement veto. */
 public MovementLockAbility(AbilityProperties p,AbilityStateManager s,List<EnergyBarUsage> e){super(p,s,e);}
 /** True when a movement restraint is set or an enabled lock ability applies. */
 public static boolean locked(Entity entity){return ControlRestraints.has(entity,ControlRestraints.MOVE)||entity instanceof LivingEntity living&&AbilityLookup.anyMatch(living,MovementLockAbility.class,AbilityInstance::isEnabled);}
 @Override public AbilitySerializer<?> getSerializer(){return FenviliaAbilities.MOVEMENT_LOCK.get();}
 public static final class Serializer extends FenviliaAbilitySerializer<MovementLockAbility>{
  @Override public MapCodec<MovementLockAbility> codec(){return CODEC;}
  /**
   * The documentation holds only a description, since the codec adds no keys beyond the common
   * ones.
   */
  @Override public void addDocumentation(CodecDocumentationBuilder<Ability,MovementLockAbility>b,HolderLookup.Provider l){b.setDescription("Blocks voluntary horizontal and upward movement while enabled. Gravity/falling and server teleports remain available. Reuses the existing entity and player-packet movement guards; does not add a status effect or disable passive abilities.");}
 }
}
