// Stand-in for Palladium's PalladiumEntityTypes: only the members Fenvilia uses.
package net.threetag.palladium.entity;

public class PalladiumEntityTypes {
    private static final net.minecraft.world.entity.EntityType<CustomProjectile> CUSTOM_PROJECTILE_TYPE = net.minecraft.world.entity.EntityType.Builder
            .<CustomProjectile>of(CustomProjectile::new, net.minecraft.world.entity.MobCategory.MISC)
            .sized(0.25F, 0.25F)
            .build(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                    net.minecraft.resources.Identifier.fromNamespaceAndPath("palladium", "custom_projectile")));

    public static final java.util.function.Supplier<net.minecraft.world.entity.EntityType<CustomProjectile>> CUSTOM_PROJECTILE = () -> CUSTOM_PROJECTILE_TYPE;

    static {
        // Palladium registers its entity types when it starts, so data can name them.
        net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.register(
                net.minecraft.resources.Identifier.fromNamespaceAndPath("palladium", "custom_projectile"), CUSTOM_PROJECTILE_TYPE);
    }

}
