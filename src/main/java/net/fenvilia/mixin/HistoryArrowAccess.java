/*
 * Accessor and invoker interface on AbstractArrow exposing its runtime state. This covers the
 * ground flag, embedded block state, ground ticks, life counter, pierce level and the piercing
 * bookkeeping collections. Each has a read and a write, except pierce level, which can only be
 * set.
 */
package net.fenvilia.mixin;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes runtime projectile bookkeeping.
@Mixin(AbstractArrow.class) public interface HistoryArrowAccess {
    /**
     * Each pair shares one name: the no-argument form reads, and the one-argument form writes.
     */
    @Invoker("isInGround") boolean fenvilia$grounded(); @Invoker("setInGround") void fenvilia$grounded(boolean value);
    @Accessor("lastState") BlockState fenvilia$embedded(); @Accessor("lastState") void fenvilia$embedded(BlockState value);
    @Accessor("inGroundTime") int fenvilia$groundTicks(); @Accessor("inGroundTime") void fenvilia$groundTicks(int value);
    @Accessor("life") int fenvilia$life(); @Accessor("life") void fenvilia$life(int value);
    /**
     * Goes through vanilla's setter and takes a byte, matching the level's stored type.
     */
    @Invoker("setPierceLevel") void fenvilia$pierce(byte level);
    /**
     * The piercing collections can be read or replaced as whole objects.
     */
    @Accessor("piercingIgnoreEntityIds") IntOpenHashSet fenvilia$ignored(); @Accessor("piercingIgnoreEntityIds") void fenvilia$ignored(IntOpenHashSet value);
    @Accessor("piercedAndKilledEntities") List<Entity> fenvilia$killed(); @Accessor("piercedAndKilledEntities") void fenvilia$killed(List<Entity> value);
}
