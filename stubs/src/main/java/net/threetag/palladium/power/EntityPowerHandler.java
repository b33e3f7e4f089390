// Stand-in for Palladium's EntityPowerHandler: only the members Fenvilia uses.
package net.threetag.palladium.power;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public class EntityPowerHandler {
    /** Removes a held power, whose enabled abilities end as when they turn off; returns whether one was held. */
    public boolean removePowerInstance(Identifier id) {
        PowerInstance removed = this.powers.remove(id);
        if (removed != null) removed.getAbilities().values().forEach(a -> { if (a.isEnabled()) a.getAbility().lastTick(this.entity, a); });
        this.dirty |= removed != null;
        return removed != null;
    }

    private final LivingEntity entity;
    private final Map<Identifier, PowerInstance> powers = new LinkedHashMap<>();
    private boolean dirty;

    /** The powers one entity holds. */
    public EntityPowerHandler(LivingEntity entity) {
        this.entity = entity;
    }

    /** The held power with this id, or null. */
    public PowerInstance getPowerInstance(Identifier id) {
        return this.powers.get(id);
    }

    /** Every held power. */
    public Collection<PowerInstance> getPowers() {
        return Collections.unmodifiableCollection(this.powers.values());
    }

    /** Adds (or replaces) a held power. */
    public void addPowerInstance(PowerInstance instance) {
        this.powers.put(instance.getPowerId(), instance);
        this.dirty = true;
    }

    /** Marks the held powers as changed so they are synced again. */
    public void markDirty() {
        this.dirty = true;
    }

    /** Ticks every held power. */
    public void tick() {
        for (PowerInstance power : java.util.List.copyOf(this.powers.values())) power.tick();
    }

}
