/*
 * Read-only accessor exposing an experience orb's private count field to code outside the class.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.ExperienceOrb;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ExperienceOrb.class) public interface HistoryOrbAccess { @Accessor("count") int fenvilia$count(); }
