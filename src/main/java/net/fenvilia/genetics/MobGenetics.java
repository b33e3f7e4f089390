/*
 * Gives mobs their genetics through three event listeners that act on the server. A naturally
 * spawned mob may be tagged during spawn finalization; when it joins the level the tag is consumed
 * and a power grant is scheduled, and every mob that joins also gets a one-time talent roll.
 * Breeding builds the child's genome from both parents' snapshots through GeneticInheritance and
 * grants powers if a parent carries the superhuman tag. ensureFounder rolls starting values, a
 * random first power and claw types for entities without a genome, then captures them as a genome,
 * and prepare fills development and body-part attachments.
 */
package net.fenvilia.genetics;

import java.util.List;
import java.util.Random;

import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.fenvilia.entity.Human;
import net.fenvilia.player.FirstLogin;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.player.StartingValues;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.StartingDevelopment;
import net.fenvilia.registry.FenviliaRegistries;

/** Mob founders, breeding inheritance, and powers for naturally spawned mobs. */
public final class MobGenetics {
    /**
     * Entity tag that carries the spawn roll's outcome to the join handler.
     */
    private static final String PENDING = "fenvilia.pending_natural_power";
    /**
     * Body part names, each initialized to 1 in prepare.
     */
    private static final List<String> PARTS = List.of("arm_upper_right", "arm_lower_right", "arm_upper_left",
            "arm_lower_left", "leg_upper_right", "leg_lower_right", "leg_upper_left", "leg_lower_left", "head", "body");

    private MobGenetics() {
    }

    public static void register() {
        // At LOWEST priority the other listeners run first, and each handler checks cancellation
        // before acting.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MobGenetics::spawn);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MobGenetics::join);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MobGenetics::baby);
    }

    private static void spawn(FinalizeSpawnEvent event) {
        // Cancelled spawns and spawns that are not natural never get the tag.
        if (event.isSpawnCancelled() || event.isCanceled() || !natural(event.getSpawnType())) {
            return;
        }
        float chance = event.getLevel().getLevel().getGameRules().get(GeneticsRules.NATURAL_SPAWN.get());
        // The game rule works as a percentage. With a value of 25, nextDouble()*100 falls below it
        // for about one spawn in four.
        if (event.getEntity().getRandom().nextDouble() * 100D < chance) {
            event.getEntity().addTag(PENDING);
        }
    }

    /** Spawn reasons that count as natural for the power roll. */
    public static boolean natural(EntitySpawnReason reason) {
        return reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION
                || reason == EntitySpawnReason.SPAWN_ITEM_USE;
    }

    private static void join(EntityJoinLevelEvent event) {
        // The talent roll runs for every mob joining on the server, regardless of the pending tag;
        // initializeTalent leaves values that are already set alone.
        if (!event.isCanceled() && !event.getLevel().isClientSide() && event.getEntity() instanceof Mob mob) {
            initializeTalent(mob);
        }
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob mob)
                || !mob.entityTags().contains(PENDING)) {
            return;
        }
        // Removing the tag first means the grant is scheduled once, even if the mob joins a level
        // again later.
        mob.removeTag(PENDING);
        // The grant is deferred to a server task and checked again when it runs, skipping a mob
        // that was removed in the meantime or already has a genome.
        level.getServer().schedule(new TickTask(level.getServer().getTickCount(), () -> {
            if (!mob.isRemoved() && !GenomeData.has(mob)) {
                GeneticPowers.give(mob);
            }
        }));
    }

    /** Randomly marks roughly one mob in ten; existing saved data is never overwritten. */
    public static void initializeTalent(Mob mob) {
        // Only a stored value below zero counts as not yet rolled. nextInt(10)==0 gives 1 for
        // about one mob in ten and 0 otherwise.
        if (PlayerAttachments.<Integer>get(mob, "fenvilia:mob/talent") < 0) {
            PlayerAttachments.set(mob, "fenvilia:mob/talent", mob.getRandom().nextInt(10) == 0 ? 1 : 0);
        }
    }

    public static boolean talented(LivingEntity entity) {
        AttachmentType<Integer> talent = PlayerAttachments.type("fenvilia:mob/talent");
        // Only mobs with a value of exactly 1 are talented; non-mob entities never are.
        return entity instanceof Mob && entity.hasData(talent) && entity.getData(talent) == 1;
    }

    private static void baby(BabyEntitySpawnEvent event) {
        if (event.isCanceled() || event.getChild() == null) {
            return;
        }
        // inherit always runs first and writes the child's genome. Powers are scheduled only if it
        // succeeded and at least one parent carries the superhuman tag.
        if (inherit(event.getParentA(), event.getParentB(), event.getChild())
                && (active(event.getParentA()) || active(event.getParentB()))
                && event.getChild().level() instanceof ServerLevel level) {
            var child = event.getChild();
            level.getServer().schedule(new TickTask(level.getServer().getTickCount(), () -> {
                if (!child.isRemoved()) {
                    GeneticPowers.give(child);
                }
            }));
        }
    }

    private static boolean active(LivingEntity entity) {
        return entity.entityTags().contains("fenvilia.superhuman");
    }

    public static boolean inherit(LivingEntity mother, LivingEntity father, Mob child) {
        // Inheritance is skipped when the child already has a genome or neither parent has one. A
        // parent without a genome is still snapshotted from its current attachments.
        if (!(child.level() instanceof ServerLevel level) || GenomeData.has(child)
                || (!GenomeData.has(mother) && !GenomeData.has(father))) {
            return false;
        }
        var rules = level.getGameRules();
        // Both parents' colors are initialized first, so their color attachments are filled before
        // being snapshotted.
        PowerColors.initialize(mother);
        PowerColors.initialize(father);
        // A java.util.Random seeded from the child's random source drives breeding, and the game
        // rules supply the expression and mutation settings.
        var result = GeneticInheritance.breed(GenomeData.snapshot(mother), GenomeData.snapshot(father),
                new Random(child.getRandom().nextLong()),
                rules.get(GeneticsRules.EXPRESSION.get()), rules.get(GeneticsRules.MUTATION.get()),
                inheritablePowers());
        GenomeData.apply(child, result.genome());
        prepare(child);
        // Each claw type is copied from a parent chosen by a separate coin flip, so hand and foot
        // claws can come from different parents. A parent without the attachment passes on 0.
        for (String key : List.of("claw_protrusion/type", "claw_protrusion/feet/type")) {
            LivingEntity parent = child.getRandom().nextBoolean() ? mother : father;
            AttachmentType<Integer> type = PlayerAttachments.type("fenvilia:" + key);
            PlayerAttachments.set(child, "fenvilia:" + key,
                    parent.hasData(type) ? parent.getData(type) : 0);
        }
        return true;
    }

    private static List<Integer> inheritablePowers() {
        // Registry keys are numeric strings. Only mob-inheritable powers are kept, and key 25 is
        // always excluded.
        return FenviliaRegistries.SPECIAL_POWERS.entries().entrySet().stream()
                .filter(e -> e.getValue().mobInheritable() && !e.getKey().equals("25"))
                .map(e -> Integer.parseInt(e.getKey())).toList();
    }

    /** Gives the entity a founder genome, rolling a random first power. */
    public static void ensureFounder(LivingEntity entity) {
        ensureFounder(entity, true);
    }

    /** Rolls founder values for entities without a genome; {@code assignRandomPower} controls the random first power. */
    public static void ensureFounder(LivingEntity entity, boolean assignRandomPower) {
        // Colors are initialized even for entities that already have a genome.
        PowerColors.initialize(entity);
        if (!GenomeData.has(entity)) {
            RandomSource random = entity.getRandom();
            // Must run on the server, since the level is cast to ServerLevel to obtain the stat
            // bias.
            double bias = FirstLogin.statBias((ServerLevel) entity.level());
            for (GeneticTrait trait : GeneticTrait.values()) {
                // Only attribute traits are rolled here; power slots and claw types are handled
                // below.
                if (!trait.attribute()) {
                    continue;
                }
                if (trait.flag()) {
                    PlayerAttachments.initialize(entity, trait.attachment(), random.nextBoolean());
                } else {
                    int value = switch (trait) {
                        case RECOVERY -> random.nextInt(8);
                        // FLIGHT is nonzero only when the first roll hits 4, one chance in ten,
                        // and then takes a value from 0 to 100. RECOVERY takes 0 to 7.
                        case FLIGHT -> random.nextInt(10) == 4 ? random.nextInt(101) : 0;
                        default -> StartingValues.attribute(random.nextDouble(), bias);
                    };
                    PlayerAttachments.initialize(entity, trait.attachment(), value);
                }
            }
            // orElseThrow fails if an id from the assignable list is missing from the special
            // power registry.
            List<Integer> powers = FenviliaRegistries.randomlyAssignablePowerIds().stream()
                    .filter(id -> FenviliaRegistries.SPECIAL_POWERS.get(id).orElseThrow().mobInheritable())
                    .toList();
            // A random first power is set only when requested, when the slot still reads 0, and
            // when at least one mob-inheritable power exists.
            if (assignRandomPower
                    && PlayerAttachments.<Integer>get(entity, GeneticTrait.POWER_1.attachment()) == 0
                    && !powers.isEmpty()) {
                PlayerAttachments.set(entity, GeneticTrait.POWER_1.attachment(),
                        powers.get(random.nextInt(powers.size())));
            }
            PlayerAttachments.initialize(entity, GeneticTrait.POWER_2.attachment(), 0);
            PlayerAttachments.initialize(entity, GeneticTrait.POWER_3.attachment(), 0);
            // Claw types take values from 0 to 3.
            PlayerAttachments.initialize(entity, "fenvilia:claw_protrusion/type", random.nextInt(4));
            PlayerAttachments.initialize(entity, "fenvilia:claw_protrusion/feet/type", random.nextInt(4));
        }
        // capture turns the rolled attachments into a saved genome, so later calls skip the
        // rolling branch.
        GenomeData.capture(entity);
        prepare(entity);
    }

    private static void prepare(LivingEntity entity) {
        StartingDevelopment.initializeMissing(entity);
        for (String group : List.of("offense", "defense", "agility", "speed")) {
            // Development is overwritten on every call: a Human uses its own development, and any
            // other entity gets 1.
            PlayerAttachments.set(entity, "fenvilia:" + group + "/development",
                    entity instanceof Human human ? human.development() : 1F);
        }
        for (String part : PARTS) {
            PlayerAttachments.initialize(entity, "fenvilia:body_part/" + part, 1);
        }
    }
}
