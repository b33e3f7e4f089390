/*
 * Setter-only accessor that overwrites a container block entity's private name field with the
 * given component.
 */
package net.fenvilia.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BaseContainerBlockEntity.class) public interface HistoryContainerAccess { @Accessor("name") void fenvilia$name(Component value); }
