/*
 * Generates a setter for ClientInput's moveVector, so other code can overwrite the movement input
 * held by the client input.
 */
package net.fenvilia.mixin;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientInput.class)
public interface ClientInputAccess {
    @Accessor("moveVector")
    void fenvilia$setMoveVector(Vec2 moveVector);
}
