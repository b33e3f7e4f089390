package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.value.holder.IntValueHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.EnablingHandler;
import net.threetag.palladium.power.ability.enabling.EnablingHandlerSerializer;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import net.threetag.palladium.power.ability.keybind.AbilityKeyBind;
import net.threetag.palladium.power.ability.keybind.KeyBindType;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

/**
 * Held key input for the heavy shoulder minigun. By default its press and release edges go to
 * HeavyMinigun.autoInput, which toggles autolock once per press; with "deploy" set, a press
 * instead asks HeavyMinigun.deployInput to raise the gun without firing.
 */
public final class HeavyMinigunAutoInput extends KeyBindEnablingHandler {
    /**
     * Registered under the "fenvilia" namespace, so the handler type id is
     * "fenvilia:heavy_minigun_auto_input".
     */
    private static final DeferredRegister<EnablingHandlerSerializer<?>> TYPES = DeferredRegister.create(PalladiumRegistryKeys.ABILITY_ENABLING_HANDLER, "fenvilia");
    /**
     * TYPE.get() resolves only after register(bus) has run and registration has happened.
     * getSerializer must not be reached before then.
     */
    private static final Supplier<Serializer> TYPE = TYPES.register("heavy_minigun_auto_input", Serializer::new);
    /**
     * Fixed at construction. In deploy mode only presses reach the minigun; releases and locks are
     * not forwarded, so the autolock toggle is never re-armed from this handler.
     */
    private final boolean deploy;

    /**
     * The handler is held, with both int settings zero, so every press and release reaches the
     * minigun exactly once.
     */
    public HeavyMinigunAutoInput(KeyBindType key, boolean deploy) { super(key, Behaviour.HELD, IntValueHolder.ZERO, IntValueHolder.ZERO); this.deploy = deploy; }

    /** Registers the enabling handler type on the mod bus. */
    public static void register(IEventBus bus) { TYPES.register(bus); }

    /** A press toggles autolock, or raises the gun when deploy is set. */
    @Override public void onKeyPressed(LivingEntity entity, AbilityInstance<?> ability) { super.onKeyPressed(entity, ability); if (entity instanceof ServerPlayer p) { if (deploy) HeavyMinigun.deployInput(p); else HeavyMinigun.autoInput(p, true); } }
    /** A release re-arms the autolock toggle for the next press. */
    @Override public void onKeyReleased(LivingEntity entity, AbilityInstance<?> ability) { super.onKeyReleased(entity, ability); if (entity instanceof ServerPlayer p && !deploy) HeavyMinigun.autoInput(p, false); }
    /**
     * Locking is treated as a release so the next press toggles again.
     */
    @Override public void onLocked(LivingEntity entity, AbilityInstance<?> ability) { super.onLocked(entity, ability); if (entity instanceof ServerPlayer p && !deploy) HeavyMinigun.autoInput(p, false); }
    /**
     * Returns the registered serializer, so the handler is written in the same shape the codec
     * reads.
     */
    @Override public EnablingHandlerSerializer<?> getSerializer() { return TYPE.get(); }

    /** Reads the handler's key bind and deploy flag. */
    public static final class Serializer extends EnablingHandlerSerializer<HeavyMinigunAutoInput> {
        /** The key defaults to the ability's own key bind and deploy to false. */
        @Override public MapCodec<HeavyMinigunAutoInput> codec() {
            // Field names here must match the keys documented in addDocumentation. A missing
            // "key_bind" uses the ability's own key, and a missing "deploy" gives the autolock
            // toggle.
            return RecordCodecBuilder.mapCodec(i -> i.group(
                    KeyBindType.CODEC.optionalFieldOf("key_bind", AbilityKeyBind.INSTANCE).forGetter(KeyBindEnablingHandler::getKeyBindType),
                    Codec.BOOL.optionalFieldOf("deploy", false).forGetter(h -> h.deploy)
            ).apply(i, HeavyMinigunAutoInput::new));
        }
        /**
         * Documentation only; it does not change how the handler is read.
         */
        @Override public void addDocumentation(CodecDocumentationBuilder<EnablingHandler, HeavyMinigunAutoInput> b, HolderLookup.Provider lookup) {
            b.addOptional("key_bind", SettingType.simple("Key binding"), "Native key binding used for the input.");
            b.addOptional("deploy", SettingType.simple("Boolean"), "When true, a press raises the minigun instead of toggling autolock.");
            b.setDescription("Native held input for the heavy shoulder minigun: toggles autolock once per press, or raises the gun when deploy is set.");
        }
    }
}
