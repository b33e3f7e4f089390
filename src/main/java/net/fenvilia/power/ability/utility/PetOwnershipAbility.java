/*
 * Changes who owns or commands an aimed creature when the ability starts. firstTick acts only on
 * the server and only for a player caster. Targeting.hit must supply a living entity within range
 * that eligible accepts and that, when humans is off, is not a Human. In claim mode, assign runs
 * at once. In mark mode, the caster's UUID string and an expiry of current game time plus
 * mark_duration are written to the target's persistent data. markedBy accepts the mark only while
 * that expiry is strictly greater than the game time, so a mark set at tick 1000 with duration 200
 * is valid through tick 1199.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.fenvilia.entity.Human;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.combat.Targeting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Converts an occlusion-checked raytraced tameable, horse or Human by UUID/loyalty. */
public final class PetOwnershipAbility extends Ability{
 /**
  * These persistent-data keys are shared by firstTick, markedBy and assign: MARK holds the caster
  * UUID as a string and UNTIL the absolute game tick at which the mark expires. assign removes
  * both keys after a successful change but leaves them in place when it returns false.
  */
 private static final String MARK="fenvilia:ownership_caster",UNTIL="fenvilia:ownership_until";
 /**
  * mode accepts only the strings claim and mark, and any other value fails decoding with the
  * message shown. range is bounded to 0.1–128 blocks with a default of 15. mark_duration is
  * bounded to 1–1200000 ticks with a default of 200, which is 10 seconds at the standard 20 ticks
  * per second.
  */
 public static final MapCodec<PetOwnershipAbility> CODEC=RecordCodecBuilder.mapCodec(i->i.group(Codec.doubleRange(.1,128).optionalFieldOf("range",15D).forGetter(a->a.range),Codec.STRING.validate(s->List.of("claim","mark").contains(s)?DataResult.success(s):DataResult.error(()->"Use claim or mark")).optionalFieldOf("mode","claim").forGetter(a->a.mode),Codec.intRange(1,1200000).optionalFieldOf("mark_duration",200).forGetter(a->a.duration),Codec.BOOL.optionalFieldOf("humans",true).forGetter(a->a.humans),propertiesCodec(),stateCodec(),energyBarUsagesCodec()).apply(i,PetOwnershipAbility::new));
 /**
  * Only mark mode reads duration, while humans is checked in firstTick before either mode runs.
  */
 private final double range;private final String mode;private final int duration;private final boolean humans;

 /** Builds the ownership settings. */
 public PetOwnershipAbility(double range,String mode,int duration,boolean humans,AbilityProperties p,AbilityStateManager s,List<EnergyBarUsage> e){super(p,s,e);this.range=range;this.mode=mode;this.duration=duration;this.humans=humans;}
 /** Native serializer. */
 @Override public AbilitySerializer<?> getSerializer(){return FenviliaAbilities.PET_OWNERSHIP.get();}

 /** Marks or immediately claims the hit. */
 @Override public void firstTick(LivingEntity entity,AbilityInstance<?> i){if(entity.level()instanceof ServerLevel level&&entity instanceof Player player){if(Targeting.hit(entity,range)instanceof EntityHitResult hit&&hit.getEntity()instanceof LivingEntity target&&eligible(target)&&(humans||!(target instanceof Human))){if(mode.equals("claim"))assign(target,player);else{target.getPersistentData().putString(MARK,player.getUUID().toString());target.getPersistentData().putLong(UNTIL,level.getGameTime()+duration);}}}}
 /** Tameable animals and horses can change owner. */
 public static boolean eligible(LivingEntity target){return target instanceof TamableAnimal||target instanceof AbstractHorse;}
 /** Tests whether the target carries an unexpired mark from this player. */
 public static boolean markedBy(LivingEntity target,Player owner){return eligible(target)&&target.getPersistentData().getStringOr(MARK,"").equals(owner.getUUID().toString())&&target.getPersistentData().getLongOr(UNTIL,0L)>target.level().getGameTime();}
 /** Replaces a Human's loyalty or a tameable/horse's owner and clears any mark. */
 public static boolean assign(LivingEntity target,Player owner){if(target instanceof Human human)human.replaceLoyalty(owner);else if(target instanceof TamableAnimal pet){pet.setOwner(owner);pet.setTame(true,false);pet.setOrderedToSit(false);pet.setTarget(null);pet.setLastHurtByMob(null);pet.getNavigation().stop();}else if(target instanceof AbstractHorse horse)horse.tameWithName(owner);else return false;target.getPersistentData().remove(MARK);target.getPersistentData().remove(UNTIL);return true;}

 public static final class Serializer extends FenviliaAbilitySerializer<PetOwnershipAbility>{
  @Override public MapCodec<PetOwnershipAbility> codec(){return CODEC;}
  /**
   * The documented defaults must match the codec defaults of 15, claim, 200 and true.
   */
  @Override public void addDocumentation(CodecDocumentationBuilder<Ability,PetOwnershipAbility>b,HolderLookup.Provider l){b.setDescription("Claim an aimed tameable/horse by UUID, or mark it for an owner-scoped later transfer. Human loyalty changes without changing DNA or ancestry.");b.addOptional("range",SettingType.doubleRange(.1,128),"Block-occluded acquisition range.",15);b.addOptional("mode",SettingType.simple("string"),"claim or mark.","claim");b.addOptional("mark_duration",SettingType.intRange(1,1200000),"Transfer window in ticks.",200);b.addOptional("humans",SettingType.simple("boolean"),"Allow Human targets.",true);}
 }
}
