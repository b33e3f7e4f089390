/*
 * Sends ice waves along the ground from a caster toward nearby living entities and freezes each
 * target a wave reaches. The ability's tick only spawns waves: every interval ticks it picks up to
 * three random valid targets and appends them to the static WAVES list. The server tick listener
 * added by register moves each wave, hands the ground block to CryokinesisService, and either
 * freezes the target or writes the advanced wave back. WAVES is shared by all casters and levels
 * and is cleared when the server stops.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.fenvilia.power.CryokinesisService;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class PermafrostAbility extends Ability {
    public static final MapCodec<PermafrostAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.doubleRange(1, 64).optionalFieldOf("range", 50.0).forGetter(a->a.range), Codec.intRange(1,200).optionalFieldOf("interval", 10).forGetter(a->a.interval), Codec.intRange(1,1200).optionalFieldOf("freeze_ticks", 400).forGetter(a->a.freezeTicks), propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, PermafrostAbility::new));
    public PermafrostAbility(double range,int interval,int freeze,AbilityProperties p,AbilityStateManager s,List<EnergyBarUsage>e){super(p,s,e);this.range=range;this.interval=interval;this.freezeTicks=freeze;}
    // One travelling ice wave: current ground position, ticks alive and freeze duration to apply on contact.
    private record Wave(WeakReference<LivingEntity> owner, WeakReference<LivingEntity> target, ServerLevel level, net.minecraft.world.phys.Vec3 position, int age, int freeze) {}
    /**
     * Holds waves from every caster; tick stops adding once it holds 256.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    @Override public AbilitySerializer<?> getSerializer(){return FenviliaAbilities.PERMAFROST.get();}
    /**
     * Nothing spawns unless the ability is enabled, is on the server, and the enabled tick count
     * is a multiple of interval; with interval 10 that is once every 10 ticks. A caster that
     * already owns 12 or more live waves spawns none. The box inflated by range is cut to a sphere
     * by squared distance, then shuffled with a seed from the caster's random. The first three at
     * most get a wave starting at the caster's position, until the global list reaches 256.
     */
    @Override public boolean tick(LivingEntity user, AbilityInstance<?> instance, boolean enabled){ if(!enabled || !(user.level() instanceof ServerLevel level) || instance.getEnabledTicks()%interval!=0) return true; long existing=WAVES.stream().filter(w->w.owner.get()==user).count(); if(existing>=12) return true; List<LivingEntity> targets=level.getEntitiesOfClass(LivingEntity.class,user.getBoundingBox().inflate(range),e->valid(user,e)&&e.distanceToSqr(user)<=range*range); Collections.shuffle(targets,new Random(user.getRandom().nextLong())); for(int i=0;i<Math.min(3,targets.size()) && WAVES.size()<256;i++) WAVES.add(new Wave(new WeakReference<>(user),new WeakReference<>(targets.get(i)),level,user.position(),0,freezeTicks)); return true; }
    /**
     * Checked both when picking targets and on every wave step, so a target that dies, becomes
     * frozen or turns immune mid-flight drops its wave.
     */
    private static boolean valid(LivingEntity owner,LivingEntity target){return target!=owner&&target.isAlive()&&!(target instanceof net.minecraft.world.entity.decoration.ArmorStand)&&!target.entityTags().contains("fenvilia.special_power.thermokinesis")&&!target.hasEffect(SerumEffects.FROZEN)&&!CryokinesisService.immune(target);}
    public static final class Serializer extends FenviliaAbilitySerializer<PermafrostAbility>{public MapCodec<PermafrostAbility>codec(){return CODEC;} public void addDocumentation(CodecDocumentationBuilder<Ability,PermafrostAbility>b,HolderLookup.Provider p){b.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks."); b.addOptional("interval", SettingType.simple("Integer"), "Ticks between consecutive updates."); b.addOptional("freeze_ticks", SettingType.simple("Integer"), "Frozen effect duration in ticks."); b.setDescription("Entity-free, terrain-following ice waves seek living targets within range. Generates up to three waves per interval, excludes armor stands/other Thermokinesis users/frozen or cold-immune targets, and freezes on contact. At most twelve waves per caster; waves expire after 120 ticks and never load chunks. Temporary ice restores the original terrain.");}}
    // Each server tick, every wave advances up to two blocks horizontally toward its target, climbing or dropping up to three blocks to follow the terrain.
    public static void register(){NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.ServerTickEvent.Post ignored)->{for(int i=WAVES.size()-1;i>=0;i--){Wave w=WAVES.get(i);LivingEntity user=w.owner.get(),target=w.target.get();int age=w.age+1;if(user==null||target==null||user.level()!=w.level||target.level()!=w.level||!user.isAlive()||!valid(user,target)||age>120){WAVES.remove(i);continue;}var delta=target.position().subtract(w.position);var horizontal=new net.minecraft.world.phys.Vec3(delta.x,0,delta.z);var pos=w.position.add(horizontal.normalize().scale(Math.min(2.0,horizontal.length())));BlockPos block=net.minecraft.core.BlockPos.containing(pos);if(!w.level.hasChunkAt(block)){WAVES.remove(i);continue;}int raised=0;while(raised<3&&!w.level.getBlockState(block).canBeReplaced()){block=block.above();raised++;} if(!w.level.getBlockState(block).canBeReplaced()){WAVES.remove(i);continue;} int lowered=0;while(lowered<3&&w.level.getBlockState(block.below()).canBeReplaced()){block=block.below();lowered++;} pos=new net.minecraft.world.phys.Vec3(pos.x,block.getY(),pos.z);CryokinesisService.placeWall(w.level,user,block.below(),false);CryokinesisService.particles(w.level,pos,10,0.4,0.2,0.4,0.1);if(age>=3&&target.position().distanceToSqr(pos)<=4){CryokinesisService.freeze(w.level,user,target.position(),2.0,w.freeze);WAVES.remove(i);}else WAVES.set(i,new Wave(w.owner,w.target,w.level,pos,age,w.freeze));}});NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class,e->WAVES.clear());}
    /**
     * Fixed per instance by the codec; interval is at least 1, so the modulo in tick never divides
     * by zero.
     */
    private final double range; private final int interval, freezeTicks;
}
