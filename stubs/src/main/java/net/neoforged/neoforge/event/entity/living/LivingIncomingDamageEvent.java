// Stand-in for NeoForge's LivingIncomingDamageEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class LivingIncomingDamageEvent {
    private final java.util.Map<net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction, java.util.List<net.neoforged.neoforge.common.damagesource.IReductionFunction>> reductionModifiers = new java.util.EnumMap<>(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.class);

    /** Adds a change to one reduction step of this hit, run after those added before. */
    public void addReductionModifier(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction type, net.neoforged.neoforge.common.damagesource.IReductionFunction modifier) {
        reductionModifiers.computeIfAbsent(type, t -> new java.util.ArrayList<>()).add(modifier);
    }

    private final net.neoforged.neoforge.common.damagesource.DamageContainer container = new net.neoforged.neoforge.common.damagesource.DamageContainer();

    /** The game's side of the hit: a reduction step's amount as the modifiers added for it leave it, in the order they were added. */
    public float modifyReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction type, float reduction) {
        // Every modifier gets the same empty container, which knows nothing of this hit's source
        // or amount, unlike NeoForge, where it carries the hit.
        for (var modifier : reductionModifiers.getOrDefault(type, java.util.List.of())) reduction = modifier.modify(container, reduction);
        return reduction;
    }

    private final LivingEntity entity;
    private final DamageSource source;
    private final float originalAmount;
    private float amount;
    private boolean canceled;

    /** Damage coming at an entity, before any reduction; cancelling it stops the damage. */
    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        this.entity = entity;
        this.source = source;
        this.originalAmount = amount;
        this.amount = amount;
    }

    public LivingEntity getEntity() { return entity; }
    public DamageSource getSource() { return source; }
    public float getOriginalAmount() { return originalAmount; }
    public float getAmount() { return amount; }
    public void setAmount(float amount) { this.amount = amount; }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
