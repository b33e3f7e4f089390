package net.fenvilia.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.fenvilia.cybernetics.RemoteRedstone;
import net.fenvilia.power.electrokinesis.ElectricalTraversal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RedStoneWireBlock.class)
public abstract class RemoteWireSignalMixin {
    // A remote redstone override replaces the wire's block signal outright.
    @Inject(method = "getBlockSignal", at = @At("RETURN"), cancellable = true)
    private void fenvilia$remotePulse(Level level, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // Applied after vanilla so the override wins even over a stronger ordinary signal.
        Integer forced = RemoteRedstone.override(level, pos);
        if (forced != null) {
            cir.setReturnValue(forced);
            return;
        }
        // Otherwise the stronger of the remote and electrical pulses can only raise the vanilla signal.
        int pulse = Math.max(RemoteRedstone.signal(level, pos), ElectricalTraversal.signal(level, pos));
        if (pulse > cir.getReturnValueI()) cir.setReturnValue(pulse);
    }
}
