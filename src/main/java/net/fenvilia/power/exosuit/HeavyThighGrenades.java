/*
 * Keeps up to three 40mm grenades in a launcher module on each side of heavy suit leggings, loads
 * and unloads them from the player's inventory, and fires them. Server-side, each player has a
 * Session that is rebuilt whenever the legs stack object changes, and a synced OPEN bitmask (bit 0
 * left, bit 1 right) records which thigh bay is open. tick runs after every player tick and
 * decides which bays should be open. inputEdge turns key presses into either an open request or a
 * call to fire. Every change to a module is written back through replace, which first checks that
 * the module is still exactly the one read earlier.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.weapon.WeaponService;

public final class HeavyThighGrenades {
    public static final String GUN="fenvilia:milkor_mgl", MODE="thigh_grenade";
    /**
     * OPEN_TICKS is the opening animation length a bay must reach before ready allows a shot.
     * COOLDOWN is a floor in game ticks, raised to the gun's own cooldown when that is longer.
     */
    public static final int CAPACITY=3, OPEN_TICKS=18, COOLDOWN=10;
    private static final DeferredRegister<AttachmentType<?>> DATA=DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES,"fenvilia");
    /**
     * Bitmask with a default of 0 (both bays closed), synced to clients as a var-int so renderers
     * and timer-based checks see the same state.
     */
    public static final Supplier<AttachmentType<Integer>> OPEN=DATA.register("heavy_thigh_open",()->AttachmentType.builder(()->0).sync(ByteBufCodecs.VAR_INT).build());
    /**
     * Per side, manual means the player asked to open the bay, down holds the last key state for
     * edge detection, visible holds the last open state that was cued, and next is the earliest
     * game time the side may fire again.
     */
    private static final class Session { net.minecraft.world.item.ItemStack legs; long lastCue=Long.MIN_VALUE; final boolean[] manual=new boolean[2],down=new boolean[2],visible=new boolean[2]; final long[] next={Long.MIN_VALUE,Long.MIN_VALUE}; }
    /**
     * The weak keys let a player's session be dropped with the player. Logout and server stop also
     * clear entries explicitly.
     */
    private static final Map<ServerPlayer,Session> STATES=new WeakHashMap<>();
    public static void register(IEventBus bus){
        DATA.register(bus); var events=NeoForge.EVENT_BUS;
        events.addListener(PlayerTickEvent.Post.class,event->{ if(event.getEntity() instanceof ServerPlayer player) tick(player); });
        events.addListener(PlayerEvent.PlayerLoggedOutEvent.class,event->STATES.remove(event.getEntity()));
        events.addListener(ServerStoppedEvent.class,event->STATES.clear());
    }
    public static boolean item(ItemStack s){ return !s.isEmpty()&&s.is(AssemblyDefinitions.item(GUN)); }
    public static boolean matches(ItemStack s,int side){ return item(s)&&ArmWeaponSlots.at(s,side); }
    public static boolean ammunition(ItemStack s){ return WeaponService.bullet(s).map(b->b.ammunitionFamily().equals("40mm")&&(b.projectile().equals("impact_grenade")||b.projectile().equals("timed_grenade"))).orElse(false); }
    /**
     * A stored gun is valid only if every round is grenade ammo, none is overstacked, and all
     * match the first round's item and components, so one module never mixes types. With no rounds
     * the loop never runs, so getFirst is not reached and the result is true.
     */
    public static boolean valid(ItemStack s){ if(!item(s)||s.getCount()!=1) return false; var rounds=MountedGunAmmo.rounds(s); int count=0; for(var a:rounds){ if(!ammunition(a)||a.getCount()>a.getMaxStackSize()||!ItemStack.isSameItemSameComponents(a,rounds.getFirst())) return false; count+=a.getCount(); } return count<=CAPACITY; }
    public static boolean supports(ItemStack legs,ItemStack gun){ return SuitModels.heavy(legs)&&SuitModels.validRigPart(legs,2)&&valid(gun); }
    /**
     * Returns EMPTY unless the leggings are a heavy model with a valid rig part and hold exactly
     * one valid launcher for that side, so every caller below treats an invalid module as
     * uninstalled.
     */
    public static ItemStack module(ItemStack legs,int side){ if(!SuitModels.heavy(legs)||!SuitModels.validRigPart(legs,2)) return ItemStack.EMPTY; var s=ModuleCopies.single(legs,item->item.is(AssemblyDefinitions.item(GUN))&&ArmWeaponSlots.at(item,side)); return valid(s)?s:ItemStack.EMPTY; }
    public static boolean installed(ItemStack legs,int side){ return !module(legs,side).isEmpty(); }
    public static boolean installed(ItemStack legs){ return installed(legs,0)||installed(legs,1); }
    public static int count(ItemStack legs,int side){ return MountedGunAmmo.rounds(module(legs,side)).stream().mapToInt(ItemStack::getCount).sum(); }
    public static int total(ItemStack legs){ return count(legs,0)+count(legs,1); }
    public static int capacity(ItemStack legs){ return (installed(legs,0)?CAPACITY:0)+(installed(legs,1)?CAPACITY:0); }
    private static boolean replace(ItemStack legs,int side,ItemStack before,ItemStack after){
        // Refuses the write if the module changed since before was read, so a stale copy never
        // overwrites newer contents.
        if(before.isEmpty()||!ItemStack.matches(before,module(legs,side))) return false;
        var all=new ArrayList<>(legs.get(DataComponents.CONTAINER).allItemsCopyStream().toList());
        // Only the first container entry matching the side is replaced, and the whole container is
        // rebuilt from the edited copy list.
        for(int n=0;n<all.size();n++) if(matches(all.get(n),side)){ all.set(n,after); legs.set(DataComponents.CONTAINER,ItemContainerContents.fromItems(all)); return true; }
        return false;
    }
    public static String load(ServerPlayer p,ItemStack legs,int side){
        var before=module(legs,side); if(before.isEmpty()) return "Fit a MGL first.";
        // room is how many rounds still fit. For example, with 1 stored round, room is 3 - 1 = 2.
        var all=new ArrayList<>(MountedGunAmmo.rounds(before)); int room=CAPACITY-count(legs,side); if(room==0) return "Ammunition storage is full.";
        var inv=SuitAmmoInventory.forLoad(p,SuitAmmoInventory.preferred(before,all,HeavyThighGrenades::ammunition),"fenvilia:40mm_impact_grenade",CAPACITY,HeavyThighGrenades::ammunition); int taken=0;
        // Only stacks matching the first stored round are taken, and only when rounds are already
        // stored. With an empty module, the first stack taken fixes the type for the rest of the
        // loop. Source stacks are shrunk here but committed to the real inventory only after the
        // module write succeeds.
        for(var s:inv){ if(!ammunition(s)||!all.isEmpty()&&!ItemStack.isSameItemSameComponents(s,all.getFirst())) continue; int amount=Math.min(room,s.getCount()); if(amount==0) continue; all.add(s.copyWithCount(amount)); s.shrink(amount); taken+=amount; room-=amount; if(room==0) break; }
        if(taken==0) return "Compatible ammunition of the stored type is required.";
        // Committing after replace means a failed write leaves the inventory untouched.
        var after=before.copy(); MountedGunAmmo.store(after,all); if(!replace(legs,side,before,after)) return "Weapon changed."; SuitAmmoInventory.commit(p,inv); p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges();
        return "Ammunition: "+count(legs,side)+" / "+CAPACITY+".";
    }
    public static String unload(ServerPlayer p,ItemStack legs,int side){
        var before=module(legs,side); if(before.isEmpty()) return "Fit a MGL first.";
        var ammo=MountedGunAmmo.rounds(before);
        // Works on copies of the 36 main inventory slots, so a failed insert or replace leaves the
        // real inventory unchanged.
        var inv=new ArrayList<ItemStack>(); for(int n=0;n<36;n++) inv.add(p.getInventory().getItem(n).copy());
        if(!AssemblyPlan.insert(inv,ammo)) return "Make room for the stored ammunition.";
        var after=before.copy(); MountedGunAmmo.store(after,List.of()); if(!replace(legs,side,before,after)) return "Weapon changed.";
        for(int n=0;n<36;n++) p.getInventory().setItem(n,inv.get(n)); p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges(); return "Ammunition returned.";
    }
    public static boolean available(LivingEntity e){ return HeavyArmGuns.available(e)&&SuitModels.heavy(e.getItemBySlot(EquipmentSlot.LEGS)); }
    public static int timer(LivingEntity e,int side){ var p=SuitModels.powerForPart(e,1); var a=p==null?null:AbilityLookup.get(p,"heavy_thigh_open_"+(side==0?"left":"right")); return a==null?0:a.getAnimationTimerValue(); }
    public static boolean open(LivingEntity e,int side){ return available(e)&&installed(e.getItemBySlot(EquipmentSlot.LEGS),side)&&(e.getData(OPEN.get())&(1<<side))!=0; }
    public static boolean ready(LivingEntity e,int side){ return WeaponModes.held(e,MODE)&&open(e,side)&&timer(e,side)>=OPEN_TICKS; }
    /**
     * Keys containing "left" pick side 0, and any other key picks side 1. A key of the form
     * round_N is true when more than N rounds are stored, so round_0 means at least one. A
     * non-numeric suffix gives false.
     */
    public static boolean condition(LivingEntity e,String key){ int side=key.contains("left")?0:1; if(key.startsWith("round_")) try{return count(e.getItemBySlot(EquipmentSlot.LEGS),side)>Integer.parseInt(key.substring(key.lastIndexOf('_')+1));}catch(NumberFormatException ignored){return false;}
        return key.startsWith("installed_")?installed(e.getItemBySlot(EquipmentSlot.LEGS),side):key.startsWith("open_")?open(e,side):key.equals("installed")?installed(e.getItemBySlot(EquipmentSlot.LEGS)):key.equals("available")&&available(e); }
    private static Session session(ServerPlayer p){
        // The comparison is by object identity, so a different legs stack object, even an equal
        // one, starts a fresh session with its open requests and cooldowns cleared.
        var legs=p.getItemBySlot(EquipmentSlot.LEGS); var s=STATES.get(p); if(s==null||s.legs!=legs){ s=new Session(); s.legs=legs; STATES.put(p,s); } return s;
    }
    public static void inputEdge(ServerPlayer p,int side,boolean down){
        // A release never creates a session. It only clears down on an existing one.
        var s=down?session(p):STATES.get(p); if(s==null) return;
        if(!down){ s.down[side]=false; return; }
        // Repeated press events while the key is held are ignored. Only the transition from up to
        // down acts.
        if(s.down[side]) return; s.down[side]=true;
        if(!available(p)||!WeaponModes.held(p,MODE)||!installed(s.legs,side)) return;
        // The first press on a closed bay only requests opening and runs tick at once so the
        // bitmask updates this tick. Firing needs a later press, after the open animation reaches
        // OPEN_TICKS.
        if(!open(p,side)){ s.manual[side]=true; tick(p); return; }
        fire(p,side);
    }
    /**
     * Uses the top round's index, count - 1, so the spawn point follows the grenade about to be
     * fired.
     */
    public static Vec3 origin(LivingEntity e,int side){ return origin(e,side,count(e.getItemBySlot(EquipmentSlot.LEGS),side)-1); }
    public static Vec3 origin(LivingEntity e,int side,int round){
        // Round 0 and round 1 sit side by side and round 2 sits higher between them. For example,
        // left side round 1 gives x = 2.25 + 0.45 = 2.7 and y = 9.35, and the right side mirrors x
        // to -2.7.
        double x=(side==0?1:-1)*(2.25+(round==0?-0.45:round==1?0.45:0)), y=round==2?9.95:9.35;
        var local=HeavyMinigun.flightFrame(e,1).apply(new Vec3(x,y,-3.065));
        double scale=e.getAttributeValue(Attributes.SCALE);
        // The offset from the entity position is scaled by the SCALE attribute, and crouching
        // lowers the point by 3.2/16 blocks times that scale.
        return HeavyShoulderMissiles.world(e,local).subtract(e.position()).scale(scale).add(e.position()).add(0,e.isCrouching()?-3.2*scale/16:0,0);
    }
    public static boolean fire(ServerPlayer p,int side){
        // The cooldown is checked per side, so each bay has its own rate of fire.
        if(!ready(p,side)) return false; var s=session(p); long now=p.level().getGameTime(); if(now<s.next[side]) return false;
        var before=module(s.legs,side); var ammo=new ArrayList<>(MountedGunAmmo.rounds(before)); if(ammo.isEmpty()) return false;
        var gun=WeaponService.weapon(before).orElseThrow(); var bullet=WeaponService.bullet(ammo.getFirst()).orElseThrow();
        var projectile=FenviliaEntities.LAUNCHED_GRENADE.get().create(p.level(),EntitySpawnReason.TRIGGERED); if(projectile==null) return false;
        // Traces from the eyes to the launch point. If a block is in between, the grenade spawns
        // 0.02 out from the hit face instead, so it does not start inside the wall.
        var at=origin(p,side); var block=p.level().clip(new ClipContext(p.getEyePosition(),at,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));
        if(block.getType()==HitResult.Type.BLOCK) at=block.getLocation().add(block.getDirection().getUnitVec3().scale(.02));
        projectile.configure(p,at,p.getLookAngle(),gun,bullet); if(!p.level().addFreshEntity(projectile)) return false;
        // The first stack is always the one consumed. If the module write fails, the projectile
        // already added is discarded, so no round fires without being spent.
        ammo.getFirst().shrink(1); var after=before.copy(); MountedGunAmmo.store(after,ammo); if(!replace(s.legs,side,before,after)){ projectile.discard(); return false; }
        // For example, a gun cooldown of 6 still gives a next shot 10 ticks later, and a cooldown
        // of 15 gives 15.
        RepulsorAbility.sound(p,"milkor_fire",gun.shotVolume(),1); s.next[side]=now+Math.max(COOLDOWN,gun.cooldown()); p.getInventory().setChanged(); return true;
    }
    public static void tick(ServerPlayer p){
        var s=session(p); boolean control=available(p)&&WeaponModes.held(p,MODE);
        // Without the suit available and the mode held, open requests and key states are reset, so
        // reopening needs a fresh press.
        if(!control){ Arrays.fill(s.manual,false); Arrays.fill(s.down,false); }
        boolean enabled=available(p); int bits=0;
        for(int side=0;side<2;side++){
            // A bay opens either while the suit armor mode is active or on a manual request made
            // while the player has control.
            boolean wants=enabled&&installed(s.legs,side)&&(SuitArmorModes.active(p)||control&&s.manual[side]); if(wants) bits|=1<<side;
            // At most one open sound plays per game tick, even if both sides change in the same
            // tick. An uninstalled side updates its state silently.
            if(wants!=s.visible[side]){ if(installed(s.legs,side)&&s.lastCue!=p.level().getGameTime()){ s.lastCue=p.level().getGameTime(); RepulsorAbility.sound(p,"exosuit_helmet_open",1,1); } s.visible[side]=wants; }
            if(!installed(s.legs,side)) s.manual[side]=false;
        }
        // Written only when the bits change, which avoids a sync on every tick.
        if(p.getData(OPEN.get())!=bits) p.setData(OPEN.get(),bits);
    }
    private HeavyThighGrenades(){}
}
