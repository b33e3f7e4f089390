// Stand-in for Palladium's Ability: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.threetag.palladium.registry.PalladiumRegistries;
import net.threetag.palladium.registry.SerializerDispatch;
import java.util.List;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public abstract class Ability {

    /** One ability by its "type". */
    public static final Codec<Ability> CODEC = SerializerDispatch.codec(PalladiumRegistries.ABILITY_SERIALIZER, Ability::getSerializer, AbilitySerializer::codec);

    private final AbilityProperties properties;
    private final AbilityStateManager stateManager;
    private final List<EnergyBarUsage> energyBarUsages;
    private String key = "";

    /** An ability with its shared settings: display properties, enabling/unlocking and energy-bar costs. */
    protected Ability(AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        this.properties = properties;
        this.stateManager = stateManager;
        this.energyBarUsages = List.copyOf(energyBarUsages);
    }

    /** The codec field for the display properties ("properties", optional). */
    public static <B extends Ability> RecordCodecBuilder<B, AbilityProperties> propertiesCodec() {
        return AbilityProperties.CODEC.optionalFieldOf("properties", AbilityProperties.BASIC).forGetter(Ability::getProperties);
    }

    /** The codec field for the enabling and unlocking handlers ("state", optional). */
    public static <B extends Ability> RecordCodecBuilder<B, AbilityStateManager> stateCodec() {
        return AbilityStateManager.CODEC.optionalFieldOf("state", AbilityStateManager.DEFAULT).forGetter(Ability::getStateManager);
    }

    /** The codec field for the energy-bar usages ("energy_bar_usage", optional list). */
    public static <B extends Ability> RecordCodecBuilder<B, List<EnergyBarUsage>> energyBarUsagesCodec() {
        return EnergyBarUsage.CODEC.listOf().optionalFieldOf("energy_bar_usage", List.of()).forGetter(Ability::getEnergyBarUsages);
    }

    /** The serializer this ability was read with. */
    public abstract AbilitySerializer<?> getSerializer();

    public AbilityProperties getProperties() {
        return this.properties;
    }

    public AbilityStateManager getStateManager() {
        return this.stateManager;
    }

    public List<EnergyBarUsage> getEnergyBarUsages() {
        return this.energyBarUsages;
    }

    /** The key of this ability inside its power. */
    public String getKey() {
        return this.key;
    }

    /** Set by the power that holds this ability. */
    public void setKey(String key) {
        this.key = key;
    }

    /** A fresh per-instance state object for {@link AbilityInstance#getState()}; none by default. */
    public Object createState() {
        return null;
    }

    /** Adds this ability's per-instance data components with their starting values. */
    public void registerDataComponents(DataComponentMap.Builder components) {
    }

    /** Runs every tick; returns whether the ability stays active. */
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        return enabled;
    }

    /** Runs on the tick the ability becomes enabled. */
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
    }

    /** Runs on the tick the ability stops being enabled. */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
    }

}
