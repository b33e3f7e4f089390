// Stand-in for Minecraft's Interaction: only the members Fenvilia uses.
package net.minecraft.world.entity;

/** An invisible entity that only takes clicks and hits. */
public class Interaction extends net.minecraft.world.entity.Entity {
    public Interaction(EntityType<?> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
