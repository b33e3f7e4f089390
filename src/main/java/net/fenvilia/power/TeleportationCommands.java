/*
 * Registers /teleportation <position> [dimension]. travel checks the teleportation power and
 * resolves the dimension id to a loaded level. It chooses the ability by two tests: whether that
 * level differs from the player's own, and whether entangled travel is enabled. Moving the player
 * is left to TeleportAbility.teleportResult, and each failure result becomes a translated error.
 */
package net.fenvilia.power;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ability.movement.TeleportAbility;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class TeleportationCommands {
    private TeleportationCommands(){}
    /**
     * The command tree is built only when the bus fires RegisterCommandsEvent.
     */
    public static void register(){NeoForge.EVENT_BUS.addListener(TeleportationCommands::commands);}
    private static void commands(RegisterCommandsEvent e){
        // Without a dimension argument, the player's current level id is used. Suggested ids are
        // quoted because a Brigadier string argument accepts a colon only inside quotes.
        RequiredArgumentBuilder<CommandSourceStack,Coordinates> coords = Commands.argument("position", Vec3Argument.vec3())
                .executes(c->travel(c,c.getSource().getLevel().dimension().identifier().toString()))
                .then(Commands.argument("dimension", StringArgumentType.string()).suggests((c,b)->{c.getSource().getServer().levelKeys().forEach(k->b.suggest("\""+k.identifier().toString()+"\""));return b.buildFuture();})
                        .executes(c->travel(c,StringArgumentType.getString(c,"dimension"))));
        e.getDispatcher().register(Commands.literal("teleportation").then(coords));
    }
    private static int travel(CommandContext<CommandSourceStack> c,String dimension)throws CommandSyntaxException{
        // A missing power or the genetic destabilizer effect makes the command fail before any
        // argument is read.
        ServerPlayer player=c.getSource().getPlayerOrException(); PowerInstance power=PowerUtil.getPowerHandler(player).getPowerInstance(Identifier.parse("fenvilia:special_power/teleportation")); if(power==null||player.hasEffect(SerumEffects.GENETIC_DESTABILIZER)){c.getSource().sendFailure(Component.literal("Spatial Warping is unavailable."));return 0;}
        // A malformed id or an unknown dimension returns 0 with no message.
        Identifier dimensionId=Identifier.tryParse(dimension); if(dimensionId==null) return 0;
        ServerLevel target=player.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION,dimensionId)); if(target==null)return 0;
        // Travel counts as interdimensional only when the resolved level is a different instance
        // from the player's level. That choice selects interdimensional_travel or spatial_jump as
        // the gate ability.
        boolean interdimensional=target!=player.level(); AbilityInstance<?> base=power.getAbilities().get(interdimensional?"interdimensional_travel":"spatial_jump");
        if(base==null||!base.isEnabled()){player.sendSystemMessage(Component.literal(interdimensional?"Interdimensional Travel is not unlocked or available.":"Spatial Jump is not unlocked or available."));return 0;}
        AbilityInstance<?> entangled=power.getAbilities().get("entangeled_travel"); boolean hasEntangle=entangled!=null&&entangled.isEnabled(); int cost=interdimensional?hasEntangle?100:75:hasEntangle?20:15;
        // Only negative stamina blocks travel.
        if((int)PlayerAttachments.get(player,"fenvilia:stamina")<0){c.getSource().sendFailure(Component.translatable("commands.fenvilia.teleport.insufficient_stamina"));return 0;}
        // The ability key is built from both flags. Interdimensional travel with entanglement
        // looks up dimensional_transport_entangled, and same-level travel without it looks up
        // jump_transport. A missing key, or an ability that is not a TeleportAbility, returns 0
        // silently.
        AbilityInstance<?> used=power.getAbilities().get((interdimensional?"dimensional_transport":"jump_transport")+(hasEntangle?"_entangled":"")); if(used==null||!(used.getAbility() instanceof TeleportAbility ability))return 0;
        // A failure result's name is lowercased into a translation key under
        // commands.fenvilia.teleport.
        TeleportAbility.Result result=ability.teleportResult(player,target,Vec3Argument.getVec3(c,"position")); if(result!=TeleportAbility.Result.SUCCESS){c.getSource().sendFailure(Component.translatable("commands.fenvilia.teleport."+result.name().toLowerCase(Locale.ROOT)));return 0;}return 1;
    }
}
