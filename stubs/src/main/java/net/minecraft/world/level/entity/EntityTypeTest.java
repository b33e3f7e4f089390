// Stand-in for Minecraft's EntityTypeTest: only the members Fenvilia uses.
package net.minecraft.world.level.entity;

/** Tests whether a value of type {@code B} is a {@code T}, and casts it. */
public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B value) {
                return type.isInstance(value) ? type.cast(value) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return type;
            }
        };
    }

    /** The value as a {@code T}, or null when it is not one. */
    T tryCast(B value);

    Class<? extends B> getBaseClass();
}
