// Stand-in for Minecraft's DamageTypeTags: only the members Fenvilia uses.
package net.minecraft.tags;

public class DamageTypeTags {
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_PROJECTILE = TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("is_projectile"));
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_FIRE = TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("is_fire"));
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_EXPLOSION = TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("is_explosion"));
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_DROWNING = TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("is_drowning"));
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_SHIELD = TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("bypasses_shield"));
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_INVULNERABILITY = TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("bypasses_invulnerability"));
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_ARMOR = TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("bypasses_armor"));
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_COOLDOWN = TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("bypasses_cooldown"));
}
