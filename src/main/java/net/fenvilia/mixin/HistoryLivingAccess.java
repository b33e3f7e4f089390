/*
 * Setter-only accessor that writes LivingEntity's private dead flag directly, without running any
 * death logic.
 */
package net.fenvilia.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class) public interface HistoryLivingAccess { @Accessor("dead") void fenvilia$dead(boolean value); }
