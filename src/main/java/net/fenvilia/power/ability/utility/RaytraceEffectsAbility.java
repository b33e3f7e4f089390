/*
 * Finds a living entity along the caster's aim, applies each HitEffect to it, then runs the
 * configured actions with that entity as context. Players pick a target through
 * GeneticAnalyzer.target and other casters through Targeting.hit, both limited by range. firstTick
 * applies once. When tick_interval is positive, tick applies again on each multiple of it while
 * enabled. appliedTicks keeps one instance from firing twice on the same entity tick when both
 * paths arrive together.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.fenvilia.genetics.GeneticAnalyzer;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.combat.HitEffect;
import net.fenvilia.power.ability.combat.Targeting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Applies configured effects and actions to the living entity the caster aims at. */
public final class RaytraceEffectsAbility extends Ability {
    /**
     * Range is bounded to 0.1–128 blocks with a default of 10, and tick_interval to 0–1200 with a
     * default of 0, which turns repeats off. Effects and target_actions default to empty lists.
     * Seven fields are grouped, so the method reference resolves to the seven-argument
     * constructor.
     */
    public static final MapCodec<RaytraceEffectsAbility> CODEC =
        RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.doubleRange(0.1D, 128.0D).optionalFieldOf("range", 10.0D).forGetter(ability -> ability.range),
            Codec.intRange(0, 1_200).optionalFieldOf("tick_interval", 0).forGetter(ability -> ability.interval),
            HitEffect.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(ability -> ability.effects),
            Action.LIST_CODEC.optionalFieldOf("target_actions", List.of()).forGetter(ability -> ability.actions),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
        ).apply(instance, RaytraceEffectsAbility::new));

    private final double range;
    private final int interval;
    private final List<HitEffect> effects;
    private final List<Action> actions;
    /**
     * Holds the last entity tick on which each ability instance applied. Weak keys let entries for
     * discarded instances be collected instead of being held here.
     */
    private final Map<AbilityInstance<?>, Integer> appliedTicks = new WeakHashMap<>();

    public RaytraceEffectsAbility(double range, int interval, List<HitEffect> effects, AbilityProperties properties,
                                  AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        // This shape takes no actions and delegates with an empty action list.
        this(range, interval, effects, List.of(), properties, stateManager, energyBarUsages);
    }

    public RaytraceEffectsAbility(double range, int interval, List<HitEffect> effects, List<Action> actions, AbilityProperties properties,
                                  AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.range = range;
        this.interval = interval;
        // List.copyOf makes immutable copies, so later edits to the caller's lists do not reach
        // the ability, and a null element throws.
        this.effects = List.copyOf(effects);
        this.actions = List.copyOf(actions);
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.RAYTRACE_EFFECTS.get(); }

    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) { applyOnce(entity, instance); }

    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // The interval > 0 test short-circuits, so a zero interval never reaches the modulo and
        // never repeats. Example: with interval 20, this applies at tickCount 0, 20, 40 and so on.
        if (enabled && interval > 0 && entity.tickCount % interval == 0) applyOnce(entity, instance);
        return true;
    }

    private void applyOnce(LivingEntity entity, AbilityInstance<?> instance) {
        // put returns the tick stored before. A fresh instance yields null and an older tick
        // yields a different number, and both let apply run. If firstTick and tick both arrive at
        // tickCount 40, the second call gets 40 back and does nothing.
        if (!Objects.equals(appliedTicks.put(instance, entity.tickCount), entity.tickCount)) apply(entity);
    }

    public boolean apply(LivingEntity entity) {
        if (entity.level().isClientSide()) return false;
        // Any caster that is not a player needs Targeting.hit to return an entity hit whose entity
        // is living. Otherwise target stays null and nothing is applied.
        LivingEntity target = entity instanceof Player player
            ? GeneticAnalyzer.target(player, range)
            : Targeting.hit(entity, range) instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity hit
            ? hit
            : null;
        if (target == null) return false;
        // Effects run in list order before the actions, and the actions get a data context built
        // for the target, not for the caster.
        effects.forEach(effect -> effect.apply(target));
        Action.runList(actions, DataContext.forEntity(target));
        return true;
    }

    public static final class Serializer extends net.fenvilia.power.FenviliaAbilitySerializer<RaytraceEffectsAbility> {
        public MapCodec<RaytraceEffectsAbility> codec() { return CODEC; }

        public void addDocumentation(CodecDocumentationBuilder<Ability, RaytraceEffectsAbility> documentation, HolderLookup.Provider lookupProvider) {
            documentation.setDescription("Apply configured effects to the living entity the caster looks at, including mobs using shared combat aiming. Solid blocks stop the ray. Runs only when enabled, on the server.");
            documentation.addOptional("range", SettingType.doubleRange(0.1D, 128.0D), "Maximum distance in blocks.", 10);
            documentation.addOptional("tick_interval", SettingType.intRange(0, 1200), "Repeat every N ticks while enabled; zero means one-shot.", 0);
            documentation.add("effects", SettingType.simple("list"), "Entries: effect ID, duration in ticks, optional level (1-based) and particles.");
            documentation.add("target_actions", SettingType.simple("actions"), "Optional native actions executed as the targeted entity.");
        }
    }
}
