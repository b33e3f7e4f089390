/*
 * Lets a player start a family with an adult Human or another living entity, spawning a Human
 * child and putting both parents on a shared cooldown. The command handlers feed into request,
 * which checks cooldowns and eligibility. A peaceful Human gets a child at once; any other partner
 * gets a pending request that must be mirrored back within CONFIRM_TICKS. createChild rechecks the
 * same conditions, finds free space near the parents' midpoint, applies genetics and powers,
 * spawns the child, and only then stamps NEXT_CHILD on both parents.
 */
package net.fenvilia.entity;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.genetics.GenomeData;
import net.fenvilia.genetics.MobGenetics;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.ability.combat.Targeting;

/** Voluntary family creation and the shared family cooldown. */
public final class FamilyService {
    public static final long COOLDOWN_TICKS = 240_000L; // 200 real minutes at 20 TPS
    /**
     * 100 ticks is 5 seconds at 20 TPS, matching the confirmation messages below.
     */
    public static final long CONFIRM_TICKS = 100L;
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Holds the absolute overworld game time when the entity may next have a child; the default 0
     * means no cooldown, and copyOnDeath keeps it across a player's death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> NEXT_CHILD =
            TYPES.register("family/next_child", () -> AttachmentType.builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("next_child")).copyOnDeath().build());
    private record Request(UUID target, long expires) {}
    /**
     * Keyed weakly by server so each server's pending requests are dropped along with it; the
     * inner map is keyed by requester UUID, so a newer request from the same player replaces the
     * older one.
     */
    private static final Map<MinecraftServer, Map<UUID, Request>> REQUESTS = new WeakHashMap<>();
    private FamilyService() {}

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        HumanCuring.register(bus);
        // Two subcommands: "human" targets the Human under the crosshair within 4 blocks, and an
        // entity argument names the partner directly, which is also how a player confirms
        // another's request.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> event.getDispatcher().register(Commands.literal("fenvilia")
                .then(Commands.literal("family")
                        .then(Commands.literal("human").executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            HitResult hit = Targeting.hit(player, 4.0);
                            if (hit instanceof EntityHitResult result && result.getEntity() instanceof Human target) return request(player, target);
                            player.sendSystemMessage(Component.literal("Aim at a nearby adult human."));
                            return 0;
                        }))
                        .then(Commands.argument("parent", EntityArgument.entity()).executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            Entity other = EntityArgument.getEntity(context, "parent");
                            // A non-living selection fails silently with 0.
                            return other instanceof LivingEntity target ? request(player, target) : 0;
                        })))));
    }

    /**
     * Overworld time is used for every dimension, so cooldown values stay comparable wherever a
     * parent is.
     */
    public static long clock(ServerLevel level) { return level.getServer().overworld().getGameTime(); }
    public static long remainingTicks(LivingEntity parent, ServerLevel level) {
        // No attachment means no cooldown; a past deadline is clamped to 0 instead of going
        // negative.
        return parent.hasData(NEXT_CHILD) ? Math.max(0, parent.getData(NEXT_CHILD) - clock(level)) : 0;
    }
    public static void reportCooldown(Player viewer, LivingEntity parent, ServerLevel level) {
        // Rounds up to whole seconds: 21 ticks gives (21+19)/20 = 2 s, 20 ticks gives 1 s; a full
        // 240000-tick cooldown shows "200m 0s".
        long seconds = (remainingTicks(parent, level) + 19) / 20;
        viewer.sendSystemMessage(Component.literal((viewer == parent ? "Your" : parent.getName().getString() + "'s")
                + " family cooldown: " + seconds / 60 + "m " + seconds % 60 + "s remaining."));
    }
    public static boolean eligible(LivingEntity parent, ServerLevel level) {
        // Players qualify at any age, Humans only from 18 years; the parent must be in the given
        // level and its NEXT_CHILD deadline must have passed.
        return parent.isAlive() && parent.level() == level
                && (parent instanceof ServerPlayer || (parent instanceof Human human && human.ageYears() >= 18.0f))
                && (!parent.hasData(NEXT_CHILD) || parent.getData(NEXT_CHILD) <= clock(level));
    }

    public static int request(ServerPlayer player, LivingEntity other) {
        ServerLevel level = player.level();
        // Cooldowns are checked first so each waiting parent gets its own remaining-time message
        // instead of the generic one.
        if (remainingTicks(player, level) > 0 || remainingTicks(other, level) > 0) {
            if (remainingTicks(player, level) > 0) reportCooldown(player, player, level);
            if (remainingTicks(other, level) > 0) reportCooldown(player, other, level);
            return 0;
        }
        // 16.0 is a squared distance, so the parents must be within 4 blocks.
        if (player == other || !eligible(player, level) || !eligible(other, level) || player.distanceToSqr(other) > 16.0) {
            player.sendSystemMessage(Component.literal("Both parents must be nearby, alive, adult and off the 200-minute family cooldown."));
            return 0;
        }
        // A Human partner needs no confirmation, only to be peaceful toward the player.
        if (other instanceof Human human) {
            if (!human.peacefulWith(player)) {
                player.sendSystemMessage(Component.literal("Restore trust and end hostility first."));
                return 0;
            }
            return createChild(player, other, level) != null ? 1 : 0;
        }
        var requests = REQUESTS.computeIfAbsent(level.getServer(), ignored -> new java.util.HashMap<>());
        long now = clock(level);
        // Expired entries are purged before the lookup so a stale reciprocal request cannot
        // complete a pairing.
        requests.entrySet().removeIf(entry -> entry.getValue().expires <= now);
        Request reciprocal = requests.get(other.getUUID());
        // The other side asked for this player earlier and has not expired, so this call is the
        // confirmation; both entries are removed so neither can be reused.
        if (reciprocal != null && reciprocal.target.equals(player.getUUID())) {
            requests.remove(other.getUUID()); requests.remove(player.getUUID());
            return createChild(player, other, level) != null ? 1 : 0;
        }
        // A repeated request from the same player restarts its 5-second window.
        requests.put(player.getUUID(), new Request(other.getUUID(), now + CONFIRM_TICKS));
        message(other, player.getName().getString() + " requests a child. Confirm within 5 seconds: /fenvilia family " + player.getName().getString());
        player.sendSystemMessage(Component.literal("Request sent. Confirmation expires in 5 seconds."));
        // Returns success for sending the request, not for creating a child.
        return 1;
    }

    public static Human createChild(LivingEntity first, LivingEntity second, ServerLevel level) {
        // Conditions are checked again because createChild is public and can be reached without
        // request.
        if (first == second || !eligible(first, level) || !eligible(second, level) || first.distanceToSqr(second) > 16.0) return null;
        if (first instanceof Human firstHuman && !firstHuman.peacefulWith(second) || second instanceof Human secondHuman && !secondHuman.peacefulWith(first)) return null;
        Human child = FenviliaEntities.HUMAN.get().create(level, EntitySpawnReason.BREEDING);
        if (child == null) return null;
        child.initializeChild(first, second);
        Vec3 middle = first.position().add(second.position()).scale(0.5);
        boolean safe = false;
        // Tries the midpoint, then one block away along each horizontal axis; the first
        // collision-free spot wins.
        for (Vec3 offset : java.util.List.of(Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1))) {
            Vec3 pos = middle.add(offset);
            child.setPos(pos);
            if (level.noCollision(child, child.getBoundingBox())) { safe = true; break; }
        }
        if (!safe) { message(first, "No room for the child nearby."); return null; }
        // Tagged parents have their genome captured before inheritance reads it.
        for (LivingEntity parent : java.util.List.of(first, second)) if (parent.entityTags().contains("fenvilia.superhuman")) GenomeData.capture(parent);
        boolean inherited = MobGenetics.inherit(first, second, child);
        // Powers are granted only when inheritance succeeded and at least one parent carries the
        // superhuman tag.
        if (inherited && (first.entityTags().contains("fenvilia.superhuman") || second.entityTags().contains("fenvilia.superhuman"))) GeneticPowers.give(child);
        // Age and full health are set after genetics, since inheritance may change the child's
        // stats.
        child.updateAge(); child.setHealth(child.getMaxHealth());
        // Cooldowns are written only after the child is actually added, so a failed spawn costs
        // the parents nothing.
        if (!level.addFreshEntity(child)) return null;
        first.setData(NEXT_CHILD, clock(level) + COOLDOWN_TICKS);
        second.setData(NEXT_CHILD, clock(level) + COOLDOWN_TICKS);
        level.sendParticles(ParticleTypes.HEART, child.getX(), child.getY() + 0.7, child.getZ(), 12, 0.6, 0.4, 0.6, 0.0);
        message(first, "Your child was born."); message(second, "Your child was born.");
        return child;
    }
    /**
     * Non-player entities receive no message.
     */
    private static void message(LivingEntity entity, String text) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(Component.literal(text));
    }
}
