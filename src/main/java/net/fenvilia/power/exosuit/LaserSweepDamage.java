/*
 * Lets a laser sweep's damage pass through the hit target's post-hit invulnerability by marking
 * the damaging entity on the current thread while the impact code runs.
 */
package net.fenvilia.power.exosuit;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public final class LaserSweepDamage {
    private static final ThreadLocal<LivingEntity> OWNER=new ThreadLocal<>();

    public static void apply(LivingEntity owner,Runnable nativeImpact){
        var previous=OWNER.get();
        OWNER.set(owner);
        try{ nativeImpact.run(); }
        finally{
            // Restores any outer owner, so nested apply calls unwind correctly, and removes the
            // entry when there was none.
            if(previous==null) OWNER.remove();
            else OWNER.set(previous);
        }
    }

    /**
     * Only laser-type damage dealt by the marked owner is wrapped. Other damage is returned
     * unchanged. The wrapper copies the type, entities and position, and additionally reports the
     * cooldown-bypass tag.
     */
    public static DamageSource source(LivingEntity owner,DamageSource original){
        if(OWNER.get()!=owner||!original.typeHolder().unwrapKey().orElseThrow().identifier().equals(
                Identifier.parse("fenvilia:laser"))) return original;
        return new DamageSource(original.typeHolder(),original.getDirectEntity(),original.getEntity(),original.getSourcePosition()) {
            @Override public boolean is(TagKey<DamageType> tag){ return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN)||super.is(tag); }
        };
    }

    private LaserSweepDamage(){}
}
