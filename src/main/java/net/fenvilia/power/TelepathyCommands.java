/*
 * Registers the /telepathy commands: detection, tell to one player or to all within a radius,
 * auditory sounds, and pet transfer. Each handler first calls validate, which requires the named
 * skill on the telepathy power and non-negative stamina. Actions aimed at one player also pass
 * reachable, whose limit grows with the unlocked tier through range. Every handler except
 * manipulatePet charges stamina with spend after its effect is delivered. unlocked, range and
 * spend are public and take any LivingEntity.
 */
package net.fenvilia.power;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ability.utility.PetOwnershipAbility;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;

public final class TelepathyCommands {
    /**
     * Maps the short keys a player types to vanilla sound ids, which auditory resolves in the
     * minecraft namespace. The keys also feed the tab suggestions, and any key not listed here is
     * rejected.
     */
    public static final Map<String, String> SOUNDS = Map.ofEntries(Map.entry("creeper","entity.creeper.primed"),Map.entry("explosion","entity.generic.explode"),Map.entry("hurt","entity.player.hurt"),Map.entry("blaze","entity.blaze.ambient"),Map.entry("step","block.stone.step"),Map.entry("chest","block.chest.open"),Map.entry("goat","entity.goat.screaming.hurt"),Map.entry("sheep","entity.sheep.ambient"),Map.entry("arrow","entity.skeleton.shoot"),Map.entry("lava","block.lava.ambient"),Map.entry("punch","entity.player.attack.crit"));
    private TelepathyCommands(){}
    /**
     * The radius argument must be at least 1. Messages are greedy strings, so they take the rest
     * of the line. A sound key is a single word, suggested in sorted order.
     */
    public static void register(){NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e)->e.getDispatcher().register(Commands.literal("telepathy")
        .then(Commands.literal("detection").executes(c->detection(c.getSource())))
        .then(Commands.literal("tell")
            .then(Commands.literal("all").then(Commands.argument("radius",IntegerArgumentType.integer(1)).then(Commands.argument("message",StringArgumentType.greedyString()).executes(c->tellAll(c.getSource(),IntegerArgumentType.getInteger(c,"radius"),StringArgumentType.getString(c,"message"))))))
            .then(Commands.argument("player",EntityArgument.player()).then(Commands.argument("message",StringArgumentType.greedyString()).executes(c->tell(c.getSource(),EntityArgument.getPlayer(c,"player"),StringArgumentType.getString(c,"message"))))))
        .then(Commands.literal("auditory").then(Commands.argument("player",EntityArgument.player()).then(Commands.argument("sound",StringArgumentType.word()).suggests((c,b)->{SOUNDS.keySet().stream().sorted().forEach(b::suggest);return b.buildFuture();}).executes(c->auditory(c.getSource(),EntityArgument.getPlayer(c,"player"),StringArgumentType.getString(c,"sound"))))))
        .then(Commands.literal("manipulatePet").then(Commands.argument("player",EntityArgument.player()).executes(c->transferPets(c.getSource(),EntityArgument.getPlayer(c,"player")))))
    ));}

    /**
     * Tolerates a missing power handler or power instance by returning false. It also returns
     * false while the genetic destabilizer effect is active, even if the skill is unlocked.
     */
    public static boolean unlocked(LivingEntity p,String skill){EntityPowerHandler h=PowerUtil.getPowerHandler(p);PowerInstance pi=h==null?null:h.getPowerInstance(Identifier.parse("fenvilia:special_power/telepathy"));return pi!=null&&!p.hasEffect(SerumEffects.GENETIC_DESTABILIZER)&&pi.getAbilities().get(skill)!=null&&pi.getAbilities().get(skill).isUnlocked();}
    /**
     * Mastery gives unlimited range, advanced gives 500 blocks, and anything else gives 50. With
     * infinite range, range(a)*range(a) is still infinity, so reachable then checks only that both
     * players are in the same level.
     */
    public static double range(LivingEntity p){return unlocked(p,"telepath_mastery_dummy")?Double.POSITIVE_INFINITY:unlocked(p,"telepath_advanced_dummy")?500:50;}
    /**
     * Stamina only has to be non-negative, so 0 passes. The later spend can push stamina below
     * zero, which then blocks every telepathy command until it recovers.
     */
    private static boolean validate(CommandSourceStack s,ServerPlayer p,String skill,int cost){if(!unlocked(p,skill)){s.sendFailure(Component.literal("Unlock the required Telepathy technique first."));return false;}if((int)PlayerAttachments.get(p,"fenvilia:stamina")<0){s.sendFailure(Component.literal("Cannot use this ability while stamina is negative."));return false;}return true;}
    /**
     * The subtraction is done in long and clamped at Integer.MIN_VALUE so it cannot wrap around;
     * for example 5 stamina minus a cost of 20 stores -15. The same cost is added to the
     * stamina-use and telepathy-progression counters, clamped at Integer.MAX_VALUE.
     */
    public static void spend(LivingEntity p,int cost){PlayerAttachments.set(p,"fenvilia:stamina",(int)Math.max(Integer.MIN_VALUE,(long)(int)PlayerAttachments.get(p,"fenvilia:stamina")-cost));for(String id:new String[]{"fenvilia:stamina/use","fenvilia:telepathy/progression"})PlayerAttachments.set(p,id,(int)Math.min(Integer.MAX_VALUE,(long)(int)PlayerAttachments.get(p,id)+cost));}
    /**
     * Players in different levels always fail this check, whatever the range.
     */
    private static boolean reachable(CommandSourceStack s,ServerPlayer a,ServerPlayer b){if(a.level()!=b.level()||a.distanceToSqr(b)>range(a)*range(a)){s.sendFailure(Component.literal("That player is beyond your telepathic range."));return false;}return true;}
    /**
     * Text is tinted purple (0x800080) for every telepathic message.
     */
    private static net.minecraft.network.chat.Component msg(String s){return Component.literal(s).withColor(0x800080);}
    /**
     * The message appears only on the target's action bar, and the sender pays 10 stamina after it
     * is sent.
     */
    private static int tell(CommandSourceStack s,ServerPlayer t,String m)throws CommandSyntaxException{ServerPlayer p=s.getPlayerOrException();if(!validate(s,p,"telepath_dummy",10)||!reachable(s,p,t))return 0;t.connection.send(new ClientboundSetActionBarTextPacket(msg(m)));spend(p,10);return 1;}
    /**
     * Radius is checked against range first, so a basic telepath may use 50 but not 51. r is
     * squared as a double to avoid int overflow. The caster is at distance 0 and so also receives
     * the message.
     */
    private static int tellAll(CommandSourceStack s,int r,String m)throws CommandSyntaxException{ServerPlayer p=s.getPlayerOrException();if(!validate(s,p,"telepath_dummy",10))return 0;if(r>range(p)){s.sendFailure(Component.literal("That radius exceeds your telepathic range."));return 0;}for(ServerPlayer o:p.level().players())if(p.distanceToSqr(o)<=(double)r*r)o.connection.send(new ClientboundSetActionBarTextPacket(msg(m)));spend(p,10);return 1;}
    // Plays the sound only for the target, offset so it seems to come from nearby.
    private static int auditory(CommandSourceStack s,ServerPlayer t,String key)throws CommandSyntaxException{ServerPlayer p=s.getPlayerOrException();if(!validate(s,p,"auditory_telepathy_dummy",20)||!reachable(s,p,t))return 0;String id=SOUNDS.get(key);if(id==null){s.sendFailure(Component.literal("Unknown auditory sound."));return 0;}Holder.Reference<SoundEvent> sound=BuiltInRegistries.SOUND_EVENT.get(Identifier.withDefaultNamespace(id)).orElseThrow();double dy=key.equals("lava")||key.equals("punch")?-3:0,dz=key.equals("goat")?1:2;t.connection.send(new ClientboundSoundPacket(sound,SoundSource.PLAYERS,t.getX(),t.getY()+dy,t.getZ()+dz,1,1,p.getRandom().nextLong()));spend(p,20);return 1;}
    /**
     * Sets the detection attachment to 100 and charges 15 stamina.
     */
    private static int detection(CommandSourceStack s)throws CommandSyntaxException{ServerPlayer p=s.getPlayerOrException();if(!validate(s,p,"detection_dummy",15))return 0;PlayerAttachments.set(p,"fenvilia:telepathy/detection",100);spend(p,15);return 1;}
    /**
     * The search box is inflated by 30, and distanceToSqr <= 900 trims it to a 30-block sphere of
     * pets marked by the caster. Only pets that assign accepts are counted. The count is the
     * command result, so moving zero pets still sends the success message but returns 0. No
     * stamina is spent here.
     */
    private static int transferPets(CommandSourceStack s,ServerPlayer target)throws CommandSyntaxException{ServerPlayer p=s.getPlayerOrException();if(!validate(s,p,"memory_manipulation_dummy",0))return 0;int moved=0;for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(30),e->e.isAlive()&&e.distanceToSqr(p)<=900&&PetOwnershipAbility.markedBy(e,p)))if(PetOwnershipAbility.assign(e,target))moved++;final int count=moved;s.sendSuccess(()->Component.literal("Transferred "+count+" marked pet(s) to "+target.getName().getString()+"."),false);return moved;}
}
