/*
 * Declares an ability whose whole configuration is one immutable Channel record, decoded by CODEC
 * or built through a chain of constructors that fill in defaults. The ability does no work on the
 * server. On the client, tick passes the channel and the enabled flag to the static receiver each
 * tick, and lastTick passes it once more with enabled false. The receiver starts as a no-op that
 * client code can replace, so until then ticks have no visible effect. The nested Serializer
 * supplies the codec and writes setting descriptions for generated documentation.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Independent native animation channel for one controller and an explicitly listed bone set.
 *
 * <p>On the client each tick hands the channel to {@link #receiver}; an optional timer
 * reference drives the clip's playback position.</p>
 */
public final class ModelAnimationAbility extends Ability {
    /**
     * Settings that one instance hands to the receiver on every update; each component maps to one
     * codec field or to a constructor default.
     */
    public record Channel(
            Identifier controller,
            List<String> bones,
            int priority,
            Optional<AbilityReference> timer,
            boolean cacheTimerPose,
            boolean additive,
            boolean animatedItems,
            float timerEndMarginTicks,
            boolean linearTimer
    ) {
        /**
         * The list is copied before it is checked, so the record keeps its own unmodifiable list
         * that later changes to the caller's list cannot reach. Data with "bones": [] therefore
         * fails at construction with IllegalArgumentException.
         */
        public Channel {
            bones = List.copyOf(bones);
            if (bones.isEmpty()) {
                throw new IllegalArgumentException("Model animation needs explicit bones");
            }
        }
    }

    /** Client-side handler for channel updates; the default does nothing. */
    @FunctionalInterface
    public interface Receiver {
        /**
         * enabled is the flag Palladium passed to tick, or false when the call comes from
         * lastTick.
         */
        void update(LivingEntity entity, AbilityInstance<?> instance, Channel channel, boolean enabled);
    }

    /**
     * Static and mutable, so one assignment applies to every instance of this ability. tick and
     * lastTick call it only when the level is client-side.
     */
    public static Receiver receiver = (entity, instance, channel, enabled) -> {
    };

    /**
     * Defaults: priority 100 (allowed range 0 to 1000), timer absent, every boolean false, and an
     * end margin of 0 (allowed range 0 to 1, so a value of 2.0 fails to decode). Each getter reads
     * back through channel, so encoding writes the same values that were decoded. The apply step
     * uses the twelve-argument constructor.
     */
    public static final MapCodec<ModelAnimationAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("controller").forGetter(a -> a.channel.controller()),
            Codec.STRING.listOf().fieldOf("bones").forGetter(a -> a.channel.bones()),
            Codec.intRange(0, 1000).optionalFieldOf("priority", 100).forGetter(a -> a.channel.priority()),
            AbilityReference.CODEC.optionalFieldOf("timer_ability").forGetter(a -> a.channel.timer()),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("cache_timer_pose", false).forGetter(a -> a.channel.cacheTimerPose()),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("additive", false).forGetter(a -> a.channel.additive()),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("animated_items", false).forGetter(a -> a.channel.animatedItems()),
            com.mojang.serialization.Codec.floatRange(0.0F, 1.0F)
                    .optionalFieldOf("timer_end_margin_ticks", 0.0F)
                    .forGetter(a -> a.channel.timerEndMarginTicks()),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("linear_timer", false)
                    .forGetter(a -> a.channel.linearTimer()),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, ModelAnimationAbility::new));

    /**
     * The single copy of the settings, read by both the codec getters and the receiver calls.
     */
    private final Channel channel;

    /**
     * Shortest form, with no timer. Each shorter constructor adds its defaults and forwards to the
     * next longer one, ending at the constructor that builds the Channel.
     */
    public ModelAnimationAbility(Identifier controller, List<String> bones, int priority,
                                 AbilityProperties properties,
                                 AbilityStateManager state, List<EnergyBarUsage> usages) {
        this(controller, bones, priority, Optional.empty(), properties, state, usages);
    }

    public ModelAnimationAbility(Identifier controller, List<String> bones, int priority,
                                 Optional<AbilityReference> timer, AbilityProperties properties,
                                 AbilityStateManager state, List<EnergyBarUsage> usages) {
        this(controller, bones, priority, timer, false, false, properties, state, usages);
    }

    /**
     * Turns off animated items, sets the end margin to 0 and keeps linear timing off.
     */
    public ModelAnimationAbility(Identifier controller, List<String> bones, int priority,
                                 Optional<AbilityReference> timer, boolean cacheTimerPose,
                                 boolean additive, AbilityProperties properties,
                                 AbilityStateManager state, List<EnergyBarUsage> usages) {
        this(controller, bones, priority, timer, cacheTimerPose, additive, false, 0.0F,
                properties, state, usages);
    }

    public ModelAnimationAbility(Identifier controller, List<String> bones, int priority,
                                 Optional<AbilityReference> timer, boolean cacheTimerPose,
                                 boolean additive, boolean animatedItems,
                                 float timerEndMarginTicks, AbilityProperties properties,
                                 AbilityStateManager state, List<EnergyBarUsage> usages) {
        this(controller, bones, priority, timer, cacheTimerPose, additive, animatedItems,
                timerEndMarginTicks, false, properties, state, usages);
    }

    /**
     * Every constructor path ends here, so every instance, however built, goes through the Channel
     * check for non-empty bones.
     */
    public ModelAnimationAbility(Identifier controller, List<String> bones, int priority,
                                 Optional<AbilityReference> timer, boolean cacheTimerPose,
                                 boolean additive, boolean animatedItems,
                                 float timerEndMarginTicks, boolean linearTimer,
                                 AbilityProperties properties,
                                 AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        channel = new Channel(controller, bones, priority, timer, cacheTimerPose, additive,
                animatedItems, timerEndMarginTicks, linearTimer);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.MODEL_ANIMATION.get();
    }

    /**
     * Returns true whether or not the client branch runs. The server side performs no action.
     */
    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (entity.level().isClientSide()) {
            receiver.update(entity, instance, channel, enabled);
        }
        return true;
    }

    /**
     * Always passes enabled as false, whatever the ability's state, giving the receiver a final
     * disabled update for this channel.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) {
            receiver.update(entity, instance, channel, false);
        }
    }

    public static final class Serializer
            extends FenviliaAbilitySerializer<ModelAnimationAbility> {
        public MapCodec<ModelAnimationAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(
                CodecDocumentationBuilder<Ability, ModelAnimationAbility> builder,
                HolderLookup.Provider registries) {
            builder.setDescription(
                    "Independent native Palladium animation controller for explicitly listed bones. " +
                    "Does not claim a power's idle/movement/flight/special slot, render geometry, " +
                    "or scan powers each frame. Vanilla movement remains untouched unless its bones " +
                    "are explicitly listed. Keep enabled during animation-timer decay for smooth " +
                    "retraction.");
            builder.add("controller", TYPE_IDENTIFIER,
                    "Native Palladium animation-controller ID.");
            builder.add("bones", SettingType.list(TYPE_STRING),
                    "Exact bone names this channel may animate; all other bones are left untouched.");
            builder.addOptional("priority", TYPE_INT,
                    "Priority among independent model channels (0-1000).", 100);
            builder.add("timer_ability", TYPE_STRING,
                    "Optional ability reference. Its eased animation timer seeks the native keyframes directly, without per-axis MoLang expressions.");
            builder.addOptional("linear_timer", TYPE_BOOLEAN,
                    "Use the raw native animation timer when a supplied clip already defines its exact timing.",
                    false);
            builder.addOptional("cache_timer_pose", TYPE_BOOLEAN,
                    "Reuse an unchanged timer pose. Opt in only for numeric clips without time-dependent expressions or events.",
                    false);
            builder.addOptional("timer_end_margin_ticks", TYPE_FLOAT,
                    "Opt-in endpoint margin for timer-seeked looping mechanisms; zero preserves the existing playback path.",
                    0.0F);
            builder.addOptional("animated_items", TYPE_BOOLEAN,
                    "Opt this channel into PAL first-person arm/item rendering while an explicit first-person clip and its optional timer are active.",
                    false);
            builder.addOptional("additive", TYPE_BOOLEAN,
                    "Add this pose to existing movement rather than replacing owned bones.", false);
        }
    }
}
