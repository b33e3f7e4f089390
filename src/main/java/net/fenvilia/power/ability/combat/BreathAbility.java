/*
 * Runs one of five breath behaviours picked by the mode string. Scream and the start of ingestion
 * happen in firstTick, the other modes in tick, and all of this runs only on the server. Ingest
 * swaps a held water, lava or milk bucket for an empty bucket once held long enough, and writes
 * its fluid code into the storage attachment. Stream and lava_hazard read that code back. The
 * ingesting map carries a pending ingestion from firstTick through tick to lastTick.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ProjectileAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class BreathAbility extends Ability {
    /**
     * The mode is required. The storage attachment id has a default, and range must lie between
     * 0.1 and 128, defaulting to 11.
     */
    public static final MapCodec<BreathAbility> CODEC=RecordCodecBuilder.mapCodec(i->i.group(Codec.STRING.fieldOf("mode").forGetter(a->a.mode),Codec.STRING.optionalFieldOf("storage","fenvilia:alveolar_expansion/fluid").forGetter(a->a.storage),Codec.doubleRange(.1,128).optionalFieldOf("range",11.).forGetter(a->a.range),ProjectileAbility.CODEC.codec().optionalFieldOf("projectile").forGetter(a->a.projectile),propertiesCodec(),stateCodec(),energyBarUsagesCodec()).apply(i,BreathAbility::new));
    // Tick and held item at which a bucket ingestion began.
    private record Ingestion(int started,Item item){}
    /**
     * This map holds at most one pending ingestion per ability instance. Because a WeakHashMap
     * holds its keys weakly, an entry can also vanish once the instance is no longer referenced
     * elsewhere.
     */
    private final String mode,storage;private final double range;private final Optional<ProjectileAbility> projectile;private final Map<AbilityInstance<?>,Ingestion> ingesting=new WeakHashMap<>();
    /**
     * Any mode outside the five listed throws here, so a misspelt mode fails at construction
     * instead of matching no branch in tick.
     */
    public BreathAbility(String mode,String storage,double range,Optional<ProjectileAbility> projectile,AbilityProperties p,AbilityStateManager s,List<EnergyBarUsage> e){super(p,s,e);if(!List.of("ingest","stream","lava_hazard","wind","scream").contains(mode))throw new IllegalArgumentException("Unknown breath mode: "+mode);this.mode=mode;this.storage=storage;this.range=range;this.projectile=projectile;}
    public AbilitySerializer<?> getSerializer(){return FenviliaAbilities.BREATH.get();}
    // Fluid codes: 0 empty, 1 water, 2 lava, 3 milk.
    public static int fluid(ItemStack s){return s.is(Items.WATER_BUCKET)?1:s.is(Items.LAVA_BUCKET)?2:s.is(Items.MILK_BUCKET)?3:0;}
    @Override public void firstTick(LivingEntity user,AbilityInstance<?> instance){
        if(!(user.level() instanceof ServerLevel l))return;
        // The inflated box is only a coarse search. The distanceToSqr check at 81 (9 squared)
        // trims it to a sphere of radius 9 around the user. Each target takes 15 sonic damage and
        // 20 ticks of Slowness.
        if(mode.equals("scream")){for(var target:l.getEntitiesOfClass(LivingEntity.class,user.getBoundingBox().inflate(9),e->e!=user&&e.isAlive()&&e.distanceToSqr(user)<=81&&!(e instanceof ArmorStand))){damage(l,user,target,15,"sonic");target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,20,0,false,false));}
            // This scans the 25 by 25 by 25 cube, 15625 positions, centred on the user's block.
            // Positions in unloaded chunks are skipped, so the check never loads them.
            var glass=TagKey.create(Registries.BLOCK,Identifier.parse("fenvilia:glass"));var o=user.blockPosition();for(var pos:BlockPos.betweenClosed(o.offset(-12,-12,-12),o.offset(12,12,12)))if(l.hasChunkAt(pos)&&l.getBlockState(pos).is(glass))BlockDestruction.destroy(l,user,pos,3,new net.fenvilia.destruction.DestructionPolicy(false,false,1,1));}
        // Ingestion starts only when the main hand holds a bucket with a non-zero fluid code and
        // storage is 0, so a full store is never overwritten. The start tick and the item are
        // recorded.
        if(mode.equals("ingest")&&fluid(user.getMainHandItem())>0&&((Integer)PlayerAttachments.get(user,storage))==0)ingesting.put(instance,new Ingestion(user.tickCount,user.getMainHandItem().getItem()));
    }
    /**
     * In lava_hazard mode, every tenth tick with lava stored (code 2) the user takes 7 fire
     * damage, so 14 per second at 20 ticks. This is skipped if the fire-resistance attachment or
     * the effect is present. Wind mode copies the projectile's entity data, writes a
     * FluidImpactAction carrying the caster's UUID into both hit-action lists, and ticks a freshly
     * built ProjectileAbility that shares this ability's properties.
     */
    @Override public boolean tick(LivingEntity user,AbilityInstance<?> instance,boolean enabled){
        // Every path returns true. Disabled or client-side ticks do nothing.
        if(!enabled||!(user.level() instanceof ServerLevel l))return true;
        // Swapping the held item cancels ingestion. Stream fires on every second enabled tick if
        // storage holds 1 to 3. A block ray and an entity sweep are compared by squared distance:
        // a block 5 away gives 25, while an entity box, inflated by 0.15, hit 3 away gives 9, so
        // the entity wins. With no block or entity hit, nothing happens.
        if(mode.equals("ingest")){var started=ingesting.get(instance);if(started==null)return true;if(!user.getMainHandItem().is(started.item)){ingesting.remove(instance);return true;}finishIngestion(user,instance);}
        else if(mode.equals("lava_hazard")){if(user.tickCount%10==0&&((Integer)PlayerAttachments.get(user,storage))==2&&!(Boolean)PlayerAttachments.get(user,"fenvilia:attribute/fire_resistance")&&!user.hasEffect(MobEffects.FIRE_RESISTANCE))damage(l,user,user,7,"fire");}
        else if(mode.equals("wind")&&projectile.isPresent()){var p=projectile.get();var data=p.entityData.copy();var actions=Action.LIST_CODEC.encodeStart(user.registryAccess().createSerializationContext(NbtOps.INSTANCE),List.of(new FluidImpactAction(user.getUUID().toString(),0))).getOrThrow();data.put("block_hit_actions",actions);data.put("entity_hit_actions",actions.copy());new ProjectileAbility(p.entityType,data,p.inaccuracy,p.velocity,p.swingingArm,p.ignorePlayerMovement,p.offset,getProperties(),getStateManager(),getEnergyBarUsages()).tick(user,instance,true);}
        else if(mode.equals("stream")&&instance.getEnabledTicks()%2==0){var fluid=(Integer)PlayerAttachments.get(user,storage);if(fluid<1||fluid>3)return true;var start=user.getEyePosition();var end=start.add(user.getLookAngle().scale(range));var block=l.clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.ANY,user));var distance=start.distanceToSqr(block.getLocation());LivingEntity target=null;var point=block.getType()==HitResult.Type.BLOCK?block.getBlockPos().getCenter():block.getLocation();for(var e:l.getEntitiesOfClass(LivingEntity.class,user.getBoundingBox().expandTowards(end.subtract(start)).inflate(1),x->x!=user&&x.isAlive()&&!(x instanceof ArmorStand))){var hit=e.getBoundingBox().inflate(.15).clip(start,end);if(hit.isPresent()&&start.distanceToSqr(hit.get())<distance){distance=start.distanceToSqr(hit.get());target=e;point=hit.get();}}if(target!=null||block.getType()==HitResult.Type.BLOCK)FluidImpactAction.impact(l,user,point,target,fluid);}
        return true;
    }
    /**
     * The damage type id is built as "fenvilia:" plus type, and getOrThrow throws if that type is
     * not registered. The user is passed as the source.
     */
    public static void damage(ServerLevel l,LivingEntity u,LivingEntity target,float amount,String type){var key=ResourceKey.create(Registries.DAMAGE_TYPE,Identifier.parse("fenvilia:"+type));target.hurtServer(l,new DamageSource(l.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(key),u),amount);}
    /**
     * Completion needs at least 59 ticks since the start: an ingestion started at tick 100
     * completes from tick 159 on. Storage is written only if the same item is still held and
     * storage is still empty. Before then the entry stays.
     */
    private void finishIngestion(LivingEntity user,AbilityInstance<?> instance){var started=ingesting.get(instance);if(started==null)return;if(user.tickCount-started.started>=59){if(user.getMainHandItem().is(started.item)&&((Integer)PlayerAttachments.get(user,storage))==0){PlayerAttachments.set(user,storage,fluid(user.getMainHandItem()));user.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.BUCKET));}ingesting.remove(instance);}}
    /**
     * An ingestion that ends early is not completed and its entry is dropped. Ending stream always
     * resets storage to 0, which empties the stored fluid.
     */
    @Override public void lastTick(LivingEntity user,AbilityInstance<?> instance){if(!user.level().isClientSide()&&mode.equals("ingest"))finishIngestion(user,instance);ingesting.remove(instance);if(!user.level().isClientSide()&&mode.equals("stream"))PlayerAttachments.set(user,storage,0);}
    public static final class Serializer extends FenviliaAbilitySerializer<BreathAbility>{public MapCodec<BreathAbility> codec(){return CODEC;}public void addDocumentation(CodecDocumentationBuilder<Ability,BreathAbility> b,HolderLookup.Provider p){b.setDescription("Server-side bucket ingestion (60 uninterrupted ticks), stored-fluid stream, lava storage hazard or native wind projectiles. Fluids: 0 empty, 1 water, 2 lava, 3 milk. World changes respect destruction, placement/break protections and loaded chunks.");b.add("mode",TYPE_STRING,"ingest, stream, lava_hazard, wind or scream (9-block damage and 12-block glass shattering).");b.addOptional("storage",TYPE_STRING,"Integer data attachment storing fluid.","fenvilia:alveolar_expansion/fluid");b.addOptional("range",TYPE_DOUBLE,"Stream ray distance.",11);b.addOptional("projectile",SettingType.simple("Native Projectile Object"),"Wind projectile definition; impact actions are generated with the caster's UUID.");}}
}
