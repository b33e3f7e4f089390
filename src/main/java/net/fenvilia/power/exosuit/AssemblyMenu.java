/*
 * Runs an exosuit assembly bench session as a container menu. A shared data array carries the
 * page, tiers, model flags and a request revision to the client, and the current page decides
 * which socket, service-part and preview slots are active and clickable. Screen requests arrive
 * through clickMenuButton, the select methods, weaponRequest, start and service, and each first
 * passes allowed(), which resyncs and rejects a stale revision. Service parts come from the
 * bench's four slots, or from inside a suitcase in slot 0, and every socket reads them through
 * part(). sync() refreshes live values on each call but rebuilds the cost and output previews only
 * when the bench or the player's inventory changed.
 */
package net.fenvilia.power.exosuit;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.ai.AIAccess;

/** Server-authoritative assembly session. */
public final class AssemblyMenu extends AbstractContainerMenu{private static final DeferredRegister<MenuType<?>>TYPES=DeferredRegister.create(Registries.MENU,"fenvilia");
/**
 * The client-side factory reads the bench position from the open-menu buffer, so the server has to
 * write that BlockPos when it opens the menu.
 */
public static final DeferredHolder<MenuType<?>,MenuType<AssemblyMenu>>TYPE=TYPES.register("exosuit_assembly",()->IMenuTypeExtension.create((i,p,b)->new AssemblyMenu(i,p,b.readBlockPos())));
/**
 * revision is the request token mirrored into data slot 0. seenBench and seenInventory cache the
 * bench revision and the inventory change counter from the last preview rebuild; setting
 * seenInventory to -1 makes the next sync() rebuild the previews.
 */
private final Player owner;private final AssemblyBench bench;private final net.minecraft.core.BlockPos pos;private int revision=1,seenBench=-1,seenInventory=-1;
/**
 * serviceParts is the bench itself when one stands at pos, otherwise an empty four-slot container.
 * Slot constants are menu indices: 0-12 previews, 13-16 service parts, 17-52 player inventory,
 * then sockets from 53 in the order the constructor adds them, so reordering addSlot calls shifts
 * every index.
 */
private boolean closed;private String feedback="";private final Container serviceParts;public static final int ARM_SERVICE_PAGE=38;public static final int ARM_FIRST_SLOT=69,ARM_LAST_SLOT=72;public static final int KNEE_SERVICE_PAGE=41,KNEE_FIRST_SLOT=73,KNEE_LAST_SLOT=74;public static final int THIGH_SERVICE_PAGE=42,THIGH_FIRST_SLOT=75,THIGH_LAST_SLOT=76;
/**
 * Index 0 and 1 are the two sides; armGunSockets holds sides 0 and 1 of the plain gun, then sides
 * 0 and 1 of the shotgun.
 */
public final ReactorSocket[]thighGunSockets=new ReactorSocket[2],kneeGunSockets=new ReactorSocket[2],armGunSockets=new ReactorSocket[4],grenadeSockets=new ReactorSocket[2];
/**
 * Left is side 0, so slot minus the LEFT constant gives the array index, e.g. GRENADE_RIGHT_SLOT
 * 68 - 67 = 1.
 */
public static final int GRENADE_LEFT_SLOT=67,GRENADE_RIGHT_SLOT=68;public static final int GRENADE_SERVICE_PAGE=30;public final ReactorSocket[]laserSockets=new ReactorSocket[2];public static final int LASER_LEFT_SLOT=65,LASER_RIGHT_SLOT=66;public static final int LASER_SERVICE_PAGE=27;
/**
 * Single sockets, one per module kind, at slots 53-64; the RECIPE_PAGE and SERVICE_PAGE values are
 * page numbers stored in data slot 1.
 */
public final ReactorSocket reactorSocket,energySocket,aiSocket,footSocket,handSocket,unibeamSocket,empSocket,wristSocket,bunkerSocket,shoulderSocket,flareSocket,capacitySocket;public static final int REACTOR_SLOT=53,ENERGY_SLOT=54,AI_SLOT=55,FOOT_SLOT=56,HAND_SLOT=57,UNIBEAM_SLOT=58,EMP_SLOT=59,WRIST_SLOT=60,BUNKER_SLOT=61,SHOULDER_SLOT=62,FLARE_SLOT=63,CAPACITY_SLOT=64,SHOULDER_RECIPE_PAGE=19,
WEAPON_SERVICE_PAGE=20,FLARE_RECIPE_PAGE=21,FLARE_SERVICE_PAGE=22,CAPACITY_RECIPE_PAGE=24,ENERGY_SERVICE_PAGE=25;
/**
 * previews 0-8 show up to nine costs and 9-12 up to four outputs. data: 0 revision, 1 page, 3
 * remaining, 4 job running, 5 fuel percent, 6 installed-module bits, 7 missile count, 8 servicing,
 * 9 model/advanced/reactor-only bits, 10-14 energy, foot, hand, unibeam and EMP tiers, 15 set once
 * the server has synced, 16 capacity tier.
 */
public final SimpleContainer previews=new SimpleContainer(13);private final ContainerData data=new SimpleContainerData(17);

public String feedback(){return feedback;}public void feedback(String message){feedback=message;}
/**
 * Page predicates read data slot 1, so on the client they follow the last value the server synced.
 */
public boolean thighGunServicePage(){return page()==THIGH_SERVICE_PAGE;}
public boolean kneeGunServicePage(){return page()==KNEE_SERVICE_PAGE;}
public boolean armGunServicePage(){return page()==ARM_SERVICE_PAGE;}
public boolean grenadeServicePage(){return page()==GRENADE_SERVICE_PAGE;}
/**
 * heavyWorkshop is true when any of the four service parts is heavy; knee and thigh service pages
 * require it, while flare, laser and grenade service pages are refused when it holds.
 */
public boolean laserServicePage(){return page()==LASER_SERVICE_PAGE;}public boolean energyServicePage(){return page()==ENERGY_SERVICE_PAGE;}public boolean flareServicePage(){return page()==FLARE_SERVICE_PAGE;}public boolean weaponServicePage(){return page()==WEAPON_SERVICE_PAGE;}public boolean heavyWorkshop(){for(int i=0;i<4;i++)if(SuitModels.heavy(part(i)))return true;return false;}
/**
 * Mirrors each socket slot's page test without its part checks; e.g. 60 (wrist) is usable on page
 * 3 or the weapon service page, 64 (capacity) only on the energy service page, and the final
 * fallback covers the AI, foot, hand, unibeam and EMP sockets, which show on page 3 only.
 */
private boolean socketPage(int index){return index>=THIGH_FIRST_SLOT&&index<=THIGH_LAST_SLOT?thighGunServicePage():index>=KNEE_FIRST_SLOT&&index<=KNEE_LAST_SLOT?kneeGunServicePage():index>=ARM_FIRST_SLOT&&index<=ARM_LAST_SLOT?armGunServicePage():index>=GRENADE_LEFT_SLOT&&index<=GRENADE_RIGHT_SLOT?grenadeServicePage():index>=LASER_LEFT_SLOT&&index<=LASER_RIGHT_SLOT?laserServicePage():index==CAPACITY_SLOT?energyServicePage():index==REACTOR_SLOT||index==ENERGY_SLOT?page()==3||energyServicePage():index==FLARE_SLOT?flareServicePage():index==SHOULDER_SLOT?weaponServicePage():(index==WRIST_SLOT||index==BUNKER_SLOT)?page()==3||weaponServicePage():page()==3;}
/**
 * The client cannot see the bench job, so it trusts data slot 15, which only server-side sync()
 * sets. The server requires the owner to still have this menu open, a bench with no job, and
 * stillValid. Once removed() sets closed, both sides return false.
 */
public boolean canModifyModules(){return!closed&&(owner.level().isClientSide()?data.get(15)!=0:owner instanceof ServerPlayer p&&p.containerMenu==this&&bench!=null&&bench.job()==null&&stillValid(p));}

/**
 * Socket slots 53-76 except the AI socket, which clicked() lets through even when
 * canModifyModules() is false.
 */
private static boolean functionalSlot(int slot){return slot>=REACTOR_SLOT&&slot<=THIGH_LAST_SLOT&&slot!=AI_SLOT;}
private boolean menuAI(){return SuitModels.validRigPart(part(0),0);}
/**
 * When slot 0 holds a suitcase, all four parts are read from inside it and service slots 1-3 are
 * ignored; otherwise part n is service slot n.
 */
public ItemStack part(int n){ItemStack carrier=serviceParts.getItem(0);return Mark5Suitcase.is(carrier)?Mark5Suitcase.servicePart(carrier,n):serviceParts.getItem(n);}
/**
 * Runs on both sides. bench is null when the block entity at pos is not an AssemblyBench, and then
 * serviceParts is a fresh empty container, so part() still returns stacks.
 */
public static void register(IEventBus bus){TYPES.register(bus);}public AssemblyMenu(int id,Inventory inv,net.minecraft.core.BlockPos pos){super(TYPE.get(),id);owner=inv.player;this.pos=pos;bench=owner.level().getBlockEntity(pos)instanceof AssemblyBench b?b:null;serviceParts=bench==null?new SimpleContainer(4):bench;
// Slots 0-8 form a 3x3 cost grid (i=4 gives x=184, y=88); slots 9-12 form a row at y=91 (i=10
// gives x=300). Neither can be filled or emptied by the player.
for(int i=0;i<13;i++){int x=i<9?166+(i%3)*18:282+(i-9)*18;int y=i<9?70+(i/3)*18:91;addSlot(new Slot(previews,i,x,y){
// Hidden on service and model pages, where sync() leaves the previews empty.
public boolean isActive(){return!servicePage()&&!modelPage();}public boolean mayPlace(ItemStack s){return false;}public boolean mayPickup(Player p){return false;}});}
// Service slots 13-16 hold one item each. Slots 1-3 refuse items while slot 0 carries a suitcase,
// since part() then reads from the suitcase, and nothing moves in or out while the bench is
// servicing.
for(int i=0;i<4;i++){int partIndex=i;addSlot(new Slot(serviceParts,i,28,60+i*22){
public boolean isActive(){return servicePage();}public boolean mayPlace(ItemStack s){return servicePage()&&!servicing()&&(partIndex==0||!Mark5Suitcase.is(serviceParts.getItem(0)))&&acceptsPart(s,partIndex);}public boolean mayPickup(Player p){return!servicing();}public int getMaxStackSize(){return 1;}});}
// Player inventory fills slots 17-52. Each ReactorSocket gets a supplier of the part it edits, a
// condition for changes and a callback that marks the bench changed; the reactor and energy slots
// show on page 3 or the energy service page.
addStandardInventorySlots(inv,110,166);reactorSocket=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&acceptsPart(part(1),1),()->{if(bench!=null)bench.changed();});addSlot(new Slot(reactorSocket,0,203,67){
public boolean isActive(){return page()==3||energyServicePage();}
public boolean mayPlace(ItemStack s){return(page()==3||energyServicePage())&&reactorSocket.canPlaceItem(0,s);}
// Like the reactor socket, the energy socket checks acceptsPart on part 1 rather than requiring a
// rig part, and takes only energy systems that part supports.
public boolean mayPickup(Player p){return(page()==3||energyServicePage())&&!busy()&&!servicing()&&reactorSocket.stillValid(p);}public int getMaxStackSize(){return 1;}});energySocket=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&acceptsPart(part(1),1),()->{if(bench!=null)bench.changed();},EnergySystems::matches,s->EnergySystems.supports(part(1),s));addSlot(new Slot(energySocket,0,268,67){
public boolean isActive(){return page()==3||energyServicePage();}
public boolean mayPlace(ItemStack s){return(page()==3||energyServicePage())&&energySocket.canPlaceItem(0,s);}
// Changes to the AI socket do not check canModifyModules(), and its pickup checks page 3 and the
// socket only, not menuAI().
public boolean mayPickup(Player p){return(page()==3||energyServicePage())&&!busy()&&!servicing()&&energySocket.stillValid(p);}public int getMaxStackSize(){return 1;}});aiSocket=new ReactorSocket(()->part(0),()->!busy()&&!servicing()&&SuitModels.validRigPart(part(0),0),()->{if(bench!=null)bench.changed();},SuitAI::chipItem,AIAccess::bound);addSlot(new Slot(aiSocket,0,138,67){
public boolean isActive(){return page()==3&&menuAI();}
public boolean mayPlace(ItemStack s){return isActive()&&aiSocket.canPlaceItem(0,s);}
// Foot repulsors edit part 3; the hand, unibeam, EMP, wrist, bunker and shoulder sockets that
// follow edit part 1 and appear only while it is a valid rig part.
public boolean mayPickup(Player p){return page()==3&&aiSocket.stillValid(p);}public int getMaxStackSize(){return 1;}});footSocket=new ReactorSocket(()->part(3),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.validRigPart(part(3),3),()->{if(bench!=null)bench.changed();},FootRepulsors::matches,s->FootRepulsors.supports(part(3),s));addSlot(new Slot(footSocket,0,138,117){
public boolean isActive(){return page()==3&&SuitModels.validRigPart(part(3),3);}
public boolean mayPlace(ItemStack s){return isActive()&&footSocket.canPlaceItem(0,s);}
public boolean mayPickup(Player p){return isActive()&&footSocket.stillValid(p);}public int getMaxStackSize(){return 1;}});handSocket=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.validRigPart(part(1),1),()->{if(bench!=null)bench.changed();},HandRepulsors::matches,s->HandRepulsors.supports(part(1),s));addSlot(new Slot(handSocket,0,203,117){
public boolean isActive(){return page()==3&&SuitModels.validRigPart(part(1),1);}
public boolean mayPlace(ItemStack s){return isActive()&&handSocket.canPlaceItem(0,s);}
public boolean mayPickup(Player p){return isActive()&&handSocket.stillValid(p);}public int getMaxStackSize(){return 1;}});unibeamSocket=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.validRigPart(part(1),1),()->{if(bench!=null)bench.changed();},Unibeams::matches,s->Unibeams.supports(part(1),s));addSlot(new Slot(unibeamSocket,0,268,117){
public boolean isActive(){return page()==3&&SuitModels.validRigPart(part(1),1);}
public boolean mayPlace(ItemStack s){return isActive()&&unibeamSocket.canPlaceItem(0,s);}
// EMP shares position 333,67 with the capacity socket; EMP shows only on page 3 and capacity only
// on the energy service page, so they never appear together.
public boolean mayPickup(Player p){return isActive()&&unibeamSocket.stillValid(p);}public int getMaxStackSize(){return 1;}});empSocket=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.validRigPart(part(1),1),()->{if(bench!=null)bench.changed();},EmpDefenses::matches,s->EmpDefenses.supports(part(1),s));addSlot(new Slot(empSocket,0,333,67){
public boolean isActive(){return page()==3&&SuitModels.validRigPart(part(1),1);}
public boolean mayPlace(ItemStack s){return isActive()&&empSocket.canPlaceItem(0,s);}
// Wrist and bunker sockets both use WristMissiles; the bunker variant passes true to the match and
// support checks.
public boolean mayPickup(Player p){return isActive()&&empSocket.stillValid(p);}public int getMaxStackSize(){return 1;}});wristSocket=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.validRigPart(part(1),1),()->{if(bench!=null)bench.changed();},WristMissiles::matches,s->WristMissiles.supports(part(1),s));
addSlot(new Slot(wristSocket,0,321,117){
public boolean isActive(){return(page()==3||weaponServicePage())&&SuitModels.validRigPart(part(1),1);}
public boolean mayPlace(ItemStack s){return isActive()&&wristSocket.canPlaceItem(0,s);}
public boolean mayPickup(Player p){return isActive()&&wristSocket.stillValid(p);}public int getMaxStackSize(){return 1;}});
bunkerSocket=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.validRigPart(part(1),1),()->{if(bench!=null)bench.changed();},s->WristMissiles.matches(s,true),s->WristMissiles.supports(part(1),s,true));
addSlot(new Slot(bunkerSocket,0,349,117){
public boolean isActive(){return(page()==3||weaponServicePage())&&SuitModels.validRigPart(part(1),1);}
public boolean mayPlace(ItemStack s){return isActive()&&bunkerSocket.canPlaceItem(0,s);}
public boolean mayPickup(Player p){return isActive()&&bunkerSocket.stillValid(p);}public int getMaxStackSize(){return 1;}});
// Accepts shoulder guns or a heavy minigun, the same pair weaponRequest action 6 chooses between
// when loading.
shoulderSocket=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.validRigPart(part(1),1),()->{if(bench!=null)bench.changed();},s->ShoulderGuns.matches(s)||HeavyMinigun.matches(s),s->ShoulderGuns.supports(part(1),s)||HeavyMinigun.supports(part(1),s));
// Shoulder, flare and reactor slots share position 203,67; their pages (weapon service, flare
// service, page 3 or energy service) never overlap.
addSlot(new Slot(shoulderSocket,0,203,67){
public boolean isActive(){return weaponServicePage()&&SuitModels.validRigPart(part(1),1);}public boolean mayPlace(ItemStack s){return isActive()&&shoulderSocket.canPlaceItem(0,s);}public boolean mayPickup(Player p){return isActive()&&shoulderSocket.stillValid(p);}public int getMaxStackSize(){return 1;}});
// Flare launchers edit part 2.
flareSocket=new ReactorSocket(()->part(2),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.validRigPart(part(2),2),()->{if(bench!=null)bench.changed();},FlareSystems::matches,s->FlareSystems.supports(part(2),s));
addSlot(new Slot(flareSocket,0,203,67){
public boolean isActive(){return flareServicePage()&&SuitModels.validRigPart(part(2),2);}public boolean mayPlace(ItemStack s){return isActive()&&flareSocket.canPlaceItem(0,s);}public boolean mayPickup(Player p){return isActive()&&flareSocket.stillValid(p);}public int getMaxStackSize(){return 1;}});
// Capacity modules edit part 1 and show only on the energy service page.
capacitySocket=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&acceptsPart(part(1),1),()->{if(bench!=null)bench.changed();},CapacityModules::matches,s->CapacityModules.supports(part(1),s));
addSlot(new Slot(capacitySocket,0,333,67){
public boolean isActive(){return energyServicePage();}public boolean mayPlace(ItemStack s){return isActive()&&capacitySocket.canPlaceItem(0,s);}public boolean mayPickup(Player p){return isActive()&&capacitySocket.stillValid(p);}public int getMaxStackSize(){return 1;}});
// Laser sockets need SuitModels.mark6(part(1)); they share positions 160,80 and 290,80 with the
// grenade sockets, separated by their service pages.
for(int i=0;i<2;i++){int side=i;laserSockets[i]=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.mark6(part(1)),()->{if(bench!=null)bench.changed();},s->ArmLasers.matches(s,side),s->ArmLasers.supports(part(1),s,side),side);addSlot(new Slot(laserSockets[i],0,i==0?160:290,80){
public boolean isActive(){return laserServicePage()&&SuitModels.mark6(part(1));}public boolean mayPlace(ItemStack s){return isActive()&&laserSockets[side].canPlaceItem(0,s);}public boolean mayPickup(Player p){return isActive()&&laserSockets[side].stillValid(p);}public int getMaxStackSize(){return 1;}});}
for(int i=0;i<2;i++){int side=i;grenadeSockets[i]=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.mark6(part(1)),()->{if(bench!=null)bench.changed();},s->PropulsionGrenades.matches(s,side),s->PropulsionGrenades.supports(part(1),s,side),side);addSlot(new Slot(grenadeSockets[i],0,i==0?160:290,80){
public boolean isActive(){return grenadeServicePage()&&SuitModels.mark6(part(1));}public boolean mayPlace(ItemStack s){return isActive()&&grenadeSockets[side].canPlaceItem(0,s);}public boolean mayPickup(Player p){return isActive()&&grenadeSockets[side].stillValid(p);}public int getMaxStackSize(){return 1;}});}
// i=0-1 are sides 0 and 1 of the plain gun, i=2-3 the shotgun; e.g. i=3 gives side 1, shotgun,
// position 290,116.
for(int i=0;i<4;i++){int socketIndex=i;int side=i%2;boolean shotgun=i>=2;armGunSockets[i]=new ReactorSocket(()->part(1),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.heavy(part(1)),()->{if(bench!=null)bench.changed();},s->HeavyArmGuns.matches(s,shotgun,side),s->HeavyArmGuns.supports(part(1),s,shotgun),side);addSlot(new Slot(armGunSockets[i],0,172+side*118,74+(shotgun?42:0)){
public boolean isActive(){return armGunServicePage()&&SuitModels.heavy(part(1));}public boolean mayPlace(ItemStack s){return isActive()&&armGunSockets[socketIndex].canPlaceItem(0,s);}
public boolean mayPickup(Player p){return isActive()&&armGunSockets[socketIndex].stillValid(p);}public int getMaxStackSize(){return 1;}});}
// Knee and thigh sockets edit part 2 of a heavy model and share positions, separated by their
// service pages.
for(int i=0;i<2;i++){int side=i;kneeGunSockets[i]=new ReactorSocket(()->part(2),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.heavy(part(2)),()->{if(bench!=null)bench.changed();},s->HeavyKneeGuns.matches(s,side),s->HeavyKneeGuns.supports(part(2),s),side);addSlot(new Slot(kneeGunSockets[i],0,172+side*118,80){
public boolean isActive(){return kneeGunServicePage()&&SuitModels.heavy(part(2));}public boolean mayPlace(ItemStack s){return isActive()&&kneeGunSockets[side].canPlaceItem(0,s);}public boolean mayPickup(Player p){return isActive()&&kneeGunSockets[side].stillValid(p);}public int getMaxStackSize(){return 1;}});}
for(int i=0;i<2;i++){int side=i;thighGunSockets[i]=new ReactorSocket(()->part(2),()->canModifyModules()&&!busy()&&!servicing()&&SuitModels.heavy(part(2)),()->{if(bench!=null)bench.changed();},s->HeavyThighGrenades.matches(s,side),s->HeavyThighGrenades.supports(part(2),s),side);addSlot(new Slot(thighGunSockets[i],0,172+side*118,80){
public boolean isActive(){return thighGunServicePage()&&SuitModels.heavy(part(2));}public boolean mayPlace(ItemStack s){return isActive()&&thighGunSockets[side].canPlaceItem(0,s);}public boolean mayPickup(Player p){return isActive()&&thighGunSockets[side].stillValid(p);}
public int getMaxStackSize(){return 1;}});}
// Tier slots 10-14 and 16 start at 1. An advanced bench sets flags 3 (advanced plus MARK2); a
// reactor-only bench replaces them with 4 and opens page 1. The closing sync() fills the previews
// on the server.
data.set(16,1);data.set(14,1);data.set(13,1);data.set(12,1);data.set(11,1);data.set(10,1);addDataSlots(data);if(bench!=null&&bench.advanced())data.set(9,3);if(bench!=null&&bench.reactorOnly()){data.set(9,4);data.set(1,1);}sync();}
/**
 * Reactor-only is bit 4 of data slot 9; the model page is page 10.
 */
public boolean reactorOnly(){return(data.get(9)&4)!=0;}public boolean modelPage(){return page()==10;}
/** Whether the stack may go into service part slot n. */
public boolean acceptsPart(ItemStack s,int n){if(Mark5Suitcase.is(s))return advanced()&&n==0;return SuitParts.valid(s,n,AssemblyDefinitions.PRIMITIVE)||advanced()&&SuitModels.validRigPart(s,n);}
/**
 * Service pages are 3, 7, 20, 22, 25, 27, 30, 38, 41 and 42. On the client, servicing() reads data
 * slot 8, since the bench state is only known to the server.
 */
public boolean servicePage(){return thighGunServicePage()||kneeGunServicePage()||armGunServicePage()||grenadeServicePage()||laserServicePage()||page()==3||page()==7||weaponServicePage()||flareServicePage()||energyServicePage();}public boolean servicing(){return owner.level().isClientSide()?data.get(8)!=0:bench!=null&&bench.servicing();}public int revision(){return data.get(0);}public int page(){return data.get(1);}public boolean reactor(){return false;}public boolean energy(){return false;}public int remaining(){return data.get(3);}
/**
 * Data slot 4 is 1 while the bench has a job, as last written by sync().
 */
public boolean busy(){return data.get(4)!=0;}
/**
 * model() tests the flag bits from highest to lowest, e.g. flags 3 give MARK2 and 2|128 gives
 * HEAVY1. mark2Workshop is true when any part is a valid rig part in its slot.
 */
public int missileCount(){return data.get(7);}public int fuelPercent(){return data.get(5);}public boolean advanced(){return(data.get(9)&2)!=0;}public Identifier model(){return(data.get(9)&128)!=0?AssemblyDefinitions.HEAVY1:(data.get(9)&64)!=0?AssemblyDefinitions.MARK6:(data.get(9)&32)!=0?AssemblyDefinitions.MARK5:(data.get(9)&16)!=0?AssemblyDefinitions.MARK4:(data.get(9)&8)!=0?AssemblyDefinitions.MARK3:(data.get(9)&1)!=0?AssemblyDefinitions.MARK2:AssemblyDefinitions.PRIMITIVE;}public int energyTier(){return data.get(10);}public boolean mark2Workshop(){for(int i=0;i<4;i++)if(SuitModels.validRigPart(part(i),i))return true;return false;}public int handTier(){return data.get(12);}
/**
 * Tier pickers only work while a module recipe page 12-15 is open. Each stores its tier, jumps to
 * its own page (hand 13, unibeam 14) and forces a preview rebuild; hand and unibeam take tiers
 * 1-3.
 */
public boolean selectHand(ServerPlayer p,int expected,int tier){if(allowed(p,expected)&&advanced()&&(page()==12||page()==13||page()==14||page()==15)&&!reactorOnly()&&!busy()&&tier>=1&&tier<=3){data.set(12,tier);data.set(1,13);seenInventory=-1;sync();broadcastChanges();return true;}return false;}public int empTier(){return data.get(14);}public int unibeamTier(){return data.get(13);}public boolean selectUnibeam(ServerPlayer p,int expected,int tier){if(allowed(p,expected)&&advanced()&&(page()==12||page()==13||page()==14||page()==15)&&!reactorOnly()&&!busy()&&tier>=1&&tier<=3){data.set(13,tier);data.set(1,14);seenInventory=-1;sync();broadcastChanges();return true;}return false;}
/**
 * EMP takes tiers 1-5 and opens page 15.
 */
public boolean selectEmp(ServerPlayer p,int expected,int tier){if(allowed(p,expected)&&advanced()&&(page()==12||page()==13||page()==14||page()==15)&&!reactorOnly()&&!busy()&&tier>=1&&tier<=5){data.set(14,tier);data.set(1,15);seenInventory=-1;sync();broadcastChanges();return true;}return false;}
public boolean selectWrist(ServerPlayer p,int expected){return selectWrist(p,expected,1);}
/**
 * Kinds map to pages 1→16, 2→17, 3→18, 4-6→34-36, 7→37, 8-9→39-40, and are only accepted from a
 * non-zero recipe page.
 */
public boolean selectWrist(ServerPlayer p,int expected,int kind){if(allowed(p,expected)&&advanced()&&!reactorOnly()&&!busy()&&!servicePage()&&!modelPage()&&page()!=0&&kind>=1&&kind<=9){data.set(1,kind>=8?39+kind-8:kind==7?37:kind>=4?34+kind-4:kind==1?16:kind==2?17:18);seenInventory=-1;sync();broadcastChanges();return true;}return false;}
/**
 * Actions: 0 opens weapon service; 7, 10 and 15 open flare, laser and grenade service; 20, 29 and
 * 34 open arm, knee and thigh service; 1-3, 8, 11-12 and 16-17 open recipe pages; 4-6, 9, 13-14
 * and 18-19 load the part; 21-24 load and 25-28 unload heavy arm guns (offset>=2 is shotgun,
 * offset%2 the side, so 23 is shotgun side 0); 30-33 and 35-38 load then unload knee and thigh
 * guns by side. Other actions return false without syncing.
 */
public boolean weaponRequest(ServerPlayer p,int expected,int action){if(!allowed(p,expected)||reactorOnly())return false;if(action==0){if(!advanced()||(page()!=3&&!thighGunServicePage()&&!kneeGunServicePage()&&!armGunServicePage()&&!weaponServicePage()&&!flareServicePage()&&!laserServicePage()&&!grenadeServicePage()))return false;data.set(1,WEAPON_SERVICE_PAGE);seenInventory=-1;}else if(action>=1&&action<=3){if(!advanced()||busy()||servicePage()||modelPage()||page()==0)return false;data.set(1,action==1?16:action==2?17:SHOULDER_RECIPE_PAGE);seenInventory=-1;}else if(action>=4&&action<=6){if(!weaponServicePage()||busy()||servicing())return false;report(p,action==4?WristMissiles.load(p,part(1)):action==5?WristMissiles.load(p,part(1),true):SuitModels.heavy(part(1))?HeavyMinigun.load(p,part(1)):ShoulderGuns.load(p,part(1)));bench.changed();seenInventory=-1;}else if(action==7){if(heavyWorkshop()||!advanced()||(!weaponServicePage()&&!flareServicePage())||busy()||servicing())return false;data.set(1,FLARE_SERVICE_PAGE);seenInventory=-1;}else if(action==8){if(!advanced()||busy()||servicePage()||modelPage()||page()==0)return false;data.set(1,FLARE_RECIPE_PAGE);seenInventory=-1;}else if(action==9){if(!flareServicePage()||busy()||servicing())return false;report(p,FlareSystems.load(p,part(2)));bench.changed();seenInventory=-1;}
else if(action==10){if(heavyWorkshop()||!advanced()||(page()!=3&&!thighGunServicePage()&&!kneeGunServicePage()&&!armGunServicePage()&&!weaponServicePage()&&!flareServicePage()&&!laserServicePage()&&!grenadeServicePage())||busy()||servicing())return false;data.set(1,LASER_SERVICE_PAGE);seenInventory=-1;}else if(action==11||action==12){if(!advanced()||busy()||servicePage()||modelPage()||page()==0)return false;data.set(1,28+action-11);seenInventory=-1;}else if(action==13||action==14){if(!laserServicePage()||busy()||servicing())return false;report(p,ArmLasers.load(p,part(1),action-13));bench.changed();seenInventory=-1;}else if(action==15){if(heavyWorkshop()||!advanced()||(page()!=3&&!thighGunServicePage()&&!kneeGunServicePage()&&!armGunServicePage()&&!weaponServicePage()&&!flareServicePage()&&!laserServicePage()&&!grenadeServicePage())||busy()||servicing())return false;data.set(1,GRENADE_SERVICE_PAGE);seenInventory=-1;}
else if(action==16||action==17){if(!advanced()||busy()||servicePage()||modelPage()||page()==0)return false;data.set(1,31+action-16);seenInventory=-1;}else if(action>=18&&action<=19){if(!grenadeServicePage()||busy()||servicing())return false;report(p,PropulsionGrenades.load(p,part(1),action-18));bench.changed();seenInventory=-1;}
else if(action==34){if(!advanced()||!servicePage()||busy()||servicing()||!heavyWorkshop())return false;data.set(1,THIGH_SERVICE_PAGE);seenInventory=-1;}else if(action>=35&&action<=38){if(!thighGunServicePage()||busy()||servicing()||!canModifyModules())return false;int side=(action-35)%2;report(p,action<37?HeavyThighGrenades.load(p,part(2),side):HeavyThighGrenades.unload(p,part(2),side));bench.changed();seenInventory=-1;}
else if(action==29){if(!advanced()||!servicePage()||busy()||servicing()||!heavyWorkshop())return false;data.set(1,KNEE_SERVICE_PAGE);seenInventory=-1;}else if(action>=30&&action<=33){if(!kneeGunServicePage()||busy()||servicing()||!canModifyModules())return false;int side=(action-30)%2;report(p,action<32?HeavyKneeGuns.load(p,part(2),side):HeavyKneeGuns.unload(p,part(2),side));bench.changed();seenInventory=-1;}
else if(action==20){if(!advanced()||!servicePage()||busy()||servicing())return false;data.set(1,ARM_SERVICE_PAGE);seenInventory=-1;}else if(action>=25&&action<=28){if(!armGunServicePage()||busy()||servicing()||!canModifyModules())return false;int offset=action-25;report(p,HeavyArmGuns.unload(p,part(1),offset>=2,offset%2));bench.changed();seenInventory=-1;}
else if(action>=21&&action<=24){if(!armGunServicePage()||busy()||servicing()||!canModifyModules())return false;int offset=action-21;report(p,HeavyArmGuns.load(p,part(1),offset>=2,offset%2));bench.changed();seenInventory=-1;}
else return false;sync();broadcastChanges();return true;}
/**
 * Foot tiers run 1-8 and open page 12. selectEnergy works only on page 2, takes tiers 1-5 and
 * keeps the page.
 */
public int footTier(){return data.get(11);}public boolean selectFoot(ServerPlayer p,int expected,int tier){if(allowed(p,expected)&&advanced()&&(page()==12||page()==13||page()==14||page()==15)&&!reactorOnly()&&!busy()&&tier>=1&&tier<=8){data.set(11,tier);data.set(1,12);seenInventory=-1;sync();broadcastChanges();return true;}return false;}public boolean selectEnergy(ServerPlayer p,int expected,int tier){if(allowed(p,expected)&&page()==2&&!reactorOnly()&&!busy()&&tier>=1&&tier<=5){data.set(10,tier);seenInventory=-1;sync();broadcastChanges();return true;}return false;}public int capacityTier(){return data.get(16);}
/**
 * Tier 0 opens the energy service page from page 3 or that page; tiers 1-8 store the capacity tier
 * and open its recipe page from a non-zero recipe page. selected() turns the page into the recipe
 * id used for previews and bench.component().
 */
public boolean selectCapacity(ServerPlayer p,int expected,int tier){if(allowed(p,expected)&&!reactorOnly()&&!busy()&&!servicing()&&tier>=0&&tier<=8){if(tier==0){if(page()!=3&&!energyServicePage())return false;data.set(1,ENERGY_SERVICE_PAGE);}else{if(servicePage()||modelPage()||page()==0)return false;data.set(16,tier);data.set(1,CAPACITY_RECIPE_PAGE);}seenInventory=-1;sync();broadcastChanges();return true;}return false;}private Identifier selected(){
// Checks run from the highest pages down; a page matching none, such as 0, 3, 7 or 10, falls
// through to the model id.
if(page()==37)return Identifier.parse("fenvilia:heavy_shoulder_minigun");
if(page()>=34&&page()<=36)return Identifier.parse(page()==34?"fenvilia:heavy_shoulder_missile_launcher":page()==35?"fenvilia:cluster_bunker_buster_launcher":"fenvilia:cluster_bunker_buster_missile");
if(page()==39||page()==40)return Identifier.parse(HeavyArmGuns.id(page()==40));
// Laser and grenade recipe pages index their IDS arrays by offset, e.g. page 29 gives
// ArmLasers.IDS[1].
if(page()==28||page()==29)return Identifier.parse(ArmLasers.IDS[page()-28]);if(page()==31||page()==32)return Identifier.parse(PropulsionGrenades.IDS[page()-31]);
// In reactor-only mode pages 2, 4 and 5 pick higher reactor grades and any other page the first.
// sync() runs only on the server with a bench and refreshes live values on every call, e.g. 600
// fuel gives 600*100/1200 = 50 percent. Slot 6 bits: 1 and 2 the two flamethrower kinds, 4 jets on
// part 3, 8 first arc reactor, 16 first energy system, 32 missiles.
if(page()==26)return Identifier.parse("fenvilia:exosuit_dressing_platform_iii");if(page()==CAPACITY_RECIPE_PAGE)return CapacityModules.id(capacityTier());if(page()==23)return Identifier.parse("fenvilia:exosuit_dressing_platform_ii");if(page()==FLARE_RECIPE_PAGE)return Identifier.parse("fenvilia:flare_launcher");if(page()==SHOULDER_RECIPE_PAGE)return Identifier.parse("fenvilia:shoulder_guns_i");if(page()==18)return Identifier.parse("fenvilia:bunker_buster_missile");if(page()==17)return Identifier.parse("fenvilia:bunker_buster_launcher");if(page()==16)return Identifier.parse("fenvilia:missile_launcher_ii");if(page()==15)return EmpDefenses.id(empTier());if(page()==14)return Unibeams.id(unibeamTier());if(page()==13)return HandRepulsors.id(handTier());if(page()==12)return FootRepulsors.id(footTier());if(reactorOnly())return Identifier.parse(page()==2?"fenvilia:arc_reactor_ii":page()==4?"fenvilia:arc_reactor_iii":page()==5?"fenvilia:arc_reactor_iv":"fenvilia:arc_reactor_i");if(page()==11)return Identifier.parse("fenvilia:arc_reactor_constructor");if(page()==9)return AssemblyDefinitions.PLATFORM;if(page()==8)return AssemblyDefinitions.CONSTRUCTOR;if(page()==6)return Identifier.parse("fenvilia:missile_launcher_i");if(page()==4)return Identifier.parse("fenvilia:flamethrower_module");if(page()==5)return Identifier.parse("fenvilia:jet_boosts");if(page()==1)return AssemblyDefinitions.REACTOR;if(page()==2)return EnergySystems.id(energyTier());return model();}public boolean installed(int bit){return(data.get(6)&bit)!=0;}private void sync(){if(!(owner instanceof ServerPlayer p)||bench==null)return;data.set(15,1);data.set(5,part(1).getOrDefault(Flamethrowers.FUEL.get(),0)*100/1_200);data.set(6,(Flamethrowers.contains(part(1),true)?1:0)|(Flamethrowers.contains(part(1),false)?2:0)|(SuitModules.jet(part(3))?4:0)|(SuitModules.find(part(1),"fenvilia:arc_reactor_i","")>=0?8:0)|(SuitModules.find(part(1),"fenvilia:energy_system_i","")>=0?16:0)|(MissileSystems.installed(part(1))?32:0));data.set(7,MissileSystems.count(part(1)));data.set(8,bench.servicing()?1:0);data.set(3,bench.remaining());
// The rest runs only when the bench revision or inventory counter moved. The revision cycles
// 1..2047 (2047 wraps to 1), so requests sent with the older value fail allowed(). Previews then
// stay empty on service and model pages; otherwise a running job shows the bench preview, page 0
// the full suit, other pages the selected item, and a complete suitcase set is packed into one
// stack. allowed() syncs first, and its stillValid check on the server means bench is non-null for
// callers.
data.set(4,bench.job()==null?0:1);int inv=p.getInventory().getTimesChanged();if(seenBench==bench.revision()&&seenInventory==inv)return;seenBench=bench.revision();seenInventory=inv;revision=revision%2047+1;data.set(0,revision);previews.clearContent();if(servicePage()||modelPage())
return;List<ItemStack>costs=AssemblyPlan.requirements(p,selected(),reactor(),energy());for(int i=0;i<Math.min(9,costs.size());i++)previews.setItem(i,costs.get(i));List<ItemStack>out=bench.job()!=null?bench.preview():page()==0?SuitParts.create(model(),SuitModels.heavy(model())?"Heavy Assault Exosuit Mark I":SuitModels.modern(model())?SuitModels.name(model())+" Prototype":"Workshop Prototype",AssemblyBench.colors(model()),AssemblyBench.defaultLight(model()),List.of()):List.of(new ItemStack(AssemblyDefinitions.item(selected().toString())));if(Mark5Suitcase.complete(out))out=List.of(Mark5Suitcase.pack(out));for(int i=0;i<out.size()&&i<4;i++)previews.setItem(9+i,out.get(i));}private boolean allowed(ServerPlayer p,int expected){sync();return p==owner&&p.containerMenu==this&&!closed&&stillValid(p)&&expected==revision();}
/**
 * Only tier 3 is accepted for the dresser. selectModel keeps the advanced bit and sets one model
 * bit, e.g. MARK5 on an advanced bench gives 2|32 = 34, then returns to page 0.
 */
public boolean selectDresser(ServerPlayer p,int expected,int tier){if(allowed(p,expected)&&advanced()&&!busy()&&!servicing()&&!servicePage()&&!modelPage()&&page()!=0&&tier==3){data.set(1,26);seenInventory=-1;sync();broadcastChanges();return true;}return false;}public boolean selectModel(ServerPlayer p,int expected,Identifier model){if(!allowed(p,expected)||!modelPage()||busy()||!bench.supports(model))return false;data.set(9,(advanced()?2:0)|(model.equals(AssemblyDefinitions.HEAVY1)?128:model.equals(AssemblyDefinitions.MARK6)?64:model.equals(AssemblyDefinitions.MARK5)?32:model.equals(AssemblyDefinitions.MARK4)?16:model.equals(AssemblyDefinitions.MARK3)?8:model.equals(AssemblyDefinitions.MARK2)?1:0));data.set(1,0);seenInventory=-1;sync();broadcastChanges();return true;}
/**
 * Only page 0 starts a build; a rejected request still reports a message and returns false.
 */
public boolean start(ServerPlayer p,int expected,String name){if(!allowed(p,expected)||page()!=0){report(p,"Bench changed; try again.");return false;}report(p,bench.start(p,bench.revision(),model(),name,reactor(),energy()));sync();broadcastChanges();return true;}
/**
 * open switches to page 7; otherwise the chosen service runs only while page 7 is showing.
 */
public boolean service(ServerPlayer p,int expected,boolean open,AssemblyBench.Service service){if(!allowed(p,expected))return false;if(open){data.set(1,7);seenInventory=-1;}else{if(page()!=7)return false;report(p,bench.service(p,bench.revision(),service));}
// Stores the message and sends it to the player tagged with this menu's containerId.
sync();broadcastChanges();return true;}private void report(ServerPlayer p,String s){feedback=s;PacketDistributor.sendToPlayer(p,new AssemblyRequest.Feedback(containerId,s));}
/**
 * The button id packs the client's revision above a four-bit action: button 83 is revision 5,
 * action 3. Negative ids and non-server players are refused.
 */
public boolean clickMenuButton(Player who,int button){if(!(who instanceof ServerPlayer p)||button<0||!allowed(p,button>>>4))return false;int action=button&15;
// Reactor-only mode accepts actions 1, 2, 9 and 10 as page switches (to 1, 2, 4 and 5) and 5 as a
// build of the selected reactor; all others are refused.
if(reactorOnly()){if(action!=1&&action!=2&&action!=9&&action!=10){if(action!=5)return false;report(p,bench.component(p,bench.revision(),selected()));}else{data.set(1,action==10?5:action==9?4:action);seenInventory=-1;}sync();broadcastChanges();return true;}
// The first matching branch wins, e.g. action 3 on page 3 skips the constructor branch and reaches
// Flamethrowers.service, applied to part 3 for action 11 and part 1 otherwise. 8, 9 and 10 open
// pages 3-5 anywhere, 14 opens page 6 except on page 3, 0-2 open pages 0-2, and 5, 6 and 7 build,
// collect and cancel. broadcastChanges() is overridden to sync() first, so each broadcast carries
// fresh data.
if(action==13&&page()!=3&&advanced()){data.set(1,12);seenInventory=-1;}else if(action==3&&page()!=0&&!servicePage()){data.set(1,11);seenInventory=-1;}else if(action==12&&page()!=3&&advanced()){data.set(1,9);seenInventory=-1;}else if(action==11&&page()==0&&bench.job()==null){data.set(1,10);seenInventory=-1;}else if(action==15&&page()!=3){data.set(1,8);seenInventory=-1;}else if(action==8||action==9||action==10||(action==14&&page()!=3)){data.set(1,action==8?3:action==9?4:action==10?5:6);seenInventory=-1;}else if(page()==3&&(action==3||action==4||action==5||action==11||action==12||action==13||action==14||action==15)){report(p,bench.job()!=null?"Bench is busy.":Flamethrowers.service(p,part(action==11?3:1),action));bench.changed();seenInventory=-1;}else if(action<=2){data.set(1,action);seenInventory=-1;}else if(action==4&&advanced()&&page()!=0&&!servicePage()){data.set(1,23);seenInventory=-1;}
else if(action==5&&page()!=0&&!servicePage())report(p,bench.component(p,bench.revision(),selected()));else if(action==6)report(p,bench.collect(p,bench.revision()));else if(action==7)report(p,bench.cancel(p,bench.revision()));
else return false;sync();broadcastChanges();return true;}@Override public void broadcastChanges(){sync();super.broadcastChanges();}@Override public boolean stillValid(Player p){return!closed&&p==owner&&p.level()==owner.level()&&(p.level().isClientSide()||bench!=null&&p.level().getBlockEntity(pos)==bench&&bench.usable((ServerPlayer)p));}
/**
 * Preview slots and bad indexes return EMPTY, which ends the shift-click loop. Each branch moves
 * the stack, clears or marks the source slot, and returns the copy taken before the move; sockets
 * empty into player inventory 17-52, filled from the end.
 */
@Override public ItemStack quickMoveStack(Player p,int index){if(!stillValid(p)||index<13||index>=slots.size())return ItemStack.EMPTY;Slot slot=slots.get(index);ItemStack stack=slot.getItem(),original=stack.copy();if(stack.isEmpty())return ItemStack.EMPTY;
// Taking from a thigh socket needs its page, canModifyModules(), no job or service, and that
// socket's stillValid; index minus THIGH_FIRST_SLOT picks the side.
if(index>=THIGH_FIRST_SLOT&&index<=THIGH_LAST_SLOT){if(!thighGunServicePage()||!canModifyModules()||busy()||servicing()||!thighGunSockets[index-THIGH_FIRST_SLOT].stillValid(p)||!moveItemStackTo(stack,17,53,true))return ItemStack.EMPTY;if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}
// Side 0 is tried first, and since each socket holds one item, side 1 is used only when side 0
// cannot take the stack.
if(index>=17&&index<53&&thighGunServicePage())for(int side=0;side<2;side++)if(HeavyThighGrenades.supports(part(2),stack)&&moveItemStackTo(stack,THIGH_FIRST_SLOT+side,THIGH_FIRST_SLOT+side+1,false)){if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}
if(index>=KNEE_FIRST_SLOT&&index<=KNEE_LAST_SLOT){if(!kneeGunServicePage()||!canModifyModules()||busy()||servicing()||!kneeGunSockets[index-KNEE_FIRST_SLOT].stillValid(p)||!moveItemStackTo(stack,17,53,true))return ItemStack.EMPTY;if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}
if(index>=17&&index<53&&kneeGunServicePage())for(int side=0;side<2;side++)if(HeavyKneeGuns.supports(part(2),stack)&&moveItemStackTo(stack,KNEE_FIRST_SLOT+side,KNEE_FIRST_SLOT+side+1,false)){if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}
if(index>=ARM_FIRST_SLOT&&index<=ARM_LAST_SLOT){if(!armGunServicePage()||!canModifyModules()||busy()||servicing()||!armGunSockets[index-ARM_FIRST_SLOT].stillValid(p)||!moveItemStackTo(stack,17,53,true))return ItemStack.EMPTY;if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}
// Arm sockets 69-72 are tried in order, each checked for the shotgun kind its position implies.
if(index>=17&&index<53&&armGunServicePage())for(int i=0;i<4;i++)if(HeavyArmGuns.supports(part(1),stack,i>=2)&&moveItemStackTo(stack,ARM_FIRST_SLOT+i,ARM_FIRST_SLOT+i+1,false)){if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}
if(index==GRENADE_LEFT_SLOT||index==GRENADE_RIGHT_SLOT){if(!grenadeServicePage()||!canModifyModules()||busy()||servicing()||!grenadeSockets[index-GRENADE_LEFT_SLOT].stillValid(p)||!moveItemStackTo(stack,17,53,true))return ItemStack.EMPTY;if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}if(index>=17&&index<53&&grenadeServicePage()){for(int side=0;side<2;side++)if(PropulsionGrenades.supports(part(1),stack,side)&&moveItemStackTo(stack,GRENADE_LEFT_SLOT+side,GRENADE_LEFT_SLOT+side+1,false)){if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}}
if(index==LASER_LEFT_SLOT||index==LASER_RIGHT_SLOT){if(!laserServicePage()||!canModifyModules()||busy()||servicing()||!laserSockets[index-LASER_LEFT_SLOT].stillValid(p)||!moveItemStackTo(stack,17,53,true))return ItemStack.EMPTY;if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}if(index>=17&&index<53&&laserServicePage()){for(int side=0;side<2;side++)if(ArmLasers.supports(part(1),stack,side)&&moveItemStackTo(stack,LASER_LEFT_SLOT+side,LASER_LEFT_SLOT+side+1,false)){if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}}
// Single sockets reuse socketPage(); the ternary picks the matching ReactorSocket, with
// flareSocket as the last case.
if(index==REACTOR_SLOT||index==ENERGY_SLOT||index==AI_SLOT||index==FOOT_SLOT||index==HAND_SLOT||index==UNIBEAM_SLOT||index==EMP_SLOT||index==WRIST_SLOT||index==BUNKER_SLOT||index==SHOULDER_SLOT||index==FLARE_SLOT||index==CAPACITY_SLOT){if(!socketPage(index)||busy()||servicing()||!(index==REACTOR_SLOT?reactorSocket:index==ENERGY_SLOT?energySocket:index==AI_SLOT?aiSocket:index==FOOT_SLOT?footSocket:index==HAND_SLOT?handSocket:index==UNIBEAM_SLOT?unibeamSocket:index==EMP_SLOT?empSocket:index==WRIST_SLOT?wristSocket:index==BUNKER_SLOT?bunkerSocket:index==SHOULDER_SLOT?shoulderSocket:index==CAPACITY_SLOT?capacitySocket:flareSocket).stillValid(p)||!moveItemStackTo(stack,17,53,true))return ItemStack.EMPTY;if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}
// From service slots 13-16, stacks return to the inventory only on a service page while not
// servicing. From the inventory, sockets are tried in a fixed order: capacity, flare, shoulder,
// bunker before wrist, then EMP, unibeam, hand, foot, AI, reactor and energy, and finally the
// first service slot whose acceptsPart() takes the stack.
boolean moved=false;if(index<17){moved=servicePage()&&!servicing()&&moveItemStackTo(stack,17,53,true);}else{if(energyServicePage()&&!busy()&&CapacityModules.supports(part(1),stack))moved=moveItemStackTo(stack,CAPACITY_SLOT,CAPACITY_SLOT+1,false);if(!moved&&flareServicePage()&&!busy()&&FlareSystems.supports(part(2),stack))moved=moveItemStackTo(stack,FLARE_SLOT,FLARE_SLOT+1,false);if(!moved&&weaponServicePage()&&!busy()&&(ShoulderGuns.supports(part(1),stack)||HeavyMinigun.supports(part(1),stack)))moved=moveItemStackTo(stack,SHOULDER_SLOT,SHOULDER_SLOT+1,false);if(!moved&&(page()==3||weaponServicePage())&&!busy()&&WristMissiles.supports(part(1),stack,true))moved=moveItemStackTo(stack,BUNKER_SLOT,BUNKER_SLOT+1,false);if(!moved&&(page()==3||weaponServicePage())&&!busy()&&WristMissiles.supports(part(1),stack))moved=moveItemStackTo(stack,WRIST_SLOT,WRIST_SLOT+1,false);if(!moved&&page()==3&&!busy()&&EmpDefenses.supports(part(1),stack))moved=moveItemStackTo(stack,EMP_SLOT,EMP_SLOT+1,false);if(!moved&&page()==3&&!busy()&&Unibeams.supports(part(1),stack))moved=moveItemStackTo(stack,UNIBEAM_SLOT,UNIBEAM_SLOT+1,false);if(!moved&&page()==3&&!busy()&&HandRepulsors.supports(part(1),stack))moved=moveItemStackTo(stack,HAND_SLOT,HAND_SLOT+1,false);if(!moved&&page()==3&&!busy()&&FootRepulsors.supports(part(3),stack))moved=moveItemStackTo(stack,FOOT_SLOT,FOOT_SLOT+1,false);if(!moved&&page()==3&&!busy()&&menuAI()&&SuitAI.chipItem(stack))moved=moveItemStackTo(stack,AI_SLOT,AI_SLOT+1,false);if(!moved&&(page()==3||energyServicePage())&&!busy()&&ArcReactor.is(stack))moved=moveItemStackTo(stack,REACTOR_SLOT,REACTOR_SLOT+1,false);if(!moved&&(page()==3||energyServicePage())&&!busy()&&EnergySystems.supports(part(1),stack))moved=moveItemStackTo(stack,ENERGY_SLOT,ENERGY_SLOT+1,false);if(!moved&&servicePage()&&!servicing()){for(int i=0;i<4;i++)if(acceptsPart(stack,i)&&moveItemStackTo(stack,13+i,14+i,false)){moved=true;break;}}}if(!moved)return ItemStack.EMPTY;if(stack.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();return original;}
/**
 * Guards run before the normal click handling: socket slots other than AI need canModifyModules(),
 * and each socket group needs its page with no job or service. On the server, stillValid also
 * requires the bench to still be the block entity at pos and bench.usable().
 */
@Override public void clicked(int slot,int button,ContainerInput kind,Player p){if(functionalSlot(slot)&&!canModifyModules())return;
if(slot>=THIGH_FIRST_SLOT&&slot<=THIGH_LAST_SLOT&&(!thighGunServicePage()||busy()||servicing()))return;
if(slot>=KNEE_FIRST_SLOT&&slot<=KNEE_LAST_SLOT&&(!kneeGunServicePage()||busy()||servicing()))return;
if(slot>=ARM_FIRST_SLOT&&slot<=ARM_LAST_SLOT&&(!armGunServicePage()||busy()||servicing()))return;
if(slot>=LASER_LEFT_SLOT&&slot<=LASER_RIGHT_SLOT&&(!laserServicePage()||busy()||servicing()))return;
if(slot>=GRENADE_LEFT_SLOT&&slot<=GRENADE_RIGHT_SLOT&&(!grenadeServicePage()||busy()||servicing()))return;
// Preview slots never react and service slots only on a service page. removed() marks the session
// closed first, so later requests, canModifyModules() and stillValid() fail.
if((slot==REACTOR_SLOT||slot==ENERGY_SLOT||slot==AI_SLOT||slot==FOOT_SLOT||slot==HAND_SLOT||slot==UNIBEAM_SLOT||slot==EMP_SLOT||slot==WRIST_SLOT||slot==BUNKER_SLOT||slot==SHOULDER_SLOT||slot==FLARE_SLOT||slot==CAPACITY_SLOT)&&!(socketPage(slot)&&!busy()&&!servicing()))return;if(slot>=0&&slot<13)return;if(slot>=13&&slot<17&&!(servicePage()&&!servicing()))return;if(stillValid(p))super.clicked(slot,button,kind,p);}@Override public void removed(Player p){closed=true;super.removed(p);}}
