/*
 * Provides a key-bind enabling handler that adds a condition gate and picks one of the native
 * key-bind behaviours for each context. The constructor builds one plain KeyBindEnablingHandler
 * per Behaviour constant, all sharing the same key, cooldown and time. Every input, tick, timing
 * and check call is routed through selected(), which picks one of these delegates from the
 * context. The conditions are tested on top of the chosen delegate's own check, and acceptsInput
 * applies them together with the unlock state. Serializer exposes CODEC and documents its fields.
 */
package net.fenvilia.power.enabling;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.IntValueHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.EnablingHandler;
import net.threetag.palladium.power.ability.enabling.EnablingHandlerSerializer;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import net.threetag.palladium.power.ability.keybind.AbilityKeyBind;
import net.threetag.palladium.power.ability.keybind.KeyBindType;
import net.threetag.palladium.util.PalladiumCodecs;

public class ConditionalKeyBindEnablingHandler extends KeyBindEnablingHandler {

    /**
     * behaviour_value is limited to -1..2, where -1 means use the "behaviour" field.
     */
    public static final MapCodec<ConditionalKeyBindEnablingHandler> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            KeyBindType.CODEC.optionalFieldOf("key_bind", AbilityKeyBind.INSTANCE).forGetter(KeyBindEnablingHandler::getKeyBindType),
            KeyBindEnablingHandler.Behaviour.CODEC.optionalFieldOf("behaviour", KeyBindEnablingHandler.Behaviour.ACTIVATION).forGetter(h -> h.behaviourSetting),
            PalladiumCodecs.TIME_DYNAMIC.optionalFieldOf("cooldown", IntValueHolder.ZERO).forGetter(h -> h.cooldownSetting),
            PalladiumCodecs.TIME_DYNAMIC.optionalFieldOf("time", IntValueHolder.ZERO).forGetter(h -> h.timeSetting),
            Condition.CODEC.fieldOf("conditions").forGetter(h -> h.conditions),
            IntValueHolder.codec(Codec.intRange(-1, 2)).optionalFieldOf("behaviour_value", new IntValueHolder(-1)).forGetter(h -> h.behaviourValue)
    ).apply(i, ConditionalKeyBindEnablingHandler::new));

    /**
     * Kept alongside the values passed to super so the codec getters can write them back out
     * unchanged.
     */
    private final IntValueHolder cooldownSetting;
    private final IntValueHolder timeSetting;
    private final Condition conditions;
    private final KeyBindEnablingHandler.Behaviour behaviourSetting;
    private final IntValueHolder behaviourValue;

    /**
     * Index i holds the handler built for the i-th constant of Behaviour.values(); selected()
     * indexes it by getId() or by a value clamped to 0..2.
     */
    private final KeyBindEnablingHandler[] delegates;

    /**
     * The configured settings go to the superclass as well; each delegate copies key, cooldown and
     * time and differs only in its behaviour.
     */
    public ConditionalKeyBindEnablingHandler(KeyBindType key, KeyBindEnablingHandler.Behaviour behaviour, IntValueHolder cooldown, IntValueHolder time, Condition conditions, IntValueHolder behaviourValue) {
        super(key, behaviour, cooldown, time);
        this.cooldownSetting = cooldown;
        this.timeSetting = time;
        this.conditions = conditions;

        this.behaviourSetting = behaviour;
        this.behaviourValue = behaviourValue;

        this.delegates = Arrays.stream(KeyBindEnablingHandler.Behaviour.values())
                .map(b -> new KeyBindEnablingHandler(key, b, cooldown, time)).toArray(KeyBindEnablingHandler[]::new);
    }

    /**
     * Resolves which delegate handles a call: with no context the configured behaviour is used,
     * otherwise behaviour_value is evaluated, so -1 gives delegates[behaviourSetting.getId()], 1
     * gives delegates[1], and anything above 2 is clamped to delegates[2] to keep the index in
     * bounds.
     */
    private KeyBindEnablingHandler selected(DataContext context) {
        if (context == null) {
            return this.delegates[this.behaviourSetting.getId()];
        }

        // A negative dynamic value falls back to the configured behaviour
        int value = this.behaviourValue.get(context);
        return this.delegates[value < 0 ? this.behaviourSetting.getId() : Math.clamp(value, 0, 2)];
    }

    @Override
    public KeyBindEnablingHandler.Behaviour getBehaviour() {
        // A dynamic behaviour_value can differ per context, so this context-free getter reports
        // HELD in that case instead of the configured behaviour; the cybernetic subclass's codec
        // also writes "behaviour" through this getter.
        return this.behaviourValue.isDynamic() ? KeyBindEnablingHandler.Behaviour.HELD : this.behaviourSetting;
    }

    @Override
    public int getActivationTime(DataContext context) {
        // Activation time comes from whichever delegate the context selects, so it follows the
        // behaviour chosen for that context.
        return selected(context).getActivationTime(context);
    }

    @Override
    public void tick(LivingEntity entity, AbilityInstance<?> ability, boolean enabled) {
        // The context is rebuilt on every tick, so the delegate receiving ticks can change between
        // ticks if behaviour_value does.
        selected(DataContext.forAbility(entity, ability)).tick(entity, ability, enabled);
    }

    @Override
    public void onKeyPressed(LivingEntity entity, AbilityInstance<?> ability) {
        // One context serves both the delegate selection and the activation-time lookup, so the
        // two agree.
        DataContext context = DataContext.forAbility(entity, ability);
        KeyBindEnablingHandler handler = selected(context);

        // Only on the server, and only when the selected delegate's cooldown has run out, is
        // ACTIVATION_TIME_MAX overwritten with that delegate's activation time; this happens
        // before the press is forwarded, so the delegate starts with a maximum matching its own
        // behaviour.
        if (!entity.level().isClientSide() && handler.getRemainingCooldown(ability) == 0) {
            ability.set(PalladiumDataComponents.Abilities.ACTIVATION_TIME_MAX.get(), handler.getActivationTime(context));
        }

        handler.onKeyPressed(entity, ability);
    }

    @Override
    public void onKeyReleased(LivingEntity entity, AbilityInstance<?> ability) {
        // Selection is recomputed at release rather than remembered from the press, so the release
        // goes to whichever delegate the current context picks.
        selected(DataContext.forAbility(entity, ability)).onKeyReleased(entity, ability);
    }

    @Override
    public float getActivationPercentage(AbilityInstance<?> ability, DataContext context) {
        // Progress is reported by the same delegate that selected() picks for this context.
        return selected(context).getActivationPercentage(ability, context);
    }

    /**
     * Always returns true; both selected() and the conditions are evaluated against a DataContext.
     */
    public boolean requiresContext() {
        return true;
    }

    /**
     * Input is accepted only for an unlocked ability whose conditions pass in a context built from
     * the entity and ability; the delegate's own check plays no part here.
     */
    public boolean acceptsInput(LivingEntity entity, AbilityInstance<?> ability) {
        return ability.isUnlocked() && this.conditions.test(DataContext.forAbility(entity, ability));
    }

    @Override
    public boolean check(LivingEntity entity, AbilityInstance<?> ability, DataContext context) {
        // Both must pass, and because && short-circuits, the conditions are evaluated only after
        // the selected delegate's check has already succeeded.
        return selected(context).check(entity, ability, context) && this.conditions.test(context);
    }

    @Override
    public EnablingHandlerSerializer<?> getSerializer() {
        return FenviliaAbilities.CONDITIONAL_KEY_BIND.get();
    }

    /**
     * Serializer pairing CODEC with the field documentation below.
     */
    public static final class Serializer extends EnablingHandlerSerializer<ConditionalKeyBindEnablingHandler> {

        @Override
        public MapCodec<ConditionalKeyBindEnablingHandler> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<EnablingHandler, ConditionalKeyBindEnablingHandler> builder, HolderLookup.Provider provider) {
            // The entries mirror CODEC's fields; conditions is added as required because the codec
            // reads it with fieldOf and has no default.
            builder.addOptional("key_bind", SettingType.simple("Key binding"), "Native key binding used for activation.");
            builder.addOptional("behaviour", SettingType.simple("String"), "Native key-bind activation behaviour.");
            builder.addOptional("cooldown", SettingType.simple("Time value"), "Cooldown between activations, in ticks.");
            builder.addOptional("time", SettingType.simple("Time value"), "Duration used by the selected key-bind behaviour, in ticks.");
            builder.add("conditions", SettingType.simple("Condition"), "Additional conditions required for activation.");
            builder.addOptional("behaviour_value", SettingType.simple("Integer value"), "Dynamic value selecting the key-bind behaviour.");
            builder.setDescription("Native key binding gated by conditions, with dynamic behaviour selection.");
        }
    }
}
