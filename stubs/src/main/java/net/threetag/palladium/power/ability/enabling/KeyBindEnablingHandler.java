// Stand-in for Palladium's KeyBindEnablingHandler: only the members Fenvilia uses.
package net.threetag.palladium.power.ability.enabling;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.Identifier;
import net.threetag.palladium.power.ability.keybind.AbilityKeyBind;
import net.threetag.palladium.registry.PalladiumRegistries;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.threetag.palladium.network.AbilityKeyPacket;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.IntValueHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.keybind.KeyBindType;

/**
 * Enables an ability from a key: while held, toggled on and off, or for a set activation time;
 * after the ability turns off it cools down before the key works again.
 */
public class KeyBindEnablingHandler extends EnablingHandler {

    private final KeyBindType keyBindType;
    private final Behaviour behaviour;
    private final IntValueHolder cooldown;
    private final IntValueHolder activationTime;
    private final Map<AbilityInstance<?>, Integer> cooldowns = new WeakHashMap<>();
    private final Map<AbilityInstance<?>, Boolean> wasEnabled = new WeakHashMap<>();

    public KeyBindEnablingHandler(KeyBindType keyBindType, Behaviour behaviour, IntValueHolder cooldown, IntValueHolder activationTime) {
        this.keyBindType = keyBindType;
        this.behaviour = behaviour;
        this.cooldown = cooldown;
        this.activationTime = activationTime;
    }

    public KeyBindType getKeyBindType() {
        return this.keyBindType;
    }

    public Behaviour getBehaviour() {
        return this.behaviour;
    }

    /** Ticks an activation keeps the ability on. */
    public int getActivationTime(DataContext context) {
        return this.activationTime.get(context);
    }

    /** Ticks left before the key works again. */
    public int getRemainingCooldown(AbilityInstance<?> ability) {
        synchronized (this.cooldowns) {
            return this.cooldowns.getOrDefault(ability, 0);
        }
    }

    /** How far the activation (or the press) is along, 0..1. */
    public float getActivationPercentage(AbilityInstance<?> ability, DataContext context) {
        if (this.behaviour == Behaviour.ACTIVATION) {
            int max = ability.getOrDefault(PalladiumDataComponents.Abilities.ACTIVATION_TIME_MAX.get(), 0);
            return max <= 0 ? 0.0F : ability.getOrDefault(PalladiumDataComponents.Abilities.ACTIVATION_TIME.get(), 0) / (float) max;
        }
        return ability.getOrDefault(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false) ? 1.0F : 0.0F;
    }

    /**
     * Whether the handler reads the ability's data context (its behaviour or conditions depend on
     * it), so a key press is handled with the ability's context rather than without one.
     */
    public boolean requiresContext() {
        return false;
    }

    /** Whether the key is taken for the ability now: a plain key bind takes it while the ability is unlocked. */
    public boolean acceptsInput(LivingEntity entity, AbilityInstance<?> ability) {
        return ability.isUnlocked();
    }

    /** The key went down (on the client, reported to the server too). */
    public void onKeyPressed(LivingEntity entity, AbilityInstance<?> ability) {
        if (entity.level().isClientSide()) ClientPacketDistributor.sendToServer(new AbilityKeyPacket(ability.getReference(), true));
        if (getRemainingCooldown(ability) > 0) return;
        switch (this.behaviour) {
            case HELD -> ability.set(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), true);
            case TOGGLE -> ability.set(PalladiumDataComponents.Abilities.KEY_PRESSED.get(),
                    !ability.getOrDefault(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false));
            case ACTIVATION -> {
                int time = getActivationTime(DataContext.forAbility(entity, ability));
                ability.set(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), true);
                ability.set(PalladiumDataComponents.Abilities.ACTIVATION_TIME.get(), time);
                ability.set(PalladiumDataComponents.Abilities.ACTIVATION_TIME_MAX.get(), time);
            }
        }
    }

    /** The key went up (on the client, reported to the server too). */
    public void onKeyReleased(LivingEntity entity, AbilityInstance<?> ability) {
        if (entity.level().isClientSide()) ClientPacketDistributor.sendToServer(new AbilityKeyPacket(ability.getReference(), false));
        if (this.behaviour != Behaviour.TOGGLE) ability.set(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false);
    }

    /** The ability got locked while its key was bound: the key counts as released. */
    public void onLocked(LivingEntity entity, AbilityInstance<?> ability) {
        ability.set(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false);
        ability.set(PalladiumDataComponents.Abilities.ACTIVATION_TIME.get(), 0);
    }

    @Override
    public boolean check(LivingEntity entity, AbilityInstance<?> ability, DataContext context) {
        if (this.behaviour == Behaviour.ACTIVATION) return ability.getOrDefault(PalladiumDataComponents.Abilities.ACTIVATION_TIME.get(), 0) > 0;
        return ability.getOrDefault(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false);
    }

    @Override
    public void tick(LivingEntity entity, AbilityInstance<?> ability, boolean enabled) {
        synchronized (this.cooldowns) {
            int left = this.cooldowns.getOrDefault(ability, 0);
            if (left > 0) this.cooldowns.put(ability, left - 1);
            boolean before = this.wasEnabled.getOrDefault(ability, false);
            if (before && !enabled) this.cooldowns.put(ability, this.cooldown.get(DataContext.forAbility(entity, ability)));
            this.wasEnabled.put(ability, enabled);
        }
        int time = ability.getOrDefault(PalladiumDataComponents.Abilities.ACTIVATION_TIME.get(), 0);
        if (this.behaviour == Behaviour.ACTIVATION && time > 0) {
            ability.set(PalladiumDataComponents.Abilities.ACTIVATION_TIME.get(), time - 1);
            if (time == 1) ability.set(PalladiumDataComponents.Abilities.KEY_PRESSED.get(), false);
        }
    }

    @Override
    public EnablingHandlerSerializer<?> getSerializer() {
        return Serializer.INSTANCE;
    }

    /** Palladium's own "palladium:key_bind" handler type. */
    public static final class Serializer extends EnablingHandlerSerializer<KeyBindEnablingHandler> {
        static final Serializer INSTANCE = new Serializer();
        private static final MapCodec<KeyBindEnablingHandler> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                KeyBindType.CODEC.optionalFieldOf("key_bind", AbilityKeyBind.INSTANCE).forGetter(KeyBindEnablingHandler::getKeyBindType),
                Behaviour.CODEC.optionalFieldOf("behaviour", Behaviour.HELD).forGetter(KeyBindEnablingHandler::getBehaviour),
                IntValueHolder.CODEC.optionalFieldOf("cooldown", IntValueHolder.ZERO).forGetter(h -> h.cooldown),
                IntValueHolder.CODEC.optionalFieldOf("activation_time", IntValueHolder.ZERO).forGetter(h -> h.activationTime)
        ).apply(i, KeyBindEnablingHandler::new));

        static {
            PalladiumRegistries.ABILITY_ENABLING_HANDLER.register(Identifier.fromNamespaceAndPath("palladium", "key_bind"), INSTANCE);
        }

        private Serializer() {
        }

        @Override
        public MapCodec<KeyBindEnablingHandler> codec() {
            return CODEC;
        }
    }

    /** How the key enables the ability. */
    public enum Behaviour {
        HELD, TOGGLE, ACTIVATION;

        public static final Codec<Behaviour> CODEC = Codec.stringResolver(b -> b.name().toLowerCase(java.util.Locale.ROOT),
                name -> {
                    for (Behaviour b : values()) if (b.name().equalsIgnoreCase(name)) return b;
                    return null;
                });

        /** The index used by dynamic behaviour values: 0 held, 1 toggle, 2 activation. */
        public int getId() {
            return this.ordinal();
        }
    }
}
