// Stand-in for Palladium's EntitySuperpowerHandler: only the members Fenvilia uses.
package net.threetag.palladium.power.superpower;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.component.PalladiumDataComponents;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;

public class EntitySuperpowerHandler {
    private final LivingEntity entity;
    private final List<Holder<Power>> powers = new ArrayList<>();

    /** The superpowers granted to one entity. */
    public EntitySuperpowerHandler(LivingEntity entity) {
        this.entity = entity;
    }

    /** Whether the power is granted. */
    public boolean has(Holder<Power> power) {
        return this.powers.stream().anyMatch(held -> held.value() == power.value());
    }

    /**
     * Grants a registered power: the entity's power handler gets a running instance of it.
     * Returns false when it was already granted or is not a registry entry.
     */
    public boolean add(Holder<Power> power) {
        if (this.has(power) || !(power instanceof Holder.Reference<Power> reference)) return false;
        this.powers.add(power);
        EntityPowerHandler handler = PowerUtil.getPowerHandler(this.entity);
        Identifier id = reference.key().identifier();
        handler.addPowerInstance(new PowerInstance(this.entity, id, power, power.value().getAbilities()));
        return true;
    }

    /**
     * Grants this entity the superpowers {@code that} handler held, as a respawned player keeps its
     * own, with their abilities' state: what was bought stays bought, so it stays unlocked.
     */
    public void restoreFrom(EntitySuperpowerHandler that) {
        that.powers.forEach(this::add);
        EntityPowerHandler handler = PowerUtil.getPowerHandler(this.entity);
        for (PowerInstance old : PowerUtil.getPowerHandler(that.entity).getPowers()) {
            PowerInstance now = handler.getPowerInstance(old.getPowerId());
            if (now == null) continue;
            old.getAbilities().forEach((key, ability) -> {
                Boolean bought = ability.get(PalladiumDataComponents.Abilities.BOUGHT.get());
                if (bought != null && now.getAbilities().get(key) != null) now.getAbilities().get(key).set(PalladiumDataComponents.Abilities.BOUGHT.get(), bought);
            });
        }
    }

    /** Takes a granted power away, with its running instance; returns whether it was granted. */
    public boolean remove(Holder<Power> power) {
        boolean removed = this.powers.removeIf(held -> held.value() == power.value());
        if (removed && power instanceof Holder.Reference<Power> reference) {
            PowerUtil.getPowerHandler(this.entity).removePowerInstance(reference.key().identifier());
        }
        return removed;
    }
}
