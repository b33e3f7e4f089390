/*
 * Pairs a player with either a placed AI terminal or, when terminal is null, the player's own
 * implant, and reads the chip behind it for identity, availability, reference and label. nearby
 * collects the implant when bound, the terminals from the storage index and the player's remote
 * terminal. It adds the remote terminal only if that same terminal object is not already listed.
 */
package net.fenvilia.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.exosuit.SuitAI;

public record AIEndpoint(ServerPlayer player, AITerminal terminal) {
    public record Ref(UUID owner, UUID identity,
                      Identifier dimension, BlockPos position, boolean implant) {
    }

    public boolean implant() {
        return terminal == null;
    }
    public ItemStack chip() {
        return implant() ? AIImplant.chip(player) : terminal.chip();
    }

    public AIIdentity identity() {
        return chip().get(AIComponents.IDENTITY.get());
    }

    public boolean available() {
        return implant() ? AIImplant.available(player) : terminal.contact(player);
    }

    public Ref ref() {
        // For the implant the position is always BlockPos.ZERO, so its ref varies only by owner,
        // identity and dimension, while a terminal's ref includes its block position.
        return new Ref(chip().get(AIComponents.OWNER.get()), identity().id(),
                player.level().dimension().identifier(),
                implant() ? BlockPos.ZERO : terminal.getBlockPos(), implant());
    }

    public String label() {
        return identity().name() + " · " + (implant()
                ? (SuitAI.available(player) ? "your helmet" : "your implant")
                : "terminal at " + terminal.getBlockPos().toShortString());
    }

    public static List<AIEndpoint> nearby(ServerPlayer player) {
        var result = new ArrayList<AIEndpoint>();
        // The implant is listed first, so among equally named candidates it is the one receive
        // picks by default.
        if (AIAccess.bound(AIImplant.chip(player))) result.add(new AIEndpoint(player, null));
        for (AITerminal terminal : AIStorageIndex.nearby(player))
            result.add(new AIEndpoint(player, terminal));
        AITerminal remote = AIRemote.terminal(player);
        if (remote != null && result.stream().noneMatch(endpoint -> endpoint.terminal == remote))
            result.add(new AIEndpoint(player, remote));
        return result;
    }
}
