// Stand-in for Palladium's DataContextKeys: only the members Fenvilia uses.
package net.threetag.palladium.logic.context;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DataContextKeys {
    public static final ContextKey<Entity> ENTITY = key("entity");
    public static final ContextKey<Entity> SOURCE = key("source");
    public static final ContextKey<Entity> TARGET = key("target");
    public static final ContextKey<BlockPos> BLOCK_POS = key("block_pos");
    public static final ContextKey<Vec3> POSITION = key("position");

    private static <T> ContextKey<T> key(String name) {
        return new ContextKey<>(Identifier.fromNamespaceAndPath("palladium", name));
    }
}
