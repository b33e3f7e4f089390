// Stand-in for Palladium's PowerInstance: only the members Fenvilia uses.
package net.threetag.palladium.power;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;

public class PowerInstance {

    private final LivingEntity entity;
    private final Identifier powerId;
    private final Holder<Power> power;
    private final Map<String, AbilityInstance<?>> abilities = new LinkedHashMap<>();

    /** A power held by an entity, with one running instance per ability key. */
    public PowerInstance(LivingEntity entity, Identifier powerId, Holder<Power> power, Map<String, ? extends Ability> abilities) {
        this.entity = entity;
        this.powerId = powerId;
        this.power = power;
        abilities.forEach((key, ability) -> {
            ability.setKey(key);
            this.abilities.put(key, new AbilityInstance<>(ability, this));
        });
    }

    public LivingEntity getEntity() {
        return this.entity;
    }

    public Identifier getPowerId() {
        return this.powerId;
    }

    public Holder<Power> getPower() {
        return this.power;
    }

    /** Ability instances by key, in the power's order. */
    public Map<String, AbilityInstance<?>> getAbilities() {
        return Collections.unmodifiableMap(this.abilities);
    }

    /** Ticks every ability instance of this power. */
    public void tick() {
        for (AbilityInstance<?> instance : this.abilities.values()) instance.tick(this.entity, true);
    }

}
