/*
 * Lets two sources bend redstone readings taken through SignalGetter. RemoteRedstone overrides
 * replace the signal, the direct signal and the control input at a position outright, before
 * vanilla runs. ElectricalRedstone input is applied after vanilla: it turns the neighbour-power
 * check on and raises the best neighbour strength.
 */
package net.fenvilia.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.SignalGetter;
import net.fenvilia.cybernetics.RemoteRedstone;
import net.fenvilia.power.electrokinesis.ElectricalRedstone;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SignalGetter.class)
public interface RedstoneFieldSignalMixin {
    // A remote redstone override at the position replaces the vanilla signal reading.
    @Inject(method = {"getSignal", "getDirectSignal"}, at = @At("HEAD"), cancellable = true)
    private void fenvilia$fieldSignal(BlockPos pos, Direction side, CallbackInfoReturnable<Integer> cir) {
        // A null override means nothing is forced, and vanilla computes the reading as usual. The
        // side is ignored, so an override applies from every direction.
        Integer forced = RemoteRedstone.override((BlockGetter) this, pos);
        if (forced != null) cir.setReturnValue(forced);
    }

    @Inject(method = "getControlInputSignal", at = @At("HEAD"), cancellable = true)
    private void fenvilia$fieldControl(BlockPos pos, Direction side, boolean solid,
                                       CallbackInfoReturnable<Integer> cir) {
        // The control-input reading gets the same override, ignoring both side and the solid flag.
        Integer forced = RemoteRedstone.override((BlockGetter) this, pos);
        if (forced != null) cir.setReturnValue(forced);
    }

    // Electrical input counts as neighbour power and can only raise the vanilla strength.
    @Inject(method = "hasNeighborSignal", at = @At("RETURN"), cancellable = true)
    private void fenvilia$electricalReceiverPowered(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Running at return means vanilla answers first, and a true result is never turned back to
        // false.
        if (ElectricalRedstone.hasInput((BlockGetter) this, pos)) cir.setReturnValue(true);
    }

    @Inject(method = "getBestNeighborSignal", at = @At("RETURN"), cancellable = true)
    private void fenvilia$electricalReceiverStrength(BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        int strength = ElectricalRedstone.inputStrength((BlockGetter) this, pos);
        // For example, vanilla 5 with electrical 12 returns 12, while vanilla 14 with electrical
        // 12 stays 14. getReturnValueI reads the int result without boxing.
        if (strength > cir.getReturnValueI()) cir.setReturnValue(strength);
    }
}
