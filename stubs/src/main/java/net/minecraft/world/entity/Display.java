// Stand-in for Minecraft's Display: only the members Fenvilia uses.
package net.minecraft.world.entity;

/** An entity that only shows something (a block, text). */
public class Display extends net.minecraft.world.entity.Entity {
    public Display(EntityType<?> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** Shows a block. */
    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }
    }

    /** Shows a text. */
    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }
    }
}
