/*
 * Runs the server-side pure energy form. toggle enters or leaves it, tick advances it once per
 * game tick through the controller, and register installs listeners that resize hitboxes and
 * absorb or redirect damage. Durable flags live in ElectricalEnergy data attachments: active,
 * compact, reaction time, upgrade and capacity tier. Per-entity scratch data sits in weak maps, so
 * entries vanish with their entities, and clear empties them all. When the form is inactive but
 * unlocked, tick recharges energy. When it is active, tick heals, feeds, shocks whatever the
 * compact form passes through, and ends the form on submersion, death or an empty store.
 */
package net.fenvilia.power.electrokinesis;

import com.google.common.collect.MapMaker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.DamageTypeNames;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class PureEnergy {
    /**
     * Worked example: a hit at game time 100 sets PURE_REACTION to 107. cloud holds until time
     * 107, while handless holds while 107+4 > now, through time 110.
     */
    public static final int HIT_MORPH_TICKS = 4; public static final int HIT_REACTION_TICKS = 7;
    /**
     * safe is the last position where a standing-size box fit, and restore falls back to it.
     * previous is last tick's position, used for swept contact checks.
     */
    private static final class State{Level level;long tick=Long.MIN_VALUE,nextHeal,nextRain,nextFood;int submerged;Vec3 safe,previous;final Map<UUID,Long> contacts=new HashMap<>();}
    /**
     * CLIENT_SIZE is used only on the client and stores the last applied size code: 0 normal, 1
     * compact, 2 traversal. MapMaker weak keys compare entities by identity.
     */
    private static final Map<LivingEntity,State> STATES=new WeakHashMap<>(); private static final Map<LivingEntity,Integer> CLIENT_SIZE=new MapMaker().weakKeys().makeMap();
    /**
     * TICKS stamps level and game time so that a second tick call in the same game tick returns
     * early. Entities in PHYSICAL damage types are deflected while the form is active.
     */
    private record Stamp(Level level,long tick){} private static final Map<LivingEntity,Stamp> TICKS=new WeakHashMap<>(); private static final TagKey<DamageType> PHYSICAL=TagKey.create(Registries.DAMAGE_TYPE,Identifier.parse("fenvilia:pure_energy_physical"));
    /**
     * compact also holds while inside traversal, even if PURE_COMPACT is false. reaction holds
     * while the stored time is still in the future.
     */
    public static boolean active(LivingEntity e){return e.hasData(ElectricalEnergy.PURE_ACTIVE.get())&&e.getData(ElectricalEnergy.PURE_ACTIVE);} public static boolean compact(LivingEntity e){return active(e)&&(e.getData(ElectricalEnergy.PURE_COMPACT)||ElectricalTraversal.inside(e));} public static boolean reaction(LivingEntity e){return active(e)&&e.getData(ElectricalEnergy.PURE_REACTION)>e.level().getGameTime();}
    // Shown as a cloud while compact or during the hit-reaction window.
    public static boolean cloud(LivingEntity e){return active(e)&&(compact(e)||e.getData(ElectricalEnergy.PURE_REACTION)>e.level().getGameTime());} public static boolean handless(LivingEntity e){return compact(e)||(active(e)&&e.getData(ElectricalEnergy.PURE_REACTION)>0&&e.getData(ElectricalEnergy.PURE_REACTION)+HIT_MORPH_TICKS>e.level().getGameTime());}
    public static boolean learned(LivingEntity e){return e.getData(ElectricalEnergy.PURE_UPGRADE);}
    /**
     * Entering or staying requires a living owner with the upgrade, energy above 0, neither serum
     * effect, unblocked input and, for players only, non-negative stamina.
     */
    private static boolean available(LivingEntity e){return e.isAlive()&&ElectricalEnergy.owns(e)&&learned(e)&&ElectricalEnergy.stored(e)>0&&!e.hasEffect(SerumEffects.GENETIC_DESTABILIZER)&&!e.hasEffect(SerumEffects.ELECTROMAGNETIC_PULSE)&&!StasisControl.abilityInputBlocked(e)&&(!(e instanceof Player)||(int)PlayerAttachments.get(e,"fenvilia:stamina")>=0);}
    /**
     * This runs only on the server and acts as a toggle: an active form stops. Entry is refused
     * while unavailable or with eyes under water.
     */
    public static void toggle(LivingEntity entity){
        if(entity.level().isClientSide())return;
        if(active(entity)){stop(entity);return;}
        if(!available(entity)||submerged(entity))return;
        // All three timers start 20 ticks out, so the first heal, rain and food checks come one
        // second after entry.
        State s=STATES.computeIfAbsent(entity,k->new State()); s.level=entity.level(); s.nextHeal=s.nextRain=s.nextFood=entity.level().getGameTime()+20; s.submerged=0; s.safe=entity.position(); s.previous=entity.position();
        entity.setData(ElectricalEnergy.PURE_ACTIVE,true); ElectricalSounds.zap(entity,0.65f,0.85f);
    }
    /**
     * The refresh runs only when the code changes. On the first sighting it runs only for a
     * nonzero size, so normal entities are never refreshed.
     */
    public static void clientDimensions(LivingEntity entity){int size=ElectricalTraversal.inside(entity)?2:compact(entity)?1:0;Integer old=CLIENT_SIZE.put(entity,size);if(old==null?size>0:old!=size)entity.refreshDimensions();}
    public static void tick(LivingEntity entity,AbilityInstance<?> ability){
        if(entity.level().isClientSide()){clientDimensions(entity);return;}
        // Later indices overwrite tier, so the highest bought level wins. With capacity_1 and
        // capacity_3 bought, tier is 3.
        int tier=0; for(int i=1;i<=3;i++){var c=AbilityLookup.get(ability.getPowerInstance(),"capacity_"+i);if(c!=null&&(boolean)c.getOrDefault(PalladiumDataComponents.Abilities.BOUGHT.get(),false))tier=i;}
        if(entity.getData(ElectricalEnergy.CAPACITY_TIER)!=tier)entity.setData(ElectricalEnergy.CAPACITY_TIER,tier);
        var upgrade=AbilityLookup.get(ability.getPowerInstance(),"pure_energy_upgrade");boolean unlocked=upgrade!=null&&(boolean)upgrade.getOrDefault(PalladiumDataComponents.Abilities.BOUGHT.get(),false);if(learned(entity)!=unlocked)entity.setData(ElectricalEnergy.PURE_UPGRADE,unlocked);
        // The capacity and upgrade sync above runs on every call. The rest runs once per game
        // tick, and a level change at the same game time still counts as new.
        Stamp stamp=TICKS.get(entity);long now=entity.level().getGameTime();if(stamp!=null&&stamp.level()==entity.level()&&stamp.tick()==now)return;TICKS.put(entity,new Stamp(entity.level(),now));
        // An inactive but unlocked form adds up to 5000 energy per tick, clamped to capacity. With
        // stored 98000 and cap 100000, it adds 2000.
        if(!active(entity)){if(unlocked&&entity.isAlive()&&!entity.hasEffect(SerumEffects.GENETIC_DESTABILIZER)){long stored=ElectricalEnergy.stored(entity),cap=ElectricalEnergy.capacity(entity);if(stored<cap)ElectricalEnergy.set(entity,stored+Math.min(5_000,cap-stored));}return;}
        // Changing level or losing availability ends the form.
        State s=STATES.computeIfAbsent(entity,k->new State());now = entity.level().getGameTime(); if(s.tick==now)return; s.tick=now; if(s.level!=entity.level()||!available(entity)){stop(entity);return;}
        // The form shrinks while inside traversal or while electrical flight is propelling.
        EntityFlightHandler flight=EntityFlightHandler.get(entity);boolean small=ElectricalTraversal.inside(entity)||flight.getFlightType() instanceof ElectricalFlightType f&&f.isPropelling(entity);
        // When growing back, the position is restored before the box is enlarged, so the full-size
        // box does not end up inside a block.
        if(small!=entity.getData(ElectricalEnergy.PURE_COMPACT)){if(!small)restorePosition(entity,s);entity.setData(ElectricalEnergy.PURE_COMPACT,small);entity.refreshDimensions();}
        // Twenty consecutive submerged ticks drain a quarter of capacity, floored at 0, deal 16
        // water damage and end the form. With cap 100000 and stored 30000, 5000 is left.
        if(fits(entity,entity.position()))s.safe=entity.position(); if(submerged(entity)){if(++s.submerged>=20){ElectricalEnergy.set(entity,Math.max(0,ElectricalEnergy.stored(entity)-ElectricalEnergy.capacity(entity)/4));hurt(entity,"water",16);stop(entity);return;}}else s.submerged=0;
        if(now>=s.nextRain){s.nextRain=now+20;if(entity.level().isRainingAt(BlockPos.containing(entity.getEyePosition())))hurt(entity,"water",1);}
        // Each second, a hurt entity holding at least half of capacity spends 2% for 1 health.
        // With cap 100000, that costs 2000 and needs 50000 stored. Players below food 16 spend 1%
        // for +1 food, and saturation is capped at the new food level.
        if(now>=s.nextHeal){s.nextHeal=now+20;long cap=ElectricalEnergy.capacity(entity),cost=cap/50;if(entity.getHealth()<entity.getMaxHealth()&&ElectricalEnergy.stored(entity)>=cap/2&&ElectricalEnergy.spend(entity,(int)cost))entity.heal(1f);}        if(now>=s.nextFood){s.nextFood=now+20;if(entity instanceof ServerPlayer p&&p.getFoodData().getFoodLevel()<16){int cost=(int)(ElectricalEnergy.capacity(entity)/100);if(ElectricalEnergy.spend(entity,cost)){FoodData f=p.getFoodData();f.setFoodLevel(f.getFoodLevel()+1);f.setSaturation(Math.min(f.getFoodLevel(),f.getSaturationLevel()+1));}}}
        // Contact damage applies only when small from flight, not inside traversal.
        if(small&&!ElectricalTraversal.inside(entity))contacts(entity,s,now);s.previous=entity.position();if(!entity.isAlive()||ElectricalEnergy.stored(entity)==0)stop(entity);
    }
    /**
     * The entity counts as submerged only when the eye is below the water surface height within
     * the eye's block.
     */
    public static boolean submerged(LivingEntity e){BlockPos p=BlockPos.containing(e.getEyePosition());FluidState f=e.level().getFluidState(p);return f.is(FluidTags.WATER)&&e.getEyeY()<p.getY()+f.getHeight(e.level(),p);}
    /**
     * Each target is hit at most once per 20 ticks, and expired entries are pruned first. The
     * sweep runs from last tick's center to the current one, but a jump over 16 blocks (distance
     * squared 256) uses the current center only. Target boxes grow by half the entity's width, and
     * a target counts when the center lies inside or the path clips it.
     */
    private static final Map<LivingEntity,Map<UUID,Long>> CONTACTS=new WeakHashMap<>(); private static void contacts(LivingEntity e,State s,long now){var seen=CONTACTS.computeIfAbsent(e,k->new HashMap<>());seen.entrySet().removeIf(x->x.getValue()<=now);Vec3 center=e.position().add(0,e.getBbHeight()/2,0);Vec3 old=s.previous!=null&&s.previous.distanceToSqr(e.position())<=256?s.previous.add(0,e.getBbHeight()/2,0):center;AABB path=e.getBoundingBox().expandTowards(old.subtract(center)).inflate(.1);for(var t:e.level().getEntitiesOfClass(LivingEntity.class,path,x->x!=e&&x.isAlive()&&!x.isSpectator()&&!(x instanceof ArmorStand))){AABB box=t.getBoundingBox().inflate(e.getBbWidth()/2);if((box.contains(center)||box.clip(old,center).isPresent())&&!seen.containsKey(t.getUUID())){seen.put(t.getUUID(),now+20);if(hurtTarget(e,t,6f))ElectricalColors.shock(t,e,40);}}}
    /**
     * This returns false on the client or when the hurt call is rejected.
     */
    private static boolean hurtTarget(LivingEntity attacker,LivingEntity target,float amount){if(attacker.level() instanceof ServerLevel level){var type=level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE,Identifier.parse("fenvilia:lightning")));return target.hurtServer(level,new DamageSource(type,attacker),amount);}return false;}
    /**
     * The self-damage source carries no attacker.
     */
    private static void hurt(LivingEntity e,String id,float amount){if(e.level() instanceof ServerLevel l){var t=l.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE,Identifier.parse("fenvilia:"+id)));e.hurtServer(l,new DamageSource(t),amount);}}
    /**
     * Builds a standing 0.6 by 1.8 box scaled by the entity. It must have both corner chunks
     * loaded, lie inside the world border and collide with nothing.
     */
    private static boolean fits(LivingEntity e,Vec3 p){Level l=e.level();double s=e.getScale();AABB box=new AABB(p.x-.3*s,p.y,p.z-.3*s,p.x+.3*s,p.y+1.8*s,p.z+.3*s);return l.hasChunkAt(BlockPos.containing(box.minX,box.minY,box.minZ))&&l.hasChunkAt(BlockPos.containing(box.maxX,box.maxY,box.maxZ))&&l.getWorldBorder().isWithinBounds(BlockPos.containing(p))&&l.noCollision(e,box);}
    /**
     * Searches rings of radius 1 to 3 at heights 0 to 3. At height 0 only ring edges are tried,
     * and higher layers try the full square. The first fit wins, then the saved safe spot. If
     * neither fits, the entity stays put, and velocity is cleared after a move.
     */
    private static void restorePosition(LivingEntity e,State s){if(fits(e,e.position()))return;Vec3 found=null;for(int r=1;r<=3&&found==null;r++)for(int y=0;y<=3&&found==null;y++)for(int x=-r;x<=r&&found==null;x++)for(int z=-r;z<=r&&found==null;z++)if(Math.max(Math.abs(x),Math.abs(z))==r||y!=0){Vec3 p=e.position().add(x,y,z);if(fits(e,p))found=p;}if(found==null&&s.safe!=null&&fits(e,s.safe))found=s.safe;if(found!=null){e.teleportTo(found.x,found.y,found.z);e.setDeltaMovement(Vec3.ZERO);}}
    /**
     * Stops electrical flight, leaves traversal and drops the state. The position is restored only
     * when compact and the state belongs to the same level, and then all flags and the reaction
     * time are cleared.
     */
    public static void stop(LivingEntity e){if(e.level().isClientSide())return;if(active(e)&&ElectricalFlightType.active(e))EntityFlightHandler.get(e).forceStopFlight();ElectricalTraversal.exit(e);State s=STATES.remove(e);if(e.getData(ElectricalEnergy.PURE_COMPACT)&&s!=null&&s.level==e.level())restorePosition(e,s);if(active(e)){ElectricalSounds.zap(e,0.35f,0.8f);e.setData(ElectricalEnergy.PURE_ACTIVE,false);}if(e.getData(ElectricalEnergy.PURE_COMPACT)){e.setData(ElectricalEnergy.PURE_COMPACT,false);e.refreshDimensions();}if(e.getData(ElectricalEnergy.PURE_REACTION)!=0)e.setData(ElectricalEnergy.PURE_REACTION,0L);}
    /**
     * Records the entity IDs each bolt has already credited.
     */
    private static final Map<LightningBolt,Set<UUID>> STRIKES=new WeakHashMap<>();
    /**
     * The traversal hitbox is 0.1 wide with eye height 0.65, and the compact one is 0.3 with 0.15,
     * both scaled. Damage handling: suffocation inside traversal is cancelled, electrical damage
     * is absorbed and non-bolt sources add 100000 energy per point, and physical hits that are not
     * explosion or fire are cancelled, start a reaction and zap a direct living attacker for 2. A
     * lightning strike grants 20000000 energy once per bolt per entity. An applicable pulse effect
     * or leaving the level stops the form.
     */
    public static void register(){IEventBus bus=NeoForge.EVENT_BUS; bus.addListener((EntityEvent.Size e)->{if(e.getEntity() instanceof LivingEntity l&&compact(l))e.setNewSize((ElectricalTraversal.inside(l)?EntityDimensions.scalable(.1f,.1f).withEyeHeight(.65f):EntityDimensions.scalable(.3f,.3f).withEyeHeight(.15f)).scale(l.getScale()));}); bus.addListener(EventPriority.HIGH,(LivingIncomingDamageEvent e)->{var l=e.getEntity();if(l.level().isClientSide()||!active(l)||e.getAmount()<=0)return;var s=e.getSource();if(ElectricalTraversal.inside(l)&&s.is(DamageTypes.IN_WALL)){e.setCanceled(true);return;}if(DamageTypeNames.electrical(s)){if(!s.is(DamageTypes.LIGHTNING_BOLT))addEnergy(l,(long)Math.min(Long.MAX_VALUE,e.getAmount()*100_000d));e.setCanceled(true);return;}if(s.is(PHYSICAL)&&!s.is(DamageTypeTags.IS_EXPLOSION)&&!s.is(DamageTypeTags.IS_FIRE)){e.setCanceled(true);if(!reaction(l))ElectricalSounds.zap(l,.65f,2f);l.setData(ElectricalEnergy.PURE_REACTION,l.level().getGameTime()+HIT_REACTION_TICKS);if(s.getDirectEntity()==s.getEntity()&&s.getEntity() instanceof LivingEntity t&&t!=l&&hurtTarget(l,t,2f))ElectricalColors.shock(t,l,20);}}); bus.addListener((EntityStruckByLightningEvent e)->{if(e.getEntity() instanceof LivingEntity l&&!l.level().isClientSide()&&active(l)){e.setCanceled(true);if(STRIKES.computeIfAbsent(e.getLightning(),k->new HashSet<>()).add(l.getUUID()))addEnergy(l,20_000_000L);}}); bus.addListener((MobEffectEvent.Applicable e)->{if(e.getEffectInstance().is(SerumEffects.ELECTROMAGNETIC_PULSE)&&!e.getEntity().level().isClientSide())stop(e.getEntity());}); bus.addListener((EntityLeaveLevelEvent e)->{if(e.getEntity() instanceof LivingEntity l){if(!e.getLevel().isClientSide())stop(l);CLIENT_SIZE.remove(l);}});}
    /**
     * Clamps the sum to Long.MAX_VALUE. With old at MAX-10 and amount 50, it adds 10.
     */
    private static void addEnergy(LivingEntity entity,long amount){long old=ElectricalEnergy.stored(entity);ElectricalEnergy.set(entity,old+Math.min(amount,Long.MAX_VALUE-old));}
    public static void clear(){STATES.clear();CLIENT_SIZE.clear();STRIKES.clear();TICKS.clear();CONTACTS.clear();} private PureEnergy(){}
}
