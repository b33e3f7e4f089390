package net.fenvilia.power;

public final class InjectionPenetration {
    private InjectionPenetration() {}

    /// Armor of 80 or more stops an injection unless the target is below half
    /// health.
    public static boolean allows(int armor, float health, float maxHealth) {
        // Written so a NaN health also allows; for example armor 80 at 10 of 20 health is blocked,
        // and at 9.9 it is allowed.
        return armor < 80 || !(health >= maxHealth * 0.5f);
    }
}
