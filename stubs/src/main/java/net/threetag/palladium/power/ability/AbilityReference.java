// Stand-in for Palladium's AbilityReference: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;

/**
 * Names an ability as "power_id#ability_key", or just "ability_key" for an ability of the power
 * the reference is resolved in.
 */
public record AbilityReference(Identifier powerId, String abilityKey) {

    public static final Codec<AbilityReference> CODEC = Codec.STRING.xmap(AbilityReference::parse, AbilityReference::toString);

    /** Reads "power#key" or a bare "key". */
    public static AbilityReference parse(String text) {
        int hash = text.indexOf('#');
        if (hash < 0) return new AbilityReference(null, text);
        return new AbilityReference(Identifier.parse(text.substring(0, hash)), text.substring(hash + 1));
    }

    /** The instance in the entity's powers; a bare key finds nothing without a power. */
    public AbilityInstance<?> getInstance(LivingEntity entity) {
        return getInstance(entity, null);
    }

    /** The instance in the entity's powers, a bare key resolving in {@code power}. */
    public AbilityInstance<?> getInstance(LivingEntity entity, PowerInstance power) {
        PowerInstance holder = power;
        if (this.powerId != null) {
            EntityPowerHandler handler = entity == null ? null : PowerUtil.getPowerHandler(entity);
            holder = handler == null ? null : handler.getPowerInstance(this.powerId);
        }
        return holder == null ? null : holder.getAbilities().get(this.abilityKey);
    }

    @Override
    public String toString() {
        return this.powerId == null ? this.abilityKey : this.powerId + "#" + this.abilityKey;
    }
}
