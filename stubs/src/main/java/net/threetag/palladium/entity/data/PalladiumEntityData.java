// Stand-in for Palladium's PalladiumEntityData: only the members Fenvilia uses.
package net.threetag.palladium.entity.data;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;

public class PalladiumEntityData {
    private static final Map<Entity, Map<PalladiumEntityDataType<?>, Object>> DATA = new WeakHashMap<>();

    /** The entity's data of this type, made on first use. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Entity entity, PalladiumEntityDataType<T> type) {
        synchronized (DATA) {
            return (T) DATA.computeIfAbsent(entity, e -> new HashMap<>()).computeIfAbsent(type, t -> type.create(entity));
        }
    }
}
