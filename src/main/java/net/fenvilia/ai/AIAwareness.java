/*
 * Keeps one awareness session per player and regularly builds the sensor frame sent to that
 * player's HUD. A server tick listener visits players in turn, and update calls endpoint to
 * resolve the AI endpoint the session is bound to. Update then runs vitals, scans visible living
 * entities for tactical identities, attaches work lines and sends the frame. It also issues
 * hostile-proximity and waypoint-arrival notices. Sessions live in a static map keyed by player
 * UUID, which is emptied on logout and server stop.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AIAwareness {
    /**
     * Per-player state. next is the game tick when update should next run. warning holds the tick
     * of the last hostile warning, where Long.MIN_VALUE means none yet. healthIdentity is the chip
     * identity that the critical flag belongs to.
     */
    public static final class Session {
        public AIEndpoint.Ref source;
        public AILocations.Place waypoint;
        public boolean hidden, arrived, critical;
        public UUID healthIdentity; public long warning=Long.MIN_VALUE,next,workNext;
        public AIWorkPanel.View work; public boolean materialsHidden; public java.util.List<String> workLines=java.util.List.of(); public AISensors frame;
        Session(AIEndpoint e){source=e.ref();}
    }
    /**
     * cursor keeps growing across ticks so the round-robin resumes where it stopped; floorMod
     * keeps the index in range even after it overflows to negative.
     */
    private static final Map<UUID,Session> SESSIONS=new HashMap<>(); private static int cursor;

    /**
     * The listeners go on NeoForge.EVENT_BUS, not on the bus passed in, which only reaches the
     * location and sensor registration.
     */
    public static void register(IEventBus bus){
        AILocations.register(bus);
        AISensors.register(bus);
        // Round-robin: at most 8 players are updated per tick
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e)->{var all=e.getServer().getPlayerList().getPlayers(); if(all.isEmpty())return; for(int i=0;i<Math.min(8,all.size());i++){var p=all.get(Math.floorMod(cursor++,all.size())); long now=p.level().getGameTime(); Session s=SESSIONS.get(p.getUUID()); if(s==null||now>=s.next)update(p,now);}});
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e)->SESSIONS.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e)->SESSIONS.clear());
    }
    /**
     * Clears work only when the session is still bound to the given source, so a stale source
     * cannot wipe a newer endpoint's panel.
     */
    public static void clearWork(UUID player,AIEndpoint.Ref source){Session s=SESSIONS.get(player);if(s!=null&&s.source.equals(source)){s.work=null;s.workLines=java.util.List.of();s.workNext=0;}}

    /**
     * Rebinding to a different endpoint drops its work panel state, while waypoint and hidden
     * carry over.
     */
    public static Session session(AIEndpoint e){Session s=SESSIONS.computeIfAbsent(e.player().getUUID(),k->new Session(e));if(!s.source.equals(e.ref())){s.work=null;s.workLines=java.util.List.of();s.workNext=0;}s.source=e.ref();return s;}
    public static Optional<AIEndpoint> endpoint(ServerPlayer p,Session s){return AIEndpoint.nearby(p).stream().filter(e->e.available()&&e.ref().equals(s.source)).findFirst();}
    /**
     * Check order decides ties. For example, a neutral mob targeting the viewer returns red,
     * because the Mob check runs before the NeutralMob check.
     */
    public static int color(LivingEntity e,ServerPlayer viewer){if(e instanceof Player)return 0xFFFFFF;if(e instanceof Mob mob&&(mob.getTarget()==viewer||e.getType().getCategory()==MobCategory.MONSTER))return 0xFF5555;if(e instanceof NeutralMob)return 0xFFFFFF;if(e instanceof Animal||e.getType().getCategory()==MobCategory.WATER_CREATURE||e.getType().getCategory()==MobCategory.WATER_AMBIENT)return 0x559DFF;return 0xFFFFFF;}

    /**
     * The query stops at 128 entities, and distanceToSqr<=1024 trims the 32-block box to a sphere.
     * Sorting nearest-first gives the 64 line-of-sight checks to the closest. With 70 found, the
     * 65th breaks the loop and limited becomes true.
     */
    public static AISensors scan(ServerPlayer p,AIIdentity id,Session s){var found=new ArrayList<LivingEntity>();p.level().getEntities(EntityTypeTest.forClass(LivingEntity.class),p.getBoundingBox().inflate(32),e->e!=p&&e.isAlive()&&!e.isSpectator()&&!e.isInvisibleTo(p)&&e.distanceToSqr(p)<=1024,found,128);found.sort(Comparator.comparingDouble(e->e.distanceToSqr(p)));var marks=new ArrayList<AISensors.Mark>();int hostile=0,checks=0;boolean limited=found.size()==128;for(var e:found){if(++checks>64){limited=true;break;}if(!p.hasLineOfSight(e))continue;int color=color(e,p);if(color==0xFF5555)hostile++;marks.add(new AISensors.Mark(e.getId(),e.getUUID(),color));}return new AISensors(!s.hidden,id.color(),hostile,limited,marks,Optional.ofNullable(s.waypoint));}

    /**
     * A missing session is created only when the chip has an identity and the implant is
     * available. When the bound endpoint is gone, the session is replaced only if the implant's
     * current ref differs. Without an endpoint, one empty frame is sent and frame is nulled so it
     * is not sent again.
     */
    public static void update(ServerPlayer p,long now){Session s=SESSIONS.get(p.getUUID());if(s==null){ItemStack chip=AIImplant.chip(p);AIIdentity id=chip.get(AIComponents.IDENTITY.get());if(id==null||!AIImplant.available(p))return;s=session(new AIEndpoint(p,null));}s.next=now+10;AIEndpoint endpoint=endpoint(p,s).orElse(null);if(endpoint==null&&s.source.implant()&&AIImplant.available(p)){AIEndpoint current=new AIEndpoint(p,null);if(!current.ref().equals(s.source)){s=new Session(current);s.next=now+10;SESSIONS.put(p.getUUID(),s);endpoint=current;}}vitals(p,s);if(endpoint==null){if(s.frame!=null)new AISensors(!s.hidden,0,0,false,java.util.List.of(),Optional.empty()).send(p);s.frame=null;return;}AIIdentity id=endpoint.identity();
        s.frame=id.roles().contains(AIIdentity.Kind.TACTICAL)&&!s.hidden?scan(p,id,s):new AISensors(!s.hidden,id.color(),0,false,java.util.List.of(),Optional.ofNullable(s.waypoint));
        // Work lines appear only for a visible implant endpoint.
        s.frame=s.frame.withWork(!s.hidden&&endpoint.implant()?AIWorkPanel.lines(endpoint,s,now):java.util.List.of());
        // Non-implant endpoints send an empty frame, but s.frame is kept for the warning check
        // below.
        if(endpoint.implant())s.frame.send(p); else new AISensors(!s.hidden,0,0,false,java.util.List.of(),Optional.empty()).send(p);
        // Warns at most once per 600 ticks, for red marks within 8 blocks (squared 64). A warning
        // at tick 1000 blocks the next until 1600.
        if(!s.hidden&&(s.warning==Long.MIN_VALUE||now-s.warning>=600))for(var m:s.frame.marks()){var e=p.level().getEntity(m.id());if(m.color()==0xFF5555&&e!=null&&e.distanceToSqr(p)<=64){s.warning=now;notify(p,endpoint,"Warning: a hostile target is within 8 blocks.");break;}}
        // arrived makes the notice fire once per waypoint.
        if(s.waypoint!=null&&!s.arrived&&s.waypoint.dimension().equals(p.level().dimension().identifier())&&AILocations.distance(p.position(),s.waypoint)<=10){s.arrived=true;notify(p,endpoint,"You have reached "+s.waypoint.name()+".");}}

    /**
     * Uses hysteresis. At max health 20, health 5 (0.25) warns; rising to 6 (0.30) keeps the flag,
     * and 8 (0.40) clears it. A new identity resets the flag.
     */
    private static void vitals(ServerPlayer p,Session s){AIIdentity id=AIImplant.chip(p).get(AIComponents.IDENTITY.get());if(id==null||!id.roles().contains(AIIdentity.Kind.TACTICAL)){s.healthIdentity=null;s.critical=false;return;}if(!id.id().equals(s.healthIdentity)){s.healthIdentity=id.id();s.critical=false;}if(!AIImplant.available(p))return;float ratio=p.getHealth()/p.getMaxHealth();if(ratio>0.35f){s.critical=false;return;}if(ratio<=0.25f&&!s.critical){s.critical=true;if(!s.hidden)AIPresentation.warning(p,id,"Warning: critical damage.");}}

    /**
     * Non-implant endpoints also print a chat line headed by the identity's name in its color.
     */
    public static void notify(ServerPlayer p,AIEndpoint e,String text){if(!e.implant())p.sendSystemMessage(Component.literal(e.identity().name()+": ").withColor(e.identity().color()).append(Component.literal(text).withColor(0xDBE6EA)));AIPresentation.signal(p,e.identity(),text,e.implant());}

    /**
     * next=0 makes the next round-robin visit run update.
     */
    public static void waypoint(AIEndpoint e,AILocations.Place place){Session s=session(e);s.waypoint=place;s.arrived=false;s.next=0;}

    /**
     * Scans right away, even while the HUD is hidden, but sends the frame only to implant
     * endpoints.
     */
    public static void intents(){AIIntents.register("tactical",Set.of(AIIdentity.Kind.TACTICAL),"Tactical: scan nearby targets.",(c,w)->{Session s=session(c.endpoint());s.frame=scan(c.player(),c.identity(),s);if(c.endpoint().implant())s.frame.send(c.player());return AIIntents.Answer.text(s.frame.hostile()+" visible enemies within 32 blocks"+(s.frame.limited()?"; sensor limit reached.":"."));});
        // Sends a hidden, empty frame at once instead of waiting for the next update.
        AIIntents.register("hide_hud",(c,w)->{session(c.endpoint()).hidden=true;new AISensors(false,c.identity().color(),0,false,java.util.List.of(),Optional.empty()).send(c.player());return AIIntents.Answer.text("HUD hidden.");});
        AIIntents.register("show_hud",(c,w)->{Session s=session(c.endpoint());s.hidden=false;s.next=0;return AIIntents.Answer.text("HUD enabled.");});}

    private AIAwareness(){}
}
