/*
 * Checks harvest_hands by posting NeoForge's harvest check event for the player and reading the
 * verdict the listeners leave on it. The ability is granted with a tag bound to obsidian alone.
 * The check is then made before and after a tick, for a block outside the tag, and with an item in
 * hand.
 */
package net.fenvilia.power.ability;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fenvilia.power.PowerTestGame;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** harvest_hands lets an empty hand harvest the blocks of its tag, and leaves every other case to vanilla. */
class HarvestHandsAbilityTest {
    /**
     * The event starts with canHarvest false, so a true result can only come from a listener
     * changing it.
     */
    private static boolean harvests(ServerPlayer player, BlockState state) {
        return NeoForge.EVENT_BUS.post(new PlayerEvent.HarvestCheck(player, state, false)).canHarvest();
    }

    @Test
    void anEmptyHandHarvestsTaggedBlocksOnly() {
        ServerPlayer player = PowerTestGame.player();
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, Identifier.parse("test:hand_harvestable"));
        // Tags come from data packs in the game; the test binds this one as the tag loader would.
        BuiltInRegistries.BLOCK.tag(tag, BuiltInRegistries.BLOCK.wrapAsHolder(Blocks.OBSIDIAN));
        PowerTestGame.grant(player, "hands", "{\"type\":\"fenvilia:harvest_hands\",\"block_tag\":\"test:hand_harvestable\"}");
        // The ability takes effect only after the player has ticked once.
        assertFalse(harvests(player, Blocks.OBSIDIAN.defaultBlockState()), "not before the first tick");
        PowerTestGame.tick(player, 1);
        assertTrue(harvests(player, Blocks.OBSIDIAN.defaultBlockState()));
        // The crafting table is outside the tag, so it keeps the false value the check started
        // with.
        assertFalse(harvests(player, Blocks.CRAFTING_TABLE.defaultBlockState()));
        // Paper in the main hand means the hand is no longer empty.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.PAPER));
        assertFalse(harvests(player, Blocks.OBSIDIAN.defaultBlockState()), "a held item keeps its own rules");
    }
}
