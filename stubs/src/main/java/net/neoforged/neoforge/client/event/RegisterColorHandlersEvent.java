// Stand-in for NeoForge's RegisterColorHandlersEvent: only the members Fenvilia uses.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.resources.Identifier;

public class RegisterColorHandlersEvent {
    /** Collects the tint sources of blocks. */
    public static class Block {
        private final Map<net.minecraft.world.level.block.Block, List<BlockTintSource>> tints = new HashMap<>();

        public void register(List<BlockTintSource> sources, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) tints.put(block, List.copyOf(sources));
        }
    }

    /** Collects the item tint source kinds by id, as item model files name them. */
    public static class ItemTintSources {
        private final Map<Identifier, MapCodec<? extends ItemTintSource>> codecs = new HashMap<>();

        public void register(Identifier id, MapCodec<? extends ItemTintSource> codec) {
            codecs.put(id, codec);
        }
    }
}
