// Stand-in for Minecraft's DamageTypes: only the members Fenvilia uses.
package net.minecraft.world.damagesource;

/**
 * Only these keys exist here, and nothing registers a DamageType under them, unlike the game,
 * whose bootstrap registers each type with its message id, scaling and exhaustion; until one is
 * registered, DamageSources builds sources of such a key on a holder that knows only the key.
 */
public class DamageTypes {
    public static final net.minecraft.resources.ResourceKey<DamageType> GENERIC_KILL = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("generic_kill"));

    public static final net.minecraft.resources.ResourceKey<DamageType> FALLING_BLOCK = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("falling_block"));
    public static final net.minecraft.resources.ResourceKey<DamageType> GENERIC = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("generic"));
    public static final net.minecraft.resources.ResourceKey<DamageType> STING = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("sting"));
    public static final net.minecraft.resources.ResourceKey<DamageType> PLAYER_ATTACK = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("player_attack"));
    public static final net.minecraft.resources.ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("mob_attack_no_aggro"));
    public static final net.minecraft.resources.ResourceKey<DamageType> MOB_ATTACK = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("mob_attack"));
    public static final net.minecraft.resources.ResourceKey<DamageType> LIGHTNING_BOLT = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("lightning_bolt"));
    public static final net.minecraft.resources.ResourceKey<DamageType> DROWN = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("drown"));
    public static final net.minecraft.resources.ResourceKey<DamageType> FREEZE = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("freeze"));
    public static final net.minecraft.resources.ResourceKey<DamageType> IN_WALL = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("in_wall"));
    public static final net.minecraft.resources.ResourceKey<DamageType> IN_FIRE = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("in_fire"));
    public static final net.minecraft.resources.ResourceKey<DamageType> ON_FIRE = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("on_fire"));
    public static final net.minecraft.resources.ResourceKey<DamageType> LAVA = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("lava"));
    public static final net.minecraft.resources.ResourceKey<DamageType> HOT_FLOOR = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("hot_floor"));
    public static final net.minecraft.resources.ResourceKey<DamageType> FELL_OUT_OF_WORLD = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("fell_out_of_world"));
    public static final net.minecraft.resources.ResourceKey<DamageType> FALL = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("fall"));
    public static final net.minecraft.resources.ResourceKey<DamageType> ARROW = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("arrow"));
    public static final net.minecraft.resources.ResourceKey<DamageType> EXPLOSION = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.Identifier.withDefaultNamespace("explosion"));
}
