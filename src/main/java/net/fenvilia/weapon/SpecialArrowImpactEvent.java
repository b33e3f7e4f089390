/*
 * A NeoForge entity event posted when an unspent special arrow hits an entity or block, carrying
 * the arrow and the exact hit result.
 */
package net.fenvilia.weapon;

import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.entity.EntityEvent;

public final class SpecialArrowImpactEvent extends EntityEvent {
    private final HitResult hit;

    public SpecialArrowImpactEvent(final SpecialArrow arrow, final HitResult hit) {
        super(arrow);
        this.hit = hit;
    }

    public SpecialArrow arrow() {
        return (SpecialArrow)this.getEntity();
    }

    public HitResult hit() {
        return this.hit;
    }
}
