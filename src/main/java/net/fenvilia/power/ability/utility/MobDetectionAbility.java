/*
 * Hides an ability holder from mobs through three NeoForge listeners that registerEvents adds, and
 * has no effect until that method has run. The visibility listener starts from a multiplier of 1
 * and multiplies in visibility_multiplier for every enabled instance that matches the looking mob.
 * For example, two matching instances at 0.5 give 0.25, and the default of 0 hides the holder
 * completely. The target-change listener skips client-side and canceled events and replaces a new
 * target with null when a matching instance has prevent_targeting. The post-tick listener runs
 * clearTarget on every server-side mob, dropping vanilla and brain attack targets covered by
 * clear_existing_target. Each check reads the instances on the target rather than on the mob, and
 * matches needs the same level, a squared distance within range squared and a passing mob
 * condition.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Mob-specific observer visibility and target acquisition/retention guard. */
public final class MobDetectionAbility extends Ability{
 /**
  * Decodes the settings with range limited to 0–256 (default 32) and visibility_multiplier limited
  * to 0–10 (default 0), and values outside those bounds make decoding fail rather than being
  * clamped. Both booleans default to true. A missing mob_condition decodes to an empty Optional,
  * which matches every mob. The field names here must stay in step with the keys written in
  * addDocumentation.
  */
 public static final MapCodec<MobDetectionAbility> CODEC=RecordCodecBuilder.mapCodec(i->i.group(Codec.doubleRange(0,256).optionalFieldOf("range",32D).forGetter(a->a.range),Codec.doubleRange(0,10).optionalFieldOf("visibility_multiplier",0D).forGetter(a->a.visibility),Codec.BOOL.optionalFieldOf("prevent_targeting",true).forGetter(a->a.prevent),Codec.BOOL.optionalFieldOf("clear_existing_target",true).forGetter(a->a.clear),Condition.CODEC.optionalFieldOf("mob_condition").forGetter(a->a.condition),propertiesCodec(),stateCodec(),energyBarUsagesCodec()).apply(i,MobDetectionAbility::new));
 /**
  * range is compared in squared form, so the default of 32 admits mobs up to a squared distance of
  * 1024. visibility is a factor rather than an absolute value, so a value above 1 makes the holder
  * easier to see. The target-change listener reads prevent, while clearTarget reads clear.
  */
 private final double range,visibility;private final boolean prevent,clear;private final Optional<Condition> condition;

 /** Builds the detection hiding settings. */
 public MobDetectionAbility(double range,double visibility,boolean prevent,boolean clear,Optional<Condition> condition,AbilityProperties properties,AbilityStateManager state,List<EnergyBarUsage> energy){super(properties,state,energy);this.range=range;this.visibility=visibility;this.prevent=prevent;this.clear=clear;this.condition=condition;}
 /** Native serializer. */
 @Override public AbilitySerializer<?> getSerializer(){return FenviliaAbilities.MOB_DETECTION.get();}

 /** Tests same level, distance and condition against the observing mob. */
 private boolean matches(LivingEntity target,Mob mob){return target.level()==mob.level()&&target.distanceToSqr(mob)<=range*range&&condition.map(c->c.test(DataContext.forEntity(mob))).orElse(true);}
 /** Checks whether any enabled instance on the target, with the given option set, applies to this mob. */
 private static boolean affected(LivingEntity target,Mob mob,Predicate<MobDetectionAbility> option){return AbilityLookup.anyMatch(target,MobDetectionAbility.class,a->{if(!a.isEnabled())return false;MobDetectionAbility ability=a.getAbility();return option.test(ability)&&ability.matches(target,mob);});}
 /** Clears vanilla and brain targets from this mob when the configured guard is active. */
 private static void clearTarget(Mob mob){LivingEntity target=mob.getTarget();if(target!=null&&affected(target,mob,a->a.clear)){mob.setTarget(null);mob.getNavigation().stop();}Optional<LivingEntity>brain=mob.getBrain().getMemoryInternal(MemoryModuleType.ATTACK_TARGET);if(brain!=null&&brain.isPresent()&&affected(brain.get(),mob,a->a.clear)){mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);mob.getNavigation().stop();}}
 /** Registers NeoForge visibility, target-change and entity tick hooks. */
 public static void registerEvents(){NeoForge.EVENT_BUS.addListener((LivingEvent.LivingVisibilityEvent e)->{if(e.getEntity().level().isClientSide()||!(e.getLookingEntity()instanceof Mob mob))return;double multiplier=1;for(AbilityInstance<MobDetectionAbility>instance:AbilityLookup.instances(e.getEntity(),MobDetectionAbility.class)){if(!instance.isEnabled())continue;MobDetectionAbility ability=instance.getAbility();if(ability.matches(e.getEntity(),mob))multiplier*=ability.visibility;}e.modifyVisibility(multiplier);});NeoForge.EVENT_BUS.addListener((LivingChangeTargetEvent e)->{LivingEntity target=e.getNewAboutToBeSetTarget();if(e.isCanceled()||target==null||target.level().isClientSide())return;if(e.getEntity()instanceof Mob mob&&affected(target,mob,a->a.prevent))e.setNewAboutToBeSetTarget(null);});NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post e)->{if(!e.getEntity().level().isClientSide()&&e.getEntity()instanceof Mob mob)clearTarget(mob);});}

 /**
  * Serializer whose codec and documentation describe the same five settings plus the common
  * ability properties, state and energy bar usages.
  */
 public static final class Serializer extends FenviliaAbilitySerializer<MobDetectionAbility>{
  /**
   * Returns the shared CODEC, so data-driven definitions and the documented keys cannot drift
   * apart.
   */
  @Override public MapCodec<MobDetectionAbility> codec(){return CODEC;}
  /** Documents the ability settings. */
  @Override public void addDocumentation(CodecDocumentationBuilder<Ability,MobDetectionAbility>b,HolderLookup.Provider l){b.setDescription("Controls mob detection of the holder independently of rendered invisibility. Uses visibility/target events and existing target references, not area scans. Does not prevent damage, explosions or player targeting; custom AI bypassing vanilla target events is not covered.");b.add("range",TYPE_DOUBLE,"Maximum observer distance, 0-256 blocks; default 32.");b.add("visibility_multiplier",TYPE_DOUBLE,"Multiplier on normal visibility, 0-10; default 0. Vanilla can still detect nearby entities unless prevent_targeting is true.");b.add("prevent_targeting",TYPE_BOOLEAN,"Block new mob and brain attack targets; default true. Includes retaliation.");b.add("clear_existing_target",TYPE_BOOLEAN,"Forget existing mob/brain attack targets while active; default true.");b.add("mob_condition",SettingType.simple("condition"),"Optional native condition evaluated on the observing mob, for exemptions or selected entity types.");}
 }
}
