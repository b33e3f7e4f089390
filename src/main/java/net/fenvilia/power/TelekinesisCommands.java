/*
 * Provides the /telekinesis command tree and a remote force choke that keeps running across server
 * ticks. The remoteChoke and vecna commands both go through remote, which checks the power gate,
 * picks the living entity nearest a point, and charges stamina. The choke variant then records a
 * Choke in ACTIVE, and the vecna variant grants the target a power. A post-tick listener damages
 * every recorded target and removes entries whose caster or target is gone or whose caster has
 * moved. A server-stop listener clears entries, and forceJump only writes an attachment flag
 * through jump.
 */
package net.fenvilia.power;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.player.PlayerAttachments;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;

public final class TelekinesisCommands {
    public static final String POWER = "fenvilia:special_power/telekinesis";
    /**
     * Weak references keep this map from holding a removed player or entity reachable. origin is
     * the caster's position at cast time and is compared each tick to detect movement.
     */
    private record Choke(WeakReference<ServerPlayer> caster, WeakReference<LivingEntity> target, Vec3 origin) {}
    /**
     * Keyed by caster UUID, so a caster has at most one choke and a new cast replaces the old
     * entry. It is read and pruned by the tick and stop listeners and written by remote.
     */
    private static final Map<UUID, Choke> ACTIVE = new HashMap<>();
    private TelekinesisCommands() {}

    public static void register() {
        // vec3(false) turns off block-centre correction, so integer coordinates are used as typed.
        // The forceJump "on" branch passes 0 to jump and "off" passes 1, and that value is stored
        // as-is in the force_jump attachment.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> e.getDispatcher().register(Commands.literal("telekinesis")
                .then(Commands.literal("remoteChoke").then(Commands.argument("position", Vec3Argument.vec3(false)).executes(c -> remote(c.getSource().getPlayerOrException(), Vec3Argument.getVec3(c, "position"), false))))
                .then(Commands.literal("vecna").then(Commands.argument("position", Vec3Argument.vec3(false)).executes(c -> remote(c.getSource().getPlayerOrException(), Vec3Argument.getVec3(c, "position"), true))))
                .then(Commands.literal("forceJump").then(Commands.literal("on").executes(c -> jump(c.getSource().getPlayerOrException(), 0))).then(Commands.literal("off").executes(c -> jump(c.getSource().getPlayerOrException(), 1)))))
        );
        // Each tick, damage choked targets; the choke ends once either side is gone or the caster moves more than 0.15 blocks.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> ACTIVE.entrySet().removeIf(entry -> {
            Choke c = entry.getValue();
            ServerPlayer p = c.caster.get();
            LivingEntity t = c.target.get();
            // An entry whose caster belongs to a different server instance is kept untouched by
            // returning false. A collected caster (null) falls through to removal.
            if (p != null && p.level().getServer() != e.getServer()) return false;
            // 0.0225 is 0.15 squared, so a caster drifting 0.2 blocks ends the choke. The choke
            // also ends when vader_dummy stops being usable, for example when the toggle
            // attachment becomes non-zero or the destabilizer effect is applied.
            if (p == null || t == null || p.isRemoved() || !p.isAlive() || t.isRemoved() || !t.isAlive() || p.level() != t.level() || p.position().distanceToSqr(c.origin) > 0.0225 || !usable(p, "vader_dummy")) {
                // Resets the vader flag that remote set to 1. It is skipped only when the caster
                // is already collected.
                if (p != null) PlayerAttachments.set(p, "fenvilia:telekinesis/vader", 0);
                return true;
            }
            // A 3-tick stasis is reapplied every tick, so it lasts only while the choke holds.
            // Each tick also deals 8 damage, credited to the caster as a player attack.
            t.addEffect(new MobEffectInstance(SerumEffects.STASIS, 3, 1, false, false));
            t.hurtServer(p.level(), p.damageSources().playerAttack(p), 8);
            return false;
        }));
        // Drop chokes belonging to the stopped server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> ACTIVE.entrySet().removeIf(entry -> entry.getValue().caster.get() == null || entry.getValue().caster.get().level().getServer() == e.getServer()));
    }

    private static boolean usable(ServerPlayer p, String skill) {
        PowerInstance instance = PowerUtil.getPowerHandler(p).getPowerInstance(Identifier.parse(POWER));
        // All five conditions must hold: the power is present, the skill exists and is unlocked,
        // the caster has no genetic destabilizer, and the toggle attachment is 0.
        return instance != null && instance.getAbilities().containsKey(skill) && instance.getAbilities().get(skill).isUnlocked() && !p.hasEffect(SerumEffects.GENETIC_DESTABILIZER) && (int) PlayerAttachments.get(p, "fenvilia:telekinesis/toggle") == 0;
    }
    /**
     * The return value is the command result: 1 when the flag was written, 0 when the force_jump
     * skill is not usable.
     */
    private static int jump(ServerPlayer p, int v) {
        if (!usable(p, "force_jump_dummy")) return 0;
        PlayerAttachments.set(p, "fenvilia:telekinesis/force_jump", v);
        return 1;
    }

    public static int remote(ServerPlayer p, Vec3 pos, boolean vecna) {
        // Vecna costs 1000 stamina and the choke costs 200.
        int cost = vecna ? 1000 : 200;
        // Only negative stamina is refused, so a player with 50 stamina can still cast the
        // 200-cost choke.
        if (!usable(p, vecna ? "vecna_dummy" : "vader_dummy") || (int) PlayerAttachments.get(p, "fenvilia:stamina") < 0) return 0;
        ServerLevel level = p.level();
        // Unloaded positions are refused, so the command never forces a chunk load.
        if (!level.hasChunkAt(BlockPos.containing(pos))) return 0;
        // The box reaches 3 blocks on each axis, and the distanceToSqr <= 9 test trims it to a
        // sphere of radius 3. The caster, dead entities and armor stands are excluded. With
        // entities at 1 and 2.5 blocks the one at 1 is picked, and an entity at 3.5 blocks is
        // never found.
        LivingEntity target = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(3), e -> e != p && e.isAlive() && !(e instanceof ArmorStand) && e.position().distanceToSqr(pos) <= 9).stream().min(Comparator.comparingDouble(e -> e.position().distanceToSqr(pos))).orElse(null);
        if (target == null) {
            p.sendOverlayMessage(Component.literal("No target at these coordinates."));
            return 0;
        }
        // Stamina is charged only after a target is found, so a miss costs nothing.
        StaminaAccounting.spend(p, cost, "fenvilia:telekinesis/progression");
        if (vecna) {
            GeneticPowers.giveBase(target);
            GeneticPowers.setPower(target, "fenvilia:effect/special_power/telekinesis/vecna", true);
            // The caster is held in stasis for 1200 ticks, which is 60 seconds.
            p.addEffect(new MobEffectInstance(SerumEffects.STASIS, 1200, 0, false, false));
        } else {
            // The origin captured here is what the tick listener measures movement against.
            ACTIVE.put(p.getUUID(), new Choke(new WeakReference<>(p), new WeakReference<>(target), p.position()));
            PlayerAttachments.set(p, "fenvilia:telekinesis/vader", 1);
            // A null excluded player means every player in earshot hears the sound, the caster
            // included.
            level.playSound(null, target.blockPosition(), BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("fenvilia:force_choke")), SoundSource.PLAYERS, 1, 1);
        }
        return 1;
    }
}
