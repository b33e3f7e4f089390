/*
 * Specialises the conditional key-bind handler for cybernetic abilities. The condition is fixed to
 * CyberneticInstalledCondition for the configured slot and cybernetic, and behaviour_value is
 * fixed to -1, so the configured behaviour is always the one used. acceptsInput adds an
 * action-lock check from PreventActionsAbility and an optional charge limit read from a player
 * attachment. That same test gates key presses and check(). On the server, a tick that finds input
 * no longer accepted releases the key and clears the pressed flag and activation time before the
 * normal tick runs.
 */
package net.fenvilia.power.enabling;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.condition.CyberneticInstalledCondition;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.IntValueHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.EnablingHandler;
import net.threetag.palladium.power.ability.enabling.EnablingHandlerSerializer;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import net.threetag.palladium.power.ability.keybind.AbilityKeyBind;
import net.threetag.palladium.power.ability.keybind.KeyBindType;
import net.threetag.palladium.util.PalladiumCodecs;

public final class CyberneticKeyBindEnablingHandler extends ConditionalKeyBindEnablingHandler {

    /**
     * Unlike the parent codec there are no conditions or behaviour_value fields, because the
     * constructor supplies both; slot and cybernetic are required, charge_maximum must lie in
     * 0.01..1000000 with a default of 60, and "behaviour" defaults to HELD and is written back
     * through the inherited getBehaviour().
     */
    public static final MapCodec<CyberneticKeyBindEnablingHandler> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("slot").forGetter(h -> h.slot),
            Codec.STRING.fieldOf("cybernetic").forGetter(h -> h.cybernetic),
            KeyBindType.CODEC.optionalFieldOf("key_bind", AbilityKeyBind.INSTANCE).forGetter(KeyBindEnablingHandler::getKeyBindType),
            PalladiumCodecs.TIME_DYNAMIC.optionalFieldOf("cooldown", IntValueHolder.ZERO).forGetter(h -> h.cooldown),
            Identifier.CODEC.optionalFieldOf("charge_attachment").forGetter(h -> h.chargeAttachment),
            Codec.floatRange(0.01F, 1000000.0F).optionalFieldOf("charge_maximum", 60.0F).forGetter(h -> h.chargeMaximum),
            KeyBindEnablingHandler.Behaviour.CODEC.optionalFieldOf("behaviour", KeyBindEnablingHandler.Behaviour.HELD).forGetter(ConditionalKeyBindEnablingHandler::getBehaviour),
            PalladiumCodecs.TIME_DYNAMIC.optionalFieldOf("time", IntValueHolder.ZERO).forGetter(h -> h.activationTime)
    ).apply(i, CyberneticKeyBindEnablingHandler::new));

    /**
     * slot, cybernetic, cooldown and activationTime are read only by the codec getters; the
     * behaviour that actually runs is held by the superclass and its delegates.
     */
    private final String slot;
    private final String cybernetic;
    private final IntValueHolder cooldown;
    /**
     * When empty, no charge limit applies; otherwise it names a player attachment whose Float
     * value must stay below chargeMaximum.
     */
    private final Optional<Identifier> chargeAttachment;
    private final float chargeMaximum;
    private final IntValueHolder activationTime;

    /**
     * Defaults to no charge attachment and a maximum of 60, the same as the codec defaults.
     */
    public CyberneticKeyBindEnablingHandler(String slot, String cybernetic, KeyBindType key, IntValueHolder cooldown) {
        this(slot, cybernetic, key, cooldown, Optional.empty(), 60.0F);
    }

    /**
     * Defaults the behaviour to HELD, matching the codec.
     */
    public CyberneticKeyBindEnablingHandler(String slot, String cybernetic, KeyBindType key, IntValueHolder cooldown, Optional<Identifier> chargeAttachment, float chargeMaximum) {
        this(slot, cybernetic, key, cooldown, chargeAttachment, chargeMaximum, KeyBindEnablingHandler.Behaviour.HELD);
    }

    /**
     * Defaults the time to zero.
     */
    public CyberneticKeyBindEnablingHandler(String slot, String cybernetic, KeyBindType key, IntValueHolder cooldown, Optional<Identifier> chargeAttachment, float chargeMaximum, KeyBindEnablingHandler.Behaviour behaviour) {
        this(slot, cybernetic, key, cooldown, chargeAttachment, chargeMaximum, behaviour, IntValueHolder.ZERO);
    }

    /**
     * The installed-cybernetic condition becomes the inherited conditions, and the fixed
     * behaviour_value of -1 makes selected() always fall back to the given behaviour.
     */
    public CyberneticKeyBindEnablingHandler(String slot, String cybernetic, KeyBindType key, IntValueHolder cooldown, Optional<Identifier> chargeAttachment, float chargeMaximum, KeyBindEnablingHandler.Behaviour behaviour, IntValueHolder time) {
        super(key, behaviour, cooldown, time, new CyberneticInstalledCondition(slot, cybernetic, true), new IntValueHolder(-1));
        this.slot = slot;
        this.cybernetic = cybernetic;
        this.cooldown = cooldown;
        this.chargeAttachment = chargeAttachment;
        this.chargeMaximum = chargeMaximum;
        this.activationTime = time;
    }

    /**
     * Adds two gates after the inherited unlock and installation test, each evaluated only if the
     * one before passes. The attachment value is cast to Float and unboxed, so it must hold a
     * non-null Float; with a maximum of 60, a stored 59.5 accepts input and 60 rejects it.
     */
    @Override
    public boolean acceptsInput(LivingEntity entity, AbilityInstance<?> ability) {
        return super.acceptsInput(entity, ability)
                && !PreventActionsAbility.blocked(entity)
                && (this.chargeAttachment.isEmpty()
                || (Float) PlayerAttachments.get(entity, this.chargeAttachment.get().toString()) < this.chargeMaximum);
    }

    @Override
    public void onKeyPressed(LivingEntity entity, AbilityInstance<?> ability) {
        // A press that fails acceptsInput is dropped entirely, so the parent never updates
        // ACTIVATION_TIME_MAX or forwards it to a delegate.
        if (this.acceptsInput(entity, ability)) {
            super.onKeyPressed(entity, ability);
        }
    }

    @Override
    public void tick(LivingEntity entity, AbilityInstance<?> ability, boolean enabled) {
        // When acceptsInput turns false on the server, the release first goes through the selected
        // delegate, then KEY_PRESSED and ACTIVATION_TIME are reset so the tick below sees no held
        // key and no accumulated time.
        if (!entity.level().isClientSide() && !this.acceptsInput(entity, ability)) {
            super.onKeyReleased(entity, ability);
            ability.set(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false);
            ability.set(PalladiumDataComponents.Abilities.ACTIVATION_TIME.get(), 0);
        }
        // The regular tick runs on every call, whether or not the input was just cut off.
        super.tick(entity, ability, enabled);
    }

    @Override
    public boolean check(LivingEntity entity, AbilityInstance<?> ability, DataContext context) {
        // acceptsInput is tested first and short-circuits the inherited check, which would
        // evaluate the installed condition a second time.
        return this.acceptsInput(entity, ability) && super.check(entity, ability, context);
    }

    @Override
    public EnablingHandlerSerializer<?> getSerializer() {
        return FenviliaAbilities.CYBERNETIC_KEY_BIND.get();
    }

    /**
     * Serializer pairing CODEC with the field documentation below.
     */
    public static final class Serializer extends EnablingHandlerSerializer<CyberneticKeyBindEnablingHandler> {

        @Override
        public MapCodec<CyberneticKeyBindEnablingHandler> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<EnablingHandler, CyberneticKeyBindEnablingHandler> builder, HolderLookup.Provider provider) {
            // Documents the same eight fields as CODEC, with slot and cybernetic as the only
            // required ones.
            builder.add("slot", SettingType.simple("String"), "Slot used by this operation.");
            builder.add("cybernetic", SettingType.simple("String"), "Cybernetic definition required for this input.");
            builder.addOptional("key_bind", SettingType.simple("Key binding"), "Native key binding used for activation.");
            builder.addOptional("cooldown", SettingType.simple("Time value"), "Cooldown between activations, in ticks.");
            builder.addOptional("charge_attachment", SettingType.simple("String"), "Data attachment containing the available charge.");
            builder.addOptional("charge_maximum", SettingType.simple("Number"), "Maximum charge required by the selected operation.");
            builder.addOptional("behaviour", SettingType.simple("String"), "Native key-bind activation behaviour.");
            builder.addOptional("time", SettingType.simple("Time value"), "Duration used by the selected key-bind behaviour, in ticks.");
            builder.setDescription("Native cybernetic key binding with installation, EMP and action-lock checks.");
        }
    }
}
