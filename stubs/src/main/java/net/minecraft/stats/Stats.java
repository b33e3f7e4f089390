// Stand-in for Minecraft's Stats: only the members Fenvilia uses.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public class Stats {
    /** Custom statistics, counted per id. */
    public static final StatType<Identifier> CUSTOM = new StatType<>("custom", id -> id);
    /** Blocks mined, counted per block. */
    public static final StatType<Block> BLOCK_MINED = new StatType<>("mined", net.minecraft.core.registries.BuiltInRegistries.BLOCK::getKey);
    public static final Identifier JUMP = Identifier.withDefaultNamespace("jump");
    public static final Identifier SPRINT_ONE_CM = Identifier.withDefaultNamespace("sprint_one_cm");
    public static final Identifier DAMAGE_DEALT = Identifier.withDefaultNamespace("damage_dealt");
    public static final Identifier DAMAGE_TAKEN = Identifier.withDefaultNamespace("damage_taken");
}
