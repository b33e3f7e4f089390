// Stand-in for Minecraft's EntityType: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class EntityType<T extends net.minecraft.world.entity.Entity> {
    public static class Builder {
    }
}
