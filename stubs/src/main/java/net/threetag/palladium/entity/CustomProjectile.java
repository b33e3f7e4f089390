// Stand-in for Palladium's CustomProjectile: only the members Fenvilia uses.
package net.threetag.palladium.entity;

public class CustomProjectile extends net.minecraft.world.entity.projectile.ThrowableProjectile {
    public static class Appearance {
    }
    public static class RenderLayerAppearance {
    }
    public static class TrailAppearance {
    }
}
