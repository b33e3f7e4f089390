/*
 * Handles serum injection. The serum is looked up from the registry id of the held item, and a
 * chain of checks runs before anything is applied: server side, living target in the same level,
 * cellular stress, the player-injection game rule, armor penetration, already-empowered targets
 * and players-only serums. Apply then branches on the behavior's handler string to grant powers,
 * effects, development, damage or blood samples. Each caller passes a consumer that decides where
 * a produced sample item goes. Most handlers that roll an outcome also report it to
 * ResearchService.
 */
package net.fenvilia.power;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.entity.Human;
import net.fenvilia.genetics.BiokinesisCommands;
import net.fenvilia.genetics.BloodSample;
import net.fenvilia.player.FirstLogin;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.registry.SerumBehavior;
import net.fenvilia.research.ResearchService;

public final class SerumService {
    private SerumService() {
    }

    /**
     * Returns false when the held item is no serum or the dose is refused. Any sample goes through
     * replaceOne, so it takes the place of one held item. After a successful dose, a serum that
     * names a replacement item has one more held item swapped for that replacement.
     */
    public static boolean inject(Player injector, LivingEntity target) {
        ItemStack held = injector.getMainHandItem();
        // The lookup key is the item's full registry id string, namespace included. An
        // unregistered serum item gives null, and inject returns false before any check runs.
        RegistryEntries.Serum serum = FenviliaRegistries.serumByItem(BuiltInRegistries.ITEM.getKey(held.getItem()).toString()).orElse(null);
        if (serum == null) return false;
        if (!injectDose(injector, target, held, result -> replaceOne(injector, result))) return false;
        if (serum.replacementItem() != null) replaceOne(injector, stack(serum.replacementItem()));
        return true;
    }

    /**
     * The variant for callers that are not the player's hand. A player injector gets the sample
     * placed back in their inventory. Any other injector on a server level drops it at its own
     * position.
     */
    public static boolean injectDose(LivingEntity injector, LivingEntity target, ItemStack held) {
        return injectDose(injector, target, held, result -> {
            if (injector instanceof Player player) {
                player.getInventory().placeItemBackInInventory(result);
            } else if (injector.level() instanceof ServerLevel level) {
                injector.spawnAtLocation(level, result);
            }
        });
    }

    private static boolean injectDose(
            LivingEntity injector,
            LivingEntity target,
            ItemStack held,
            Consumer<ItemStack> sampleResult
    ) {
        // A client-side injector returns false, so nothing is applied or messaged there.
        if (!(injector.level() instanceof ServerLevel level)) return false;
        // Dead targets, and targets in a different level than the injector, are refused without a
        // message.
        if (!target.isAlive() || target.level() != level) return false;
        RegistryEntries.Serum serum = FenviliaRegistries.serumByItem(BuiltInRegistries.ITEM.getKey(held.getItem()).toString()).orElse(null);
        if (serum == null) return false;
        // Only serums whose behavior sets blockedByStress are stopped by the CELLULAR_STRESS
        // effect.
        if (serum.behavior().blockedByStress() && target.hasEffect(SerumEffects.CELLULAR_STRESS)) {
            message(injector, "CELLULAR STRESS PREVENTS INJECTION");
            return false;
        }
        // Self-injection is always allowed. Injecting another player needs the CAN_INJECT_PLAYERS
        // game rule.
        if (target != injector && target instanceof Player && !level.getGameRules().get(PowerRules.CAN_INJECT_PLAYERS.get())) {
            message(injector, "PLAYER INJECTION IS DISABLED");
            return false;
        }
        // InjectionPenetration decides from the target's armor value together with its current and
        // maximum health.
        if (!InjectionPenetration.allows(target.getArmorValue(), target.getHealth(), target.getMaxHealth())) {
            message(injector, "TOO DURABLE TO INJECT");
            return false;
        }
        // Fenvilia serums are refused by targets that are already empowered
        if ((serum.behavior().handler().equals("fenvilia") || serum.behavior().handler().equals("perfect_fenvilia"))
                && (target instanceof Player ? target.entityTags().contains("race") : target.entityTags().contains("fenvilia.superhuman"))) {
            // Unlike the checks above, this refusal sends no overlay message.
            return false;
        }
        // A "none" handler and a players-only serum on a non-player target both return false
        // silently, so apply never sees "none".
        if ((serum.behavior().playersOnly() && !(target instanceof Player)) || serum.behavior().handler().equals("none")) return false;
        // The roll is uniform in [0, 100) and comes from the target's random source. Apply maps it
        // to an outcome through SerumOutcomeFormula.
        apply(injector, target, serum, target.getRandom().nextDouble() * 100.0, held, sampleResult);
        return true;
    }

    /**
     * Non-player injectors get no feedback, because only players can receive overlay text.
     */
    private static void message(LivingEntity entity, String message) {
        if (entity instanceof Player player) player.sendOverlayMessage(Component.literal(message));
    }

    /**
     * Skips every check in injectDose except the stress check inside apply. The caller supplies
     * the roll, the dose is the injector's main-hand item, and a sample takes the place of one
     * held item.
     */
    public static void apply(LivingEntity injector, LivingEntity target, RegistryEntries.Serum serum, double roll) {
        apply(injector, target, serum, roll, injector.getMainHandItem(), result -> replaceOne(injector, result));
    }

    private static void apply(
            LivingEntity injector,
            LivingEntity target,
            RegistryEntries.Serum serum,
            double roll,
            ItemStack dose,
            Consumer<ItemStack> sampleResult
    ) {
        // Nothing happens on a client-side target.
        if (!(target.level() instanceof ServerLevel level)) return;
        String id = serum.id();
        SerumBehavior behavior = serum.behavior();
        String handler = behavior.handler();
        // This check is repeated here because the public apply entry point bypasses injectDose.
        if (behavior.blockedByStress() && target.hasEffect(SerumEffects.CELLULAR_STRESS)) return;
        // Offset of max health from a 20-point baseline. For example, 30 max health gives 10 and
        // 16 gives -4. Both outcome formulas receive this value.
        double healthDifference = target.getMaxHealth() - 20.0F;
        SerumBehavior.Formula formula = behavior.formula();
        if (handler.equals("fenvilia")) {
            // The recorded labels below map outcome 0 to stable, 1 to defective and 2 to death.
            int outcome = SerumOutcomeFormula.fenviliaOutcome(roll, healthDifference, formula);
            // Outcome 2 only deals the formula's failure damage, typed "fenvilia:fenvilia", and
            // grants nothing.
            if (outcome == 2) damage(target, injector, "fenvilia", formula.failureDamage());
            else {
                if (target instanceof Player) FirstLogin.initializePlayer(target);
                GeneticPowers.give(target);
                if (outcome == 1) GeneticPowers.giveDefect(target);
                // Develop must run before the serum effect attachment is written below. Its
                // firstSerumOnly check reads that attachment and would otherwise see the new
                // value.
                develop(target, behavior.development());
                PlayerAttachments.set(target, "fenvilia:serum/effect", formula.serumEffect());
                effects(target, behavior.effects());
            }
            // The result is recorded for every outcome, including the damaging one.
            ResearchService.recordResult(injector, target, id, outcome == 0 ? "stable" : outcome == 1 ? "defective" : "death");
        } else if (handler.equals("perfect_fenvilia")) {
            // No roll is used. The perfect serum always grants powers and is always recorded as
            // stable.
            if (target instanceof Player) FirstLogin.initializePlayer(target);
            GeneticPowers.give(target);
            if (behavior.cureTemporalis()) SerumEffects.cureTemporalis(target);
            if (behavior.clearDefects()) GeneticPowers.clearDefects(target);
            effects(target, behavior.effects());
            ResearchService.recordResult(injector, target, id, "stable");
        } else if (handler.equals("debilis")) {
            int outcome = SerumOutcomeFormula.debilisOutcome(roll, healthDifference, formula);
            // The empowered flag is read before the outcome runs, so a target whose powers case 0
            // removes is still labelled "depowered".
            boolean empowered = target.entityTags().contains("fenvilia.superhuman");
            switch (outcome) {
                case 0 -> GeneticPowers.remove(target);
                case 1 -> {
                    if (target instanceof Player) {
                        for (String attr : List.of("offense", "defense", "speed", "agility")) {
                            String key = "fenvilia:" + attr + "/development";
                            // Each attribute's development value is scaled by the formula
                            // multiplier. For example, 0.8 with a 0.5 multiplier becomes 0.4. The
                            // stored value must be a Float, and non-players are unaffected.
                            PlayerAttachments.set(target, key, (Float) PlayerAttachments.get(target, key) * formula.developmentMultiplier());
                        }
                    }
                }
                case 3 -> effects(target, behavior.effects());
                case 4 -> damage(target, injector, "debilis", formula.failureDamage());
                // Outcome 2 and any unlisted value change nothing but are still recorded.
                default -> {
                }
            }
            // Only outcome 0 on an empowered target counts as "depowered". Outcomes 1, 3 and 4,
            // and outcome 0 on an ordinary target, are all "unsuccessful".
            ResearchService.recordResult(injector, target, id, outcome == 0 && empowered ? "depowered" : "unsuccessful");
        } else if (handler.equals("effects")) {
            effects(target, behavior.effects());
        } else if (handler.equals("titan")) {
            // A stressed target receives only the stress effects. Otherwise maximum stamina drops
            // by the behavior's cost, for example 1000 minus a cost of 100 gives 900, with no
            // lower bound applied here.
            if (target.hasEffect(SerumEffects.CELLULAR_STRESS)) {
                effects(target, behavior.stressEffects());
            } else {
                effects(target, behavior.effects());
                int maximum = (Integer) PlayerAttachments.get(target, "fenvilia:stamina/max");
                PlayerAttachments.set(target, "fenvilia:stamina/max", maximum - behavior.maxStaminaCost());
            }
        } else if (handler.equals("regenerate")) {
            GeneticPowers.giveBase(target);
            effects(target, behavior.effects());
        } else if (handler.equals("grow")) {
            // Players gain development, Human entities are raised to the adult age if younger, and
            // the listed vanilla baby mobs become adults. Every target then receives the serum's
            // effects.
            if (target instanceof Player) {
                FirstLogin.initializePlayer(target);
                develop(target, behavior.development());
            } else if (target instanceof Human human) {
                if (human.ageYears() < behavior.adultAge()) human.setAgeYears(behavior.adultAge());
            } else if (target instanceof AgeableMob mob && mob.isBaby()) mob.setAge(0);
            else if (target instanceof Zombie zombie && zombie.isBaby()) zombie.setBaby(false);
            else if (target instanceof Piglin piglin && piglin.isBaby()) piglin.setBaby(false);
            else if (target instanceof Zoglin zoglin && zoglin.isBaby()) zoglin.setBaby(false);
            effects(target, behavior.effects());
        } else if (handler.equals("temporalis")) {
            // Empowered targets that are not already under TEMPORALIS get the empowered effect
            // list. Everyone else gets the normal list, and players are initialized first.
            if (!target.hasEffect(SerumEffects.TEMPORALIS) && target.entityTags().contains("fenvilia.superhuman")) {
                effects(target, behavior.empoweredEffects());
            } else {
                if (target instanceof Player) FirstLogin.initializePlayer(target);
                effects(target, behavior.effects());
            }
        } else if (handler.equals("extract_blood")) {
            // The sample item is stamped with the target's blood data before it is handed to the
            // consumer. The piercing damage follows, so the capture happens while the target is
            // still unharmed.
            String result = behavior.sampleItem();
            ItemStack extracted = stack(result);
            BloodSample.capture(extracted, target);
            sampleResult.accept(extracted);
            damage(target, injector, "piercing", behavior.sampleDamage());
        } else if (handler.equals("blood")) {
            // The blood data carried on the dose stack is transferred to the target.
            // Self-injectors are also shown that blood.
            BloodSample.inject(dose, target);
            if (injector == target) BiokinesisCommands.showBlood(injector, dose);
        } else {
            // Any handler string not listed above throws here, after the earlier gatekeeping
            // checks have passed.
            throw new IllegalArgumentException("Unimplemented serum " + id);
        }
    }

    /**
     * One item is consumed from the main hand. If that empties the stack, the replacement fills
     * the slot. Otherwise players receive it in their inventory and other entities drop it. For
     * example, a stack of 3 becomes 2 and the sample goes into the inventory.
     */
    private static void replaceOne(LivingEntity injector, ItemStack replacement) {
        ItemStack held = injector.getMainHandItem();
        held.shrink(1);
        if (held.isEmpty()) injector.setItemSlot(EquipmentSlot.MAINHAND, replacement);
        else if (injector instanceof Player player) player.getInventory().placeItemBackInInventory(replacement);
        else if (injector.level() instanceof ServerLevel level) injector.spawnAtLocation(level, replacement);
    }

    /**
     * Only players with a non-null development block are affected. When firstSerumOnly is set, any
     * nonzero stored serum effect blocks all gains.
     */
    private static void develop(LivingEntity target, SerumBehavior.Development development) {
        if (!(target instanceof Player) || development == null) return;
        if (development.firstSerumOnly() && (Integer) PlayerAttachments.get(target, "fenvilia:serum/effect") != 0) return;
        for (String group : List.of("offense", "defense", "speed", "agility")) {
            String key = "fenvilia:" + group + "/development";
            float value = (Float) PlayerAttachments.get(target, key);
            // A group grows only if it is at or below maximumBefore, and the result is capped at
            // 1.0. For example, with a gain of 0.25 and maximumBefore of 0.5, 0.3 becomes 0.55
            // while 0.6 is left unchanged.
            if (value <= development.maximumBefore()) PlayerAttachments.set(target, key, Math.min(1.0F, value + development.gain()));
        }
    }

    private static void effects(LivingEntity target, List<SerumBehavior.Effect> effects) {
        // Effect ids are resolved against the target's registry access. getOrThrow throws on an
        // unknown id, so a bad entry stops the remaining effects in the list.
        Registry<MobEffect> registry = target.registryAccess().lookupOrThrow(Registries.MOB_EFFECT);
        for (SerumBehavior.Effect entry : effects)
            effect(target, registry.getOrThrow(ResourceKey.create(Registries.MOB_EFFECT, Identifier.parse(entry.effect()))), entry.duration(), entry.amplifier(), entry.visible());
    }

    private static ItemStack stack(String id) {
        // Builds a single-count stack of the item registered under the given id.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
    }

    private static void effect(LivingEntity entity, Holder<MobEffect> effect, int ticks, int amplifier, boolean visible) {
        // Effects are never ambient. The visible flag controls whether particles are shown.
        entity.addEffect(new MobEffectInstance(effect, ticks, amplifier, false, visible));
    }

    private static void damage(LivingEntity target, LivingEntity injector, String name, float amount) {
        // The damage type id is "fenvilia:" plus the name, and the injector is the causing entity.
        // The level cast assumes server-side callers, which every path through apply guarantees.
        Holder.Reference<DamageType> type = target.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("fenvilia:" + name)));
        target.hurtServer((ServerLevel) target.level(), new DamageSource(type, injector), amount);
    }
}
