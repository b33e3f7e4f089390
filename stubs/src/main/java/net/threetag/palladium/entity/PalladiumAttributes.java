// Stand-in for Palladium's PalladiumAttributes: only the members Fenvilia uses.
package net.threetag.palladium.entity;

public class PalladiumAttributes {
    private static final net.minecraft.resources.Identifier PUNCH_DAMAGE = net.minecraft.resources.Identifier.fromNamespaceAndPath("palladium", "punch_damage");

    /** The entity's extra punch damage (the "palladium:punch_damage" attribute), 0 without it. */
    public static float getPunchDamage(net.minecraft.world.entity.LivingEntity entity) {
        return net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.get(PUNCH_DAMAGE)
                .map(entity::getAttribute)
                .map(instance -> (float) instance.getValue())
                .orElse(0.0F);
    }
}
