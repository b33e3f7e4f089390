/*
 * Scales the primed TNT fuse countdown on the server by TemporalFields.fuseRate. Fractional
 * progress carries over from one tick to the next.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.item.PrimedTnt;
import net.fenvilia.power.spacetime.TemporalFields;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(PrimedTnt.class)
abstract class TemporalTntMixin {
    /**
     * fuseCredit holds fractional ticks not yet taken off the fuse. longestFuse, the highest fuse
     * seen, caps every result so the fuse never climbs above it.
     */
    @Unique private double fenvilia$fuseCredit;
    @Unique private int fenvilia$longestFuse;

    @ModifyVariable(method = "tick", at = @At("STORE"), ordinal = 0)
    private int fenvilia$fuse(int remaining) {
        PrimedTnt tnt = (PrimedTnt) (Object) this;
        // The local is captured as it is stored after the countdown step, so remaining + 1 is the
        // fuse as it stood before this tick.
        int previous = remaining + 1;
        this.fenvilia$longestFuse = Math.max(this.fenvilia$longestFuse, previous);
        if (tnt.level().isClientSide()) {
            return remaining;
        }

        double rate = TemporalFields.fuseRate(tnt);
        if (rate == 1.0D) {
            // At normal rate the vanilla value is kept, and the leftover credit is cleared so it
            // cannot carry into a later slowed period.
            this.fenvilia$fuseCredit = 0.0D;
            return remaining;
        }

        this.fenvilia$fuseCredit += rate;
        int elapsed = (int) this.fenvilia$fuseCredit;
        this.fenvilia$fuseCredit -= elapsed;
        // At rate 0.5 with fuse 40, the first tick gives credit 0.5, elapsed 0 and fuse 40. The
        // next gives credit 1.0, elapsed 1 and fuse 39. Rate 2.5 takes off 2 and keeps 0.5.
        return Math.min(this.fenvilia$longestFuse, previous - elapsed);
    }
}
