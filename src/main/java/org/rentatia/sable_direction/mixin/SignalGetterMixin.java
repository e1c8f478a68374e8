/*
 * Injects into both signal queries of SignalGetter so that virtual pulses from
 * VirtualRedstoneSignals count as real redstone power. At each return, the vanilla value is
 * compared with the virtual one and only ever raised to it.
 */
package org.rentatia.sable_direction.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.SignalGetter;

import org.rentatia.sable_direction.VirtualRedstoneSignals;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SignalGetter.class)
public interface SignalGetterMixin {
    // Raises the vanilla signal to the virtual one when a pulse is active here.
    @Inject(method = "getSignal", at = @At("RETURN"), cancellable = true)
    private void sableDirection$getVirtualSignal(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> cir) {
        // At runtime this is the concrete level object, whose identity hash must match the object
        // given to VirtualRedstoneSignals.add.
        int virtualSignal = VirtualRedstoneSignals.getSignal(this, pos, direction);
        // Only raises the value: a vanilla signal of 7 with an active pulse becomes 15, and a
        // vanilla 15 stays as it is.
        if (virtualSignal > cir.getReturnValue()) {
            cir.setReturnValue(virtualSignal);
        }
    }

    @Inject(method = "getDirectSignal", at = @At("RETURN"), cancellable = true)
    private void sableDirection$getVirtualDirectSignal(BlockPos pos, Direction direction, CallbackInfoReturnable<Integer> cir) {
        // Direct-signal queries are patched as well, so blocks that ask only for direct power
        // still see the pulse.
        int virtualSignal = VirtualRedstoneSignals.getSignal(this, pos, direction);
        if (virtualSignal > cir.getReturnValue()) {
            cir.setReturnValue(virtualSignal);
        }
    }
}
