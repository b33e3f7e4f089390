/*
 * Swaps the player's own use-item, remaining-time and kinetic fields for one hand's stored values,
 * so code that runs inside the scope acts on that hand. close writes the results back into
 * HandState, then restores the player's fields. It is meant for try-with-resources.
 */
package net.fenvilia.power.hand;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.cybernetics.EquipmentBay;
import net.fenvilia.mixin.HandUseAccess;

final class HandUseScope implements AutoCloseable {
    private final HandUseAccess fields; private final HandContext context; private final HandState state;
    private final int hand; private final ItemStack saved; private final int remaining; private final Object2LongMap<Entity> kinetic;

    HandUseScope(Player player, int hand) {
        this.hand = hand; state = ExtraHands.state(player); fields = (HandUseAccess) player;
        saved = fields.fenvilia$getUse(); remaining = fields.fenvilia$getRemaining(); kinetic = fields.fenvilia$getKinetic();
        context = new HandContext(player, hand, false, false); context.use = true;
        fields.fenvilia$setUse(state.useStack[hand]); fields.fenvilia$setRemaining(state.useRemaining[hand]); fields.fenvilia$setKinetic(state.kinetic[hand]);
    }

    @Override public void close() {
        // The finally block restores the player's fields and flushes both bay sides even if the
        // write-back throws.
        try { state.useStack[hand] = fields.fenvilia$getUse(); state.useRemaining[hand] = fields.fenvilia$getRemaining(); state.kinetic[hand] = fields.fenvilia$getKinetic(); }
        finally { fields.fenvilia$setUse(saved); fields.fenvilia$setRemaining(remaining); fields.fenvilia$setKinetic(kinetic); context.close(); EquipmentBay.flush(context.player, "right"); EquipmentBay.flush(context.player, "left"); }
    }
}
