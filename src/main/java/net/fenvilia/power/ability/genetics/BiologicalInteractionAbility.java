/*
 * Runs on the server only, either calling InfusedBlood.maintain on the holder or applying one
 * configured Interaction to a single aimed target or to every living entity within a sphere around
 * the aimed point. firstTick applies it once on activation, and tick repeats it every
 * tick_interval enabled ticks. apply picks the Interaction by mode key, which is "default" or the
 * active key of a mode-switch selector, and hands each target to interact. interact checks blood
 * from this specific caster, changes that blood, deals damage and runs actions. A map keyed by
 * ability instance, shared across calls, keeps one instance from applying twice in the same game
 * tick.
 */
package net.fenvilia.power.ability.genetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.genetics.GeneticAnalyzer;
import net.fenvilia.genetics.InfusedBlood;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.combat.Targeting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Configurable block-occluded biological interaction. Supports blood maintenance, donor-specific
 * blood transfer, mob/player damage and target and caster actions.
 */
public final class BiologicalInteractionAbility extends Ability {

    /**
     * Settings for one mode. Players are gated by playerMinimumBlood and other entities by
     * minimumBlood; playerDamageMinimumBlood only decides whether a player also takes
     * playerDamage.
     */
    public record Interaction(int minimumBlood, int playerMinimumBlood, int playerDamageMinimumBlood,
                              int bloodChange, float damage, float playerDamage, String damageType,
                              List<Action> targetActions, List<Action> casterActions) {

        /**
         * Every field is optional and range-checked on decode; damage_type stays a plain string
         * and is resolved against the damage-type registry only when damage is actually dealt.
         */
        public static final Codec<Interaction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, 2000).optionalFieldOf("minimum_blood", 0).forGetter(Interaction::minimumBlood),
                Codec.intRange(0, 2000).optionalFieldOf("player_minimum_blood", 0).forGetter(Interaction::playerMinimumBlood),
                Codec.intRange(0, 2000).optionalFieldOf("player_damage_minimum_blood", 0).forGetter(Interaction::playerDamageMinimumBlood),
                Codec.intRange(-2000, 2000).optionalFieldOf("blood_change", 0).forGetter(Interaction::bloodChange),
                Codec.floatRange(0, 100000).optionalFieldOf("damage", 0F).forGetter(Interaction::damage),
                Codec.floatRange(0, 100000).optionalFieldOf("player_damage", 0F).forGetter(Interaction::playerDamage),
                Codec.STRING.optionalFieldOf("damage_type", "fenvilia:cell_destruction").forGetter(Interaction::damageType),
                Action.CODEC.listOf().optionalFieldOf("target_actions", List.of()).forGetter(Interaction::targetActions),
                Action.CODEC.listOf().optionalFieldOf("caster_actions", List.of()).forGetter(Interaction::casterActions)
        ).apply(instance, Interaction::new));
    }

    /**
     * interactions is the only required field; radius 0 selects single-target mode, and
     * tick_interval 0 means the effect runs only on the first tick of each activation.
     */
    public static final MapCodec<BiologicalInteractionAbility> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    Codec.doubleRange(0.1, 128).optionalFieldOf("range", 2D).forGetter(a -> a.range),
                    Codec.doubleRange(0, 16).optionalFieldOf("radius", 0D).forGetter(a -> a.radius),
                    Codec.intRange(0, 1200).optionalFieldOf("tick_interval", 0).forGetter(a -> a.interval),
                    Codec.BOOL.optionalFieldOf("maintain_blood", false).forGetter(a -> a.maintain),
                    AbilityReference.CODEC.optionalFieldOf("selector").forGetter(a -> a.selector),
                    Codec.unboundedMap(Codec.STRING, Interaction.CODEC).fieldOf("interactions").forGetter(a -> a.interactions),
                    propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, BiologicalInteractionAbility::new));

    private final double range;
    private final double radius;
    private final int interval;
    private final boolean maintain;
    private final Optional<AbilityReference> selector;
    private final Map<String, Interaction> interactions;
    /**
     * Game time of the last application per instance; weak keys let entries vanish once an
     * instance is no longer referenced elsewhere.
     */
    private final Map<AbilityInstance<?>, Long> lastInteractionTick = new WeakHashMap<>();

    public BiologicalInteractionAbility(double range, double radius, int interval, boolean maintain,
                                        Optional<AbilityReference> selector, Map<String, Interaction> interactions,
                                        AbilityProperties properties, AbilityStateManager stateManager,
                                        List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.range = range;
        this.radius = radius;
        this.interval = interval;
        this.maintain = maintain;
        this.selector = selector;
        // Immutable copy, so the lookups in apply see a fixed set of modes; Map.copyOf throws on
        // null keys or values.
        this.interactions = Map.copyOf(interactions);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.BIOLOGICAL_INTERACTION.get();
    }

    /**
     * Returns null when no entry exists for the key.
     */
    public Interaction interaction(String key) {
        return interactions.get(key);
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Applies immediately on activation, whatever the interval.
        apply(entity, instance);
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // With interval 20 this fires at enabled ticks 20, 40, 60 and so on; tick 0 is skipped
        // because firstTick already covers it, and interval 0 never reaches the modulo, which
        // avoids a division by zero.
        if (enabled && interval > 0 && instance.getEnabledTicks() > 0
                && instance.getEnabledTicks() % interval == 0) {
            apply(entity, instance);
        }
        return true;
    }

    private void apply(LivingEntity entity, AbilityInstance<?> instance) {
        if (!(entity.level() instanceof ServerLevel)) return;
        // The put below returns the previous time for this instance, or null on first use, and
        // Objects.equals treats that null as a mismatch, so the first call always proceeds.
        long now = entity.level().getGameTime();
        // Runs at most once per instance and game tick; the tick is recorded before anything is applied.
        if (Objects.equals(this.lastInteractionTick.put(instance, now), now)) return;

        // Maintenance mode returns before any mode or interaction lookup, so the configured
        // interactions are ignored.
        if (this.maintain) {
            InfusedBlood.maintain(entity);
            return;
        }

        // Without a selector the entry keyed "default" is used.
        String mode = "default";
        if (this.selector.isPresent()) {
            AbilityInstance<?> selected = this.selector.get().getInstance(entity, instance.getPowerInstance());
            // A selector that cannot be resolved, or does not point at a mode switch, makes the
            // call a no-op even though this tick was already recorded.
            if (selected == null || !(selected.getAbility() instanceof ModeSwitchAbility)) return;
            mode = ModeSwitchAbility.getActiveKey(selected);
        }
        Interaction interaction = this.interactions.get(mode);
        // A mode with no matching entry does nothing.
        if (interaction == null) return;

        // Single-target mode: players aim through GeneticAnalyzer.target, and other entities use
        // Targeting.hit, where only a hit on a living entity counts.
        if (this.radius == 0) {
            LivingEntity target;
            if (entity instanceof Player player) {
                target = GeneticAnalyzer.target(player, this.range);
            } else {
                HitResult hit = Targeting.hit(entity, this.range);
                target = hit instanceof EntityHitResult h && h.getEntity() instanceof LivingEntity living ? living : null;
            }
            if (target != null) interact(entity, target, interaction);
            return;
        }

        // Area mode centres on whatever Targeting.center derives from the hit; a null centre
        // aborts.
        HitResult hit = Targeting.hit(entity, this.range);
        Vec3 center = Targeting.center(hit);
        if (center == null) return;
        // The box reaches radius on each axis and the filter cuts it to a sphere measured from
        // each entity's position. With radius 3, an offset of (2,2,2) gives a squared distance of
        // 12, which is above 9, so that entity is excluded. The caster and dead entities are never
        // included.
        List<LivingEntity> targets = entity.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(this.radius),
                other -> other != entity && other.isAlive()
                        && other.position().distanceToSqr(center) <= this.radius * this.radius);
        for (LivingEntity target : targets) interact(entity, target, interaction);
    }

    /**
     * Returns true only when the interaction went ahead. Damage is decided from the blood amount
     * read before any change, and actions run last.
     */
    public static boolean interact(LivingEntity caster, LivingEntity target, Interaction spec) {
        if (!(target.level() instanceof ServerLevel level) || caster == target || !target.isAlive()) return false;
        int required = target instanceof Player ? spec.playerMinimumBlood() : spec.minimumBlood();
        // Counts only the blood attributed to this caster's UUID, not the target's total.
        int blood = InfusedBlood.amount(target, caster.getUUID());
        if (blood < required) return false;

        // Mobs always get damage. Players get playerDamage only past their own threshold: with
        // player_damage_minimum_blood 50 and blood 30, damage is 0.
        float damage = target instanceof Player
                ? (blood >= spec.playerDamageMinimumBlood() ? spec.playerDamage() : 0F) : spec.damage();
        // A refused positive change aborts the interaction only when there is also no damage to
        // deal; otherwise damage and actions still proceed.
        if (spec.bloodChange() > 0 && !InfusedBlood.change(target, caster.getUUID(), spec.bloodChange()) && damage == 0) {
            return false;
        }
        // The result of a negative change is not checked.
        if (spec.bloodChange() < 0) InfusedBlood.change(target, caster.getUUID(), spec.bloodChange());
        if (damage > 0) {
            // Resolved on every hit; Identifier.parse rejects a malformed id, and getOrThrow
            // throws if the type is not registered.
            Holder.Reference<DamageType> type = level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse(spec.damageType())));
            // The caster is passed as the source entity of the damage.
            target.hurtServer(level, new DamageSource(type, caster), damage);
        }
        // Actions run whenever the blood threshold passed, even with zero damage, with target
        // actions first and then caster actions.
        spec.targetActions().forEach(action -> action.run(DataContext.forEntity(target)));
        spec.casterActions().forEach(action -> action.run(DataContext.forEntity(caster)));
        return true;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<BiologicalInteractionAbility> {

        @Override
        public MapCodec<BiologicalInteractionAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, BiologicalInteractionAbility> documentation,
                                     HolderLookup.Provider lookupProvider) {
            documentation.setDescription("Block-occluded biological interaction. Optional mode_switch selector chooses an interactions entry. Each entry configures donor-specific blood requirements/change, mob/player damage and native target/caster actions. maintain_blood is reserved for the recipient power; no unrelated entities are ticked.");
            // Every field gets the same generic "value" setting type and a description built from
            // its name.
            for (String field : List.of("range", "radius", "tick_interval", "maintain_blood", "selector", "interactions")) {
                documentation.add(field, SettingType.simple("value"), "Biological interaction setting: " + field);
            }
        }
    }
}
