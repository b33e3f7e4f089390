/*
 * Holds three passive flags, and the static active method answers whether a living entity
 * currently has one of them. active returns false for a null entity. Otherwise it needs an enabled
 * instance whose selected flag is set and whose enabling handler check passes in an ability data
 * context. Flag 0 reads quiet movement, 1 reads steady footing and any other value reads weapon
 * retention. registerEvents adds a listener that cancels STEP, SWIM, FLAP and HIT_GROUND game
 * events caused by a living entity with quiet movement, and leaves all other vibrations alone.
 * canInstall allows any cybernetic whose subtype is not "Chip", and allows a Chip only when no
 * installed cybernetic has the same id.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.registry.RegistryPlayerData;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Passive motor skill flags for quiet movement, steady footing and weapon retention. */
public final class MotorSkillAbility extends Ability{
 /**
  * All three flags default to false, so an entry with no options decodes successfully but every
  * active query returns false for it.
  */
 public static final MapCodec<MotorSkillAbility> CODEC=RecordCodecBuilder.mapCodec(i->i.group(Codec.BOOL.optionalFieldOf("quiet_movement",false).forGetter(a->a.quiet),Codec.BOOL.optionalFieldOf("steady_footing",false).forGetter(a->a.footing),Codec.BOOL.optionalFieldOf("weapon_retention",false).forGetter(a->a.retention),propertiesCodec(),stateCodec(),energyBarUsagesCodec()).apply(i,MotorSkillAbility::new));
 /**
  * These fields are package-private and final, and active reads them through each instance's
  * getAbility.
  */
 final boolean quiet,footing,retention;

 /** Builds the passive flags. */
 public MotorSkillAbility(boolean quiet,boolean footing,boolean retention,AbilityProperties properties,AbilityStateManager state,List<EnergyBarUsage> energy){super(properties,state,energy);this.quiet=quiet;this.footing=footing;this.retention=retention;}
 /** Tests for an enabled instance whose enabling check passes and whose flag is set (0 quiet, 1 footing, otherwise retention). */
 public static boolean active(LivingEntity entity,int flag){return entity!=null&&AbilityLookup.anyMatch(entity,MotorSkillAbility.class,i->i.isEnabled()&&(flag==0?i.getAbility().quiet:flag==1?i.getAbility().footing:i.getAbility().retention)&&i.getAbility().getStateManager().getEnablingHandler().check(entity,i,DataContext.forAbility(entity,i)));}
 /** Rejects installing a Chip that is already installed. */
 public static boolean canInstall(Player player,RegistryEntries.Cybernetic cybernetic){return!"Chip".equals(cybernetic.subtype())||RegistryPlayerData.installedCybernetics(player).stream().noneMatch(i->i.cybernetic().id().equals(cybernetic.id()));}
 /** Cancels movement vibrations of entities with quiet movement. */
 public static void registerEvents(){NeoForge.EVENT_BUS.addListener((VanillaGameEvent e)->{Holder<GameEvent>g=e.getVanillaEvent();Entity cause=e.getCause();if(cause instanceof LivingEntity entity&&(g==GameEvent.STEP||g==GameEvent.SWIM||g==GameEvent.FLAP||g==GameEvent.HIT_GROUND)&&active(entity,0))e.setCanceled(true);});}

 /**
  * Returns the registered serializer entry for this ability type.
  */
 @Override public AbilitySerializer<?> getSerializer(){return FenviliaAbilities.MOTOR_SKILL.get();}
 /**
  * Pairs CODEC with documentation whose keys and false defaults mirror the codec fields.
  */
 public static final class Serializer extends FenviliaAbilitySerializer<MotorSkillAbility>{
  @Override public MapCodec<MotorSkillAbility> codec(){return CODEC;}
  /**
   * Each addOptional key must equal a codec field name, and each default must stay false to match
   * the optionalFieldOf defaults.
   */
  @Override public void addDocumentation(CodecDocumentationBuilder<Ability,MotorSkillAbility>b,HolderLookup.Provider l){b.setDescription("Passive motor skills using shared movement vibration, ground friction and disarm hooks. No inventory transfer or attribute polling.");b.addOptional("quiet_movement",TYPE_BOOLEAN,"Suppress only movement vibrations.",false);b.addOptional("steady_footing",TYPE_BOOLEAN,"Normal ice friction.",false);b.addOptional("weapon_retention",TYPE_BOOLEAN,"Reject forced disarm transfers.",false);}
 }
}
