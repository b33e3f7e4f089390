// Stand-in for Palladium's PalladiumEntityDataType: only the members Fenvilia uses.
package net.threetag.palladium.entity.data;

import java.util.function.Function;
import net.minecraft.world.entity.Entity;

public class PalladiumEntityDataType<T> {
    private final Function<Entity, T> factory;

    /** A kind of per-entity data, made for each entity on first use by {@code factory}. */
    PalladiumEntityDataType(Function<Entity, T> factory) {
        this.factory = factory;
    }

    /** A data type for another Palladium package, made per entity by the factory. */
    public static <T> PalladiumEntityDataType<T> of(Function<Entity, T> factory) {
        return new PalladiumEntityDataType<>(factory);
    }

    T create(Entity entity) {
        return this.factory.apply(entity);
    }
}
