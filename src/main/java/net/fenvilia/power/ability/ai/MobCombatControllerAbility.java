/*
 * Drives a mob's combat by pressing key-bound abilities from its own power, on the server only.
 * Each tick, tick() may first unlock buyable upgrades at random. It then either advances the
 * attack stored in a per-instance Brain or, on every fifth tick once a pause deadline has passed,
 * picks a weighted attack from those ready against the current target. Starting an attack presses
 * its ability after any key-bound dependencies named in its JSON conditions, and stop() later
 * releases those inputs in reverse order and restores sprint, crouch and pose. The static ACTIVE
 * map lets death and level-leave events end a running attack through lastTick().
 */
package net.fenvilia.power.ability.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.fenvilia.entity.Human;
import net.fenvilia.genetics.MobGenetics;
import net.fenvilia.genetics.PowerColors;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.PowerRules;
import net.fenvilia.power.ability.AttachmentToggleAbility;
import net.fenvilia.power.ability.AttachmentUpgradeAbility;
import net.fenvilia.power.ability.combat.TimeDilationAbility;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.enabling.ConditionalKeyBindEnablingHandler;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.DummyAbility;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import net.threetag.palladium.power.ability.unlocking.BuyableUnlockingHandler;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

public final class MobCombatControllerAbility extends Ability {

    /**
     * Inclusive tick interval; JSON limits each bound to 1 through 12000, and roll returns a
     * uniform value between min and max.
     */
    public record Range(int min, int max) {
        public static final Codec<Range> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, 12000).fieldOf("min").forGetter(Range::min),
                Codec.intRange(1, 12000).fieldOf("max").forGetter(Range::max)
        ).apply(i, Range::new));

        public Range {
            // Equal bounds are allowed and make roll always return that value; a reversed pair
            // throws when built, including when built from JSON.
            if (max < min) throw new IllegalArgumentException("Maximum ticks must be >= minimum");
        }

        int roll(Mob entity) {
            // The bound passed to nextInt is max - min + 1 so that max itself can be drawn; for
            // min 40 and max 80 this is 40 plus 0..40, giving 40 to 80.
            return min + entity.getRandom().nextInt(max - min + 1);
        }
    }

    /**
     * One followup for an attack: delay is the elapsed attack tick from which it may fire,
     * optional lets a missing ability count as done, and a non-empty mode switches a mode ability
     * instead of pressing it.
     */
    public record Step(String ability, int delay, boolean optional, String mode) {
        static final Codec<Step> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("ability").forGetter(Step::ability),
                Codec.intRange(0, 12000).optionalFieldOf("delay", 0).forGetter(Step::delay),
                Codec.BOOL.optionalFieldOf("optional", false).forGetter(Step::optional),
                Codec.STRING.optionalFieldOf("mode", "").forGetter(Step::mode)
        ).apply(i, Step::new));
    }

    /**
     * One selectable attack: the root ability to press, its relative weight, the allowed distance
     * band in blocks, hold and pause ranges, followups, an optional mode to set first, sprint and
     * crouch flags, actions run when it ends, and extra conditions tested against the controller.
     */
    public record Attack(String ability, int weight, double minRange, double maxRange,
                         Range hold, Range pause, List<Step> followups, String modeAbility,
                         String mode, boolean sprint, List<Action> endActions, boolean crouch,
                         Optional<Condition> conditions) {
        /**
         * Defaults are weight 1, range 0 to 32 blocks, hold 40 to 80 ticks and cooldown 40 to 100
         * ticks; the cooldown_ticks field becomes the pause component.
         */
        static final Codec<Attack> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("ability").forGetter(Attack::ability),
                Codec.intRange(1, 1000).optionalFieldOf("weight", 1).forGetter(Attack::weight),
                Codec.doubleRange(0, 256).optionalFieldOf("min_range", 0.0).forGetter(Attack::minRange),
                Codec.doubleRange(0, 256).optionalFieldOf("max_range", 32.0).forGetter(Attack::maxRange),
                Range.CODEC.optionalFieldOf("hold_ticks", new Range(40, 80)).forGetter(Attack::hold),
                Range.CODEC.optionalFieldOf("cooldown_ticks", new Range(40, 100)).forGetter(Attack::pause),
                Step.CODEC.listOf().optionalFieldOf("followups", List.of()).forGetter(Attack::followups),
                Codec.STRING.optionalFieldOf("mode_ability", "").forGetter(Attack::modeAbility),
                Codec.STRING.optionalFieldOf("mode", "").forGetter(Attack::mode),
                Codec.BOOL.optionalFieldOf("sprint", false).forGetter(Attack::sprint),
                Action.LIST_CODEC.optionalFieldOf("end_actions", List.of()).forGetter(Attack::endActions),
                Codec.BOOL.optionalFieldOf("crouch", false).forGetter(Attack::crouch),
                Condition.CODEC.optionalFieldOf("conditions").forGetter(Attack::conditions)
        ).apply(i, Attack::new));

        public Attack {
            // Copies make both lists unmodifiable, so an attack held by a brain cannot change
            // underneath it.
            followups = List.copyOf(followups);
            endActions = List.copyOf(endActions);
            // A band with max below min could never be met by the squared-distance checks, so it
            // is rejected when built.
            if (maxRange < minRange) throw new IllegalArgumentException("Invalid attack range");
        }
    }

    /**
     * attacks and attacks_from may both be given; configuredAttacks then uses only the source
     * power's list, although a non-empty local list still keeps tick() from returning early.
     */
    public static final MapCodec<MobCombatControllerAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Attack.CODEC.listOf().optionalFieldOf("attacks", List.of()).forGetter(a -> a.attacks),
            Codec.BOOL.optionalFieldOf("passive_upgrades", false).forGetter(a -> a.passiveUpgrades),
            Identifier.CODEC.optionalFieldOf("attacks_from").forGetter(a -> a.attacksFrom),
            Codec.STRING.listOf().optionalFieldOf("genetic_point_upgrades", List.of())
                    .forGetter(a -> List.copyOf(a.geneticPointUpgrades)),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, MobCombatControllerAbility::new));

    /**
     * Local attack list, unmodifiable; not used for selection when attacksFrom is present.
     */
    private final List<Attack> attacks;
    private final boolean passiveUpgrades;
    private final Optional<Identifier> attacksFrom;
    /**
     * Node ids, resolved through AbilityLookup in the holder's power, that may be auto-unlocked
     * even when their cost names genetic points.
     */
    private final Set<String> geneticPointUpgrades;

    // Bounds the passive unlock attempts to the number of abilities in the power plus two
    private static final class Preparation {
        final int limit;
        /**
         * Unlock attempts made so far; tick() stops calling unlock when this reaches limit, and
         * the entry is only dropped when the ability is disabled or the mob is not age eligible.
         */
        int ticks;

        Preparation(AbilityInstance<?> instance) {
            // The size is read once, so abilities added to the power later do not raise the bound.
            this.limit = AbilityLookup.size(instance.getPowerInstance()) + 2;
        }
    }

    /**
     * Weak keys let entries disappear once an instance is no longer referenced elsewhere; the map
     * is shared by every holder of this ability object.
     */
    private final Map<AbilityInstance<?>, Preparation> preparation = new WeakHashMap<>();
    /**
     * Static map of instances with an attack in progress, each mapped to the controller that owns
     * its brain, so release() can reach them from event handlers.
     */
    private static final Map<AbilityInstance<?>, MobCombatControllerAbility> ACTIVE = new WeakHashMap<>();

    /**
     * Must be registered once during setup. Death is handled at lowest priority, after other
     * handlers, and level leaving only on the server, both ending any attack in progress for that
     * entity.
     */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                (LivingDeathEvent event) -> release(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> {
            if (event.getEntity() instanceof Mob mob && !event.getLevel().isClientSide()) {
                release(mob);
            }
        });
    }

    private static void release(LivingEntity entity) {
        // The empty check skips the scan when no attack is running anywhere.
        if (entity.level().isClientSide() || ACTIVE.isEmpty()) return;
        // Iterates over a copy because lastTick removes entries from ACTIVE during the loop.
        for (var entry : new ArrayList<>(ACTIVE.entrySet())) {
            if (entry.getKey().getPowerInstance().getEntity() == entity) {
                entry.getValue().lastTick(entity, entry.getKey());
            }
        }
    }

    /**
     * Per-instance combat state, created lazily on the first eligible tick and removed when combat
     * ends through target loss, disabling or the frequency rule.
     */
    private final Map<AbilityInstance<?>, Brain> brains = new WeakHashMap<>();
    /**
     * Cache of each ability's JSON encoding, weakly keyed by ability object.
     */
    private final Map<Ability, JsonObject> definitions = new WeakHashMap<>();

    private static final class Brain {
        /**
         * Attack in progress, or null while idle or pausing.
         */
        Attack attack;
        /**
         * Ticks since the root was pressed; -1 while a crouching attack waits one tick before
         * pressing.
         */
        int elapsed;
        /**
         * Hold ticks left; the attack stops once this reaches zero.
         */
        int remaining;
        /**
         * Absolute tickCount before which no new attack is picked.
         */
        int pause;
        /**
         * Sprint, crouch and pose captured at attack start so stop can put them back.
         */
        boolean wasSprinting;
        boolean wasCrouching;
        Pose previousPose;
        /**
         * Target the attack began on; a different target ends the attack.
         */
        UUID target;
        /**
         * Ids pressed during this attack, in press order so stop can release them in reverse;
         * press also uses it to skip ids that are already down.
         */
        final Set<String> pressed = new LinkedHashSet<>();
        /**
         * Followup ability ids already fired this attack, so steps sharing an ability fire only
         * once.
         */
        final Set<String> followed = new HashSet<>();
    }

    public MobCombatControllerAbility(List<Attack> attacks, boolean passiveUpgrades,
                                      Optional<Identifier> attacksFrom, List<String> geneticPointUpgrades,
                                      AbilityProperties properties, AbilityStateManager stateManager,
                                      List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.attacks = List.copyOf(attacks);
        this.passiveUpgrades = passiveUpgrades;
        this.attacksFrom = attacksFrom;
        // Set.copyOf drops duplicate ids, so the codec writes the list back without them and in no
        // fixed order.
        this.geneticPointUpgrades = Set.copyOf(geneticPointUpgrades);
    }

    /**
     * Returns the local attacks, or the attacks of the mob_combat_controller entry in the
     * attacks_from power, looked up in the mob's registries on each call. A missing power throws,
     * and a source without that controller yields no attacks. The source's own attacks_from is not
     * followed.
     */
    private List<Attack> configuredAttacks(Mob entity) {
        if (this.attacksFrom.isEmpty()) return this.attacks;
        var source = entity.registryAccess().lookupOrThrow(PalladiumRegistryKeys.POWER)
                .getOrThrow(ResourceKey.create(PalladiumRegistryKeys.POWER,
                        this.attacksFrom.get())).value();
        var controller = source.getAbilities().get("mob_combat_controller");
        return controller instanceof MobCombatControllerAbility ability ? ability.attacks : List.of();
    }

    public static boolean ageEligible(Mob entity) {
        // Babies are excluded; a Human must also be at least Human.TEEN_AGE years old, while other
        // mobs need only be adults.
        return !entity.isBaby() && (!(entity instanceof Human human) || human.ageYears() >= Human.TEEN_AGE);
    }

    /**
     * Combat needs a living, age-eligible mob that PreventActionsAbility does not block and, for
     * tamable animals, one that is not ordered to sit.
     */
    public static boolean allowed(Mob entity) {
        return entity.isAlive() && ageEligible(entity)
                && !PreventActionsAbility.blocked(entity)
                && (!(entity instanceof TamableAnimal tame) || !tame.isOrderedToSit());
    }

    // Encoded JSON form of an ability, cached per ability
    private JsonObject definition(LivingEntity entity, Ability ability) {
        // Encoding uses the entity's registry context and getOrThrow, so an ability that cannot be
        // encoded throws here; the cached JSON is reused for every later entity.
        return this.definitions.computeIfAbsent(ability, value -> Ability.CODEC.encodeStart(
                entity.registryAccess().createSerializationContext(JsonOps.INSTANCE), value)
                .getOrThrow().getAsJsonObject());
    }

    // Whether any string anywhere in the JSON names the genetic point cost
    private static boolean geneticCost(JsonElement json) {
        // Recursive walk: null and non-string primitives give false, and arrays and objects match
        // if any element or value matches; object keys are never checked.
        if (json == null) return false;
        if (json.isJsonPrimitive()) return json.getAsJsonPrimitive().isString()
                && json.getAsString().equals("fenvilia:genetic/points");
        if (json.isJsonArray()) for (var value : json.getAsJsonArray()) if (geneticCost(value)) return true;
        if (json.isJsonObject()) for (var value : json.getAsJsonObject().entrySet()) {
            if (geneticCost(value.getValue())) return true;
        }
        return false;
    }

    /**
     * Picks one eligible, not yet bought ability uniformly at random and buys it through its
     * BuyableUnlockingHandler, so each call unlocks at most one ability and does nothing when none
     * qualify.
     */
    private void unlock(Mob entity, AbilityInstance<?> controller) {
        var candidates = new ArrayList<AbilityInstance<?>>();
        AbilityLookup.forEach(controller.getPowerInstance(), ability -> {
            // Bought abilities are skipped so that repeated calls move on to other nodes.
            if (ability.getOrDefault(PalladiumDataComponents.Abilities.BOUGHT.get(), false)) return;
            if (canAutoUnlock(entity, ability)) {
                candidates.add(ability);
            }
        });
        if (!candidates.isEmpty()) {
            var selected = candidates.get(entity.getRandom().nextInt(candidates.size()));
            ((BuyableUnlockingHandler) selected.getAbility().getStateManager().getUnlockingHandler())
                    .unlock(entity, selected);
        }
    }

    /**
     * An ability qualifies only if it has a buyable unlocking handler, is a DummyAbility or
     * AttachmentUpgradeAbility but not an AttachmentToggleAbility, passes the genetic cost rule
     * and meets the buyable condition for this entity.
     */
    public boolean canAutoUnlock(Mob entity, AbilityInstance<?> ability) {
        if (!(ability.getAbility().getStateManager().getUnlockingHandler()
                instanceof BuyableUnlockingHandler buyable)) return false;
        if (ability.getAbility() instanceof AttachmentToggleAbility
                || !(ability.getAbility() instanceof DummyAbility || ability.getAbility() instanceof AttachmentUpgradeAbility)) {
            return false;
        }
        // The cost is read from the encoded JSON of the unlocking section rather than from handler
        // fields.
        var json = definition(entity, ability.getAbility()).getAsJsonObject("state").getAsJsonObject("unlocking");
        // A genetic-point cost blocks auto-unlock unless the mob is talented or the ability is one
        // of the listed genetic_point_upgrades, compared by instance identity.
        if (geneticCost(json.get("cost")) && !MobGenetics.talented(entity)
                && geneticPointUpgrades.stream().noneMatch(id -> AbilityLookup.get(ability.getPowerInstance(), id) == ability)) {
            return false;
        }
        return buyable.condition.test(DataContext.forAbility(entity, ability));
    }

    /**
     * Visible means not hidden in the bar and having a list index of zero or more evaluated for
     * this mob, so a negative index counts as not shown.
     */
    private static boolean visible(AbilityInstance<?> ability, Mob entity) {
        var properties = ability.getAbility().getProperties();
        return !properties.isHiddenInBar()
                && properties.getListIndex().get(DataContext.forAbility(entity, ability)) >= 0;
    }

    // Crouching attacks are checked in the crouching pose, which is restored afterwards
    private boolean ready(Mob mob, AbilityInstance<?> controller, Attack attack, LivingEntity target) {
        // State is saved before any change so that the finally block restores it even if a check
        // throws.
        boolean wasCrouching = mob.isShiftKeyDown();
        Pose previousPose = mob.getPose();
        if (attack.crouch()) {
            mob.setShiftKeyDown(true);
            mob.setPose(Pose.CROUCHING);
        }
        try {
            return readyInPose(mob, controller, attack, target);
        } finally {
            if (attack.crouch()) {
                mob.setShiftKeyDown(wasCrouching);
                mob.setPose(previousPose);
            }
        }
    }

    /**
     * Asks the unlocking handler to check again instead of reading a stored unlocked flag.
     */
    private static boolean unlocked(Mob mob, AbilityInstance<?> ability) {
        return ability.getAbility().getStateManager().getUnlockingHandler()
                .check(mob, ability, DataContext.forAbility(mob, ability));
    }

    /**
     * Checks run in this order: the attack's conditions against the controller, whether the root
     * exists, is visible and is unlocked, the distance band, a key-bind handler that is off
     * cooldown, and, when a mode ability is named, that it is unlocked, is a ModeSwitchAbility and
     * that the chosen mode's conditions pass.
     */
    private boolean readyInPose(Mob mob, AbilityInstance<?> controller, Attack attack, LivingEntity target) {
        if (attack.conditions().isPresent()
                && !attack.conditions().get().test(DataContext.forAbility(mob, controller))) {
            return false;
        }
        var ability = AbilityLookup.get(controller.getPowerInstance(), attack.ability());
        if (ability == null || !visible(ability, mob) || !unlocked(mob, ability)) return false;
        // Squared distances avoid a square root; with min_range 2 and max_range 8, squared
        // distances from 4 to 64 pass, both ends included.
        double distance = mob.distanceToSqr(target);
        if (distance < attack.minRange() * attack.minRange() || distance > attack.maxRange() * attack.maxRange()) return false;
        // Only roots with a KeyBindEnablingHandler can be pressed by this controller.
        if (!(ability.getAbility().getStateManager().getEnablingHandler() instanceof KeyBindEnablingHandler key)
                || key.getRemainingCooldown(ability) > 0) return false;
        if (!attack.modeAbility().isEmpty()) {
            var modeAbility = AbilityLookup.get(controller.getPowerInstance(), attack.modeAbility());
            if (modeAbility == null || !modeAbility.isUnlocked()
                    || !(modeAbility.getAbility() instanceof ModeSwitchAbility modes)) return false;
            var selected = modes.getMode(attack.mode());
            // A mode unknown to the switch gives null and rejects the attack.
            return selected != null && selected.conditions().test(DataContext.forAbility(mob, modeAbility));
        }
        return true;
    }

    // Collects abilities required to be enabled, following nested AND conditions
    private void enabledDependencies(JsonElement json, Set<String> result) {
        // Only positive requirements are collected: arrays and palladium:and recurse,
        // ability_enabled conditions in either namespace add their ability id, and every other
        // type is ignored.
        if (json == null) return;
        if (json.isJsonArray()) {
            for (var child : json.getAsJsonArray()) enabledDependencies(child, result);
            return;
        }
        if (!json.isJsonObject()) return;
        var object = json.getAsJsonObject();
        // A missing type becomes the empty string, which matches no case.
        String type = object.has("type") ? object.get("type").getAsString() : "";
        if ((type.equals("palladium:ability_enabled") || type.equals("fenvilia:ability_enabled"))
                && object.has("ability")) {
            result.add(object.get("ability").getAsString());
        } else if (type.equals("palladium:and")) {
            enabledDependencies(object.get("conditions"), result);
        }
    }

    // Presses key-bound dependencies first; visiting guards against dependency cycles
    private boolean press(Mob mob, AbilityInstance<?> controller, String id, Brain brain, Set<String> visiting) {
        // An id already pressed during this attack counts as success, so a shared dependency is
        // pressed only once.
        if (brain.pressed.contains(id)) return true;
        // Seeing an id again within one chain means a cycle, which fails the press instead of
        // recursing forever.
        if (!visiting.add(id)) return false;
        var ability = AbilityReference.parse(id).getInstance(mob, controller.getPowerInstance());
        if (ability == null) return false;
        // Dependencies come from both the unlocking and the enabling sections of the encoded
        // state; the linked set keeps their JSON order and drops repeats.
        var json = definition(mob, ability.getAbility()).getAsJsonObject("state");
        var dependencies = new LinkedHashSet<String>();
        if (json != null) {
            enabledDependencies(json.get("unlocking"), dependencies);
            enabledDependencies(json.get("enabling"), dependencies);
        }
        for (String dependency : dependencies) {
            var dependencyInstance = AbilityReference.parse(dependency).getInstance(mob, controller.getPowerInstance());
            // Any dependency that cannot be resolved aborts the press.
            if (dependencyInstance == null) return false;
            // Only disabled dependencies that have a key-bind handler are pressed first; enabled
            // ones and ones enabled by other handlers are left alone.
            if (!dependencyInstance.isEnabled()
                    && dependencyInstance.getAbility().getStateManager().getEnablingHandler()
                    instanceof KeyBindEnablingHandler && !press(mob, controller, dependency, brain, visiting)) {
                return false;
            }
        }
        // The target itself must then be unlocked, key-bound and off cooldown, and a
        // ConditionalKeyBindEnablingHandler may still refuse the input.
        if (!unlocked(mob, ability)
                || !(ability.getAbility().getStateManager().getEnablingHandler() instanceof KeyBindEnablingHandler key)
                || key.getRemainingCooldown(ability) > 0) return false;
        if (key instanceof ConditionalKeyBindEnablingHandler conditional
                && !conditional.acceptsInput(mob, ability)) {
            return false;
        }
        // The id is recorded only after the press, so stop releases only inputs that were actually
        // pressed; dependencies pressed before a later failure stay recorded.
        key.onKeyPressed(mob, ability);
        brain.pressed.add(id);
        return true;
    }

    // Releases pressed inputs in reverse order and restores sprint and crouch state
    private void stop(Mob mob, AbilityInstance<?> controller, Brain brain) {
        // Unregisters the instance before releasing, so event-driven release no longer reaches it.
        ACTIVE.remove(controller);
        // Dependencies are pressed before the ability that needs them, so releasing in reverse
        // lets the root go first.
        var reverse = new ArrayList<>(brain.pressed);
        Collections.reverse(reverse);
        for (String id : reverse) {
            var ability = AbilityReference.parse(id).getInstance(mob, controller.getPowerInstance());
            if (ability == null || !(ability.getAbility().getStateManager().getEnablingHandler()
                    instanceof KeyBindEnablingHandler key)) continue;
            // A toggle still marked as pressed is pressed once more to switch it back before it is
            // released.
            if (key.getBehaviour() == KeyBindEnablingHandler.Behaviour.TOGGLE
                    && ability.getOrDefault(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false)) {
                key.onKeyPressed(mob, ability);
            }
            key.onKeyReleased(mob, ability);
            ability.set(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false);
            // Activation-timed abilities have their activation time capped at 1, so 120 becomes 1
            // and 0 stays 0.
            if (key.getBehaviour() == KeyBindEnablingHandler.Behaviour.ACTIVATION) {
                ability.set(PalladiumDataComponents.Abilities.ACTIVATION_TIME.get(),
                        Math.min(1, ability.getOrDefault(PalladiumDataComponents.Abilities.ACTIVATION_TIME.get(), 0)));
            }
        }
        // Sprint and crouch are restored only if this attack changed them, and pose only while it
        // is still crouching, so a pose set elsewhere in the meantime is kept.
        if (brain.attack != null) {
            if (brain.attack.sprint()) mob.setSprinting(brain.wasSprinting);
            if (brain.attack.crouch()) {
                mob.setShiftKeyDown(brain.wasCrouching);
                if (mob.getPose() == Pose.CROUCHING) mob.setPose(brain.previousPose);
            }
            // End actions run on every stop of a started attack, whether it completed or was
            // interrupted, in the controller's context.
            Action.runList(brain.attack.endActions(), DataContext.forAbility(mob, controller));
        }
        // pause is left alone here; each caller sets it before or after stopping.
        brain.pressed.clear();
        brain.followed.clear();
        brain.attack = null;
        brain.target = null;
    }

    /**
     * Turns body and head toward the centre of the target's box as seen from the eyes, and also
     * aims the look control at full speed. Yaw is atan2(z, x) in degrees minus 90, so a target
     * straight along +z gives 90 - 90 = 0; pitch comes out negative when the target is above.
     */
    private static void aim(Mob mob, LivingEntity target) {
        Vec3 delta = target.getBoundingBox().getCenter().subtract(mob.getEyePosition());
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance()));
        Vec3 center = target.getBoundingBox().getCenter();
        mob.getLookControl().setLookAt(center.x, center.y, center.z, 360.0F, 360.0F);
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.setXRot(pitch);
    }

    /**
     * Scales ticks by 100 over percent: 40 ticks at 200 gives 20, and at 50 gives 80. A percent of
     * zero or less returns Integer.MAX_VALUE, and other results are clamped to between 1 and
     * Integer.MAX_VALUE.
     */
    public static int cooldownTicks(int ticks, float percent) {
        if (percent <= 0.0F) return Integer.MAX_VALUE;
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE,
                Math.round((double) ticks * 100.0 / percent)));
    }

    private static int deadline(Mob entity, int ticks, float percent) {
        // Absolute tick of the next allowed attack: the current tickCount plus the scaled cooldown
        // times the time-dilation attack factor, rounded up and capped at Integer.MAX_VALUE. With
        // tickCount 1000, 60 ticks, percent 100 and factor 1.5 it gives 1000 + 90 = 1090.
        return (int) Math.min(Integer.MAX_VALUE, (long) entity.tickCount
                + Math.ceil(cooldownTicks(ticks, percent) * TimeDilationAbility.attackFactor(entity)));
    }

    /**
     * Returns true when the step counts as done. A missing ability is done only if the step is
     * optional; a step without a mode presses the ability along with its dependencies; a step with
     * a mode sets it if the ability is unlocked, is a ModeSwitchAbility and the mode's conditions
     * pass. A false result leaves the step to be tried again on later ticks.
     */
    private boolean follow(Mob mob, AbilityInstance<?> controller, Step step, Brain brain) {
        var ability = AbilityReference.parse(step.ability()).getInstance(mob, controller.getPowerInstance());
        if (ability == null) return step.optional();
        if (step.mode().isEmpty()) return press(mob, controller, step.ability(), brain, new HashSet<>());
        if (!ability.isUnlocked()
                || !(ability.getAbility() instanceof ModeSwitchAbility modes)) return false;
        var selected = modes.getMode(step.mode());
        if (selected == null || !selected.conditions().test(DataContext.forAbility(mob, ability))) return false;
        ModeSwitchAbility.setMode(mob, ability, step.mode());
        return true;
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Clients and entities that are not mobs are never driven; every path in this method
        // returns true.
        if (entity.level().isClientSide() || !(entity instanceof Mob mob)) return true;
        // While enabled and age eligible, one unlock is tried per tick until the limit is reached;
        // otherwise the counter is dropped so it starts again from zero.
        if (passiveUpgrades) {
            if (enabled && ageEligible(mob)) {
                Preparation progress = this.preparation.computeIfAbsent(instance, Preparation::new);
                if (progress.ticks < progress.limit) {
                    unlock(mob, instance);
                    progress.ticks++;
                }
            } else {
                this.preparation.remove(instance);
            }
        }
        // With no attack source at all, only the passive part runs.
        if (this.attacks.isEmpty() && this.attacksFrom.isEmpty()) return true;
        LivingEntity target = mob.getTarget();
        Brain existing = this.brains.get(instance);
        // Being disabled, losing or killing the target, targeting itself, a level mismatch or
        // failing allowed ends any attack and drops the brain, so a fresh brain with a new start
        // pause is made when combat resumes.
        if (!enabled || target == null || !target.isAlive() || target == mob
                || target.level() != mob.level() || !allowed(mob)) {
            if (existing != null) {
                stop(mob, instance, existing);
                this.brains.remove(instance);
                ACTIVE.remove(instance);
            }
            return true;
        }

        // The game rule is a percentage fed into deadline; a value of zero or less turns attacks
        // off.
        float frequency = ((ServerLevel) mob.level()).getGameRules()
                .get(PowerRules.MOB_ABILITY_FREQUENCY.get());
        if (frequency <= 0.0F) {
            if (existing != null) {
                stop(mob, instance, existing);
                this.brains.remove(instance);
            }
            return true;
        }
        // A new brain starts with a pause of 20 to 40 ticks scaled by frequency, so no attack can
        // start on the first tick of combat.
        var brain = this.brains.computeIfAbsent(instance, key -> {
            PowerColors.initialize(mob);
            Brain created = new Brain();
            created.pause = deadline(mob, 20 + mob.getRandom().nextInt(21), frequency);
            return created;
        });
        if (brain.attack != null) {
            double distance = mob.distanceToSqr(target);
            // The attack ends and its cooldown starts if the target has changed, sight is lost, or
            // the distance leaves the band.
            if (!target.getUUID().equals(brain.target) || !mob.hasLineOfSight(target)
                    || distance > brain.attack.maxRange() * brain.attack.maxRange()
                    || distance < brain.attack.minRange() * brain.attack.minRange()) {
                brain.pause = deadline(mob, brain.attack.pause().roll(mob), frequency);
                stop(mob, instance, brain);
                return true;
            }
            aim(mob, target);
            // A negative elapsed count marks a crouching attack whose ability is pressed one tick after crouching
            if (brain.elapsed < 0) {
                // If the delayed press fails, a short 10-tick retry pause is used instead of the
                // cooldown.
                if (!press(mob, instance, brain.attack.ability(), brain, new HashSet<>())) {
                    brain.pause = mob.tickCount + 10;
                    stop(mob, instance, brain);
                    return true;
                }
                // This tick is spent on the press, so elapsed and the hold countdown only begin on
                // the next tick.
                brain.elapsed = 0;
                return true;
            }
            // elapsed is 1 on the first counted tick, so steps with delay 0 or 1 can fire then,
            // and each step is retried every tick until it succeeds.
            brain.elapsed++;
            for (Step step : brain.attack.followups()) {
                if (brain.elapsed >= step.delay() && !brain.followed.contains(step.ability())
                        && follow(mob, instance, step, brain)) {
                    brain.followed.add(step.ability());
                }
            }
            // remaining is decremented before the test, so a hold of 40 stops on the 40th counted
            // tick and then starts the cooldown.
            if (--brain.remaining <= 0) {
                brain.pause = deadline(mob, brain.attack.pause().roll(mob), frequency);
                stop(mob, instance, brain);
            }
            return true;
        }

        // Idle selection, including the unlock attempt below, runs only on ticks divisible by 5.
        if (mob.tickCount % 5 != 0) return true;
        // While a target is held this unlock runs whether or not passive_upgrades is set.
        unlock(mob, instance);
        if (mob.tickCount < brain.pause) return true;
        // Without line of sight, selection is retried after 10 ticks.
        if (!mob.hasLineOfSight(target)) {
            brain.pause = mob.tickCount + 10;
            return true;
        }
        var options = configuredAttacks(mob).stream().filter(option -> ready(mob, instance, option, target)).toList();
        if (options.isEmpty()) {
            brain.pause = mob.tickCount + 10;
            return true;
        }
        // Weighted pick: roll in [0, total) and subtract weights in list order until the roll goes
        // negative. With weights 3 and 1, rolls 0 to 2 pick the first attack and 3 picks the
        // second; since every weight is at least 1, the loop breaks before running out.
        int weight = mob.getRandom().nextInt(options.stream().mapToInt(Attack::weight).sum());
        Attack selected = options.getLast();
        for (var option : options) {
            weight -= option.weight();
            if (weight < 0) {
                selected = option;
                break;
            }
        }
        // The mode is set before the press so the root fires in that mode; readiness has already
        // confirmed the mode ability and mode exist.
        if (!selected.modeAbility().isEmpty()) {
            var modeAbility = AbilityLookup.get(instance.getPowerInstance(), selected.modeAbility());
            ModeSwitchAbility.setMode(mob, modeAbility, selected.mode());
        }
        aim(mob, target);
        brain.attack = selected;
        // Sprint, crouch and pose are saved before they are changed so stop can restore them.
        brain.wasSprinting = mob.isSprinting();
        if (selected.sprint()) mob.setSprinting(true);
        brain.wasCrouching = mob.isShiftKeyDown();
        brain.previousPose = mob.getPose();
        if (selected.crouch()) {
            mob.setShiftKeyDown(true);
            mob.setPose(Pose.CROUCHING);
        }
        // Crouching attacks wait one tick before pressing, so only other attacks press here. A
        // failed press stops the attack, which undoes sprint and crouch and runs the end actions,
        // and then waits 10 ticks before retrying.
        if (!selected.crouch() && !press(mob, instance, selected.ability(), brain, new HashSet<>())) {
            stop(mob, instance, brain);
            brain.pause = mob.tickCount + 10;
            return true;
        }
        brain.target = target.getUUID();
        brain.elapsed = selected.crouch() ? -1 : 0;
        brain.remaining = selected.hold().roll(mob);
        // Registration in ACTIVE lets death and leave events stop this attack.
        ACTIVE.put(instance, this);
        return true;
    }

    /**
     * Clears everything for this instance: the passive counter, the ACTIVE registration and the
     * brain, whose stop releases inputs and runs end actions; release() calls it on death or on
     * leaving the level.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        this.preparation.remove(instance);
        ACTIVE.remove(instance);
        if (entity instanceof Mob mob) {
            Brain brain = this.brains.remove(instance);
            if (brain != null) stop(mob, instance, brain);
        }
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.MOB_COMBAT_CONTROLLER.get();
    }

    /**
     * Supplies the codec and the documentation text for this ability type.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<MobCombatControllerAbility> {
        public MapCodec<MobCombatControllerAbility> codec() {
            return MobCombatControllerAbility.CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, MobCombatControllerAbility> builder,
                                     HolderLookup.Provider provider) {
            builder.setDescription("Server-only native input controller in the player's power for non-baby mobs and humans aged 13 or older. Selects weighted visible roots and delayed followups with native unlocks/cooldowns, mode conditions and positive AND key dependencies. Ordinary dummy/attachment upgrades exclude genetic-point costs and toggle actions. Active combat excludes Sit/Stay orders. No world scans; idle combat returns immediately. Optional passive upgrade bootstrap is bounded and does not require aggro. Releases held/toggle inputs and ends timed inputs on interruption.");
            builder.add("attacks", TYPE_STRING, "Optional entries: ability, weight, min_range/max_range, hold_ticks {min,max} (default 40-80), cooldown_ticks {min,max} (default 40-100), followups [{ability,delay,optional}], mode_ability/mode, native conditions, sprint/crouch (default false; restore prior input/pose), end_actions (on completion/interruption). Optional followups skip missing variant controls once per activation. Only roots/mode selectors must be visible in the ability bar.");
            builder.add("passive_upgrades", TYPE_BOOLEAN, "Bootstrap ordinary upgrades for age-eligible mobs without aggro, then stop scanning. No attacks are required; sitting does not prevent passive healing.");
            builder.add("attacks_from", TYPE_STRING, "Optional source power ID with a mob_combat_controller containing local attacks. Reuses that profile without granting the source power. Single-level references only; conditions resolve on the holder's actual power.");
            builder.addOptional("genetic_point_upgrades", TYPE_STRING, "Explicit local node IDs allowed to bypass the default genetic-point exclusion for mobs only. Native prerequisites still apply; player purchases are unchanged.", List.of());
        }
    }
}
