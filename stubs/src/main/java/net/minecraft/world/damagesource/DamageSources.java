// Stand-in for Minecraft's DamageSources: only the members Fenvilia uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/** Makes the damage sources of the common damage types. */
public class DamageSources {
    /** Damage that kills outright, such as /kill. */
    public DamageSource genericKill() {
        return new DamageSource(type(DamageTypes.GENERIC_KILL));
    }

    /** Damage with no source entity. */
    public DamageSource generic() {
        return new DamageSource(type(DamageTypes.GENERIC));
    }

    /** A melee hit by a mob. */
    public DamageSource mobAttack(net.minecraft.world.entity.LivingEntity mob) {
        return new DamageSource(type(DamageTypes.MOB_ATTACK), mob);
    }

    /** A melee hit by a player. */
    public DamageSource playerAttack(net.minecraft.world.entity.player.Player player) {
        return new DamageSource(type(DamageTypes.PLAYER_ATTACK), player);
    }

    /** A lightning strike. */
    public DamageSource lightningBolt() {
        return new DamageSource(type(DamageTypes.LIGHTNING_BOLT));
    }

    /** Running out of air under water. */
    public DamageSource drown() {
        return new DamageSource(type(DamageTypes.DROWN));
    }

    /** Freezing through in powder snow. */
    public DamageSource freeze() {
        return new DamageSource(type(DamageTypes.FREEZE));
    }

    /** Hitting the ground after a fall. */
    public DamageSource fall() {
        return new DamageSource(type(DamageTypes.FALL));
    }

    /** Falling below the bottom of the world. */
    public DamageSource fellOutOfWorld() {
        return new DamageSource(type(DamageTypes.FELL_OUT_OF_WORLD));
    }

    /** A falling block landing on the victim. */
    public DamageSource fallingBlock(Entity block) {
        return new DamageSource(type(DamageTypes.FALLING_BLOCK), block);
    }
    /** Standing in a fire block. */
    public DamageSource inFire() {
        return new DamageSource(type(DamageTypes.IN_FIRE));
    }

    /** Burning. */
    public DamageSource onFire() {
        return new DamageSource(type(DamageTypes.ON_FIRE));
    }

    /** Being in lava. */
    public DamageSource lava() {
        return new DamageSource(type(DamageTypes.LAVA));
    }
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registries) {
        this.damageTypes = registries.lookupOrThrow(Registries.DAMAGE_TYPE);
    }

    /**
     * The registered damage type of {@code key}; while the type is not registered, a holder that
     * knows only its key.
     */
    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        // An unregistered key gives a holder with no value in this stub; Minecraft's DamageSources
        // looks the type up with getOrThrow and throws.
        return damageTypes.get(key.identifier()).<Holder<DamageType>>map(holder -> holder)
                .orElseGet(() -> new Holder.Reference<>(key, null));
    }

    /** An arrow's hit, shot by {@code owner} (the arrow itself when it has none). */
    public DamageSource arrow(net.minecraft.world.entity.projectile.arrow.AbstractArrow arrow, Entity owner) {
        return new DamageSource(type(DamageTypes.ARROW), arrow, owner);
    }

    /** An explosion set off by {@code direct} on behalf of {@code causing}; either may be null. */
    public DamageSource explosion(Entity direct, Entity causing) {
        // Always EXPLOSION in this stub; Minecraft uses PLAYER_EXPLOSION when both entities are
        // given.
        return new DamageSource(type(DamageTypes.EXPLOSION), direct, causing);
    }
}
