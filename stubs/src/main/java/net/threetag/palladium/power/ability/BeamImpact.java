// Stand-in for Palladium's BeamImpact: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.context.DataContextKeys;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;

/**
 * What a beam or blast does where it hits: damage of a damage type to a hit entity (setting it on
 * fire for some seconds), and actions run for entity and block hits.
 */
public record BeamImpact(FloatValueHolder damage, ResourceKey<DamageType> damageType, FloatValueHolder maxDistance,
                         int fireSeconds, boolean spawnFire, boolean knockback,
                         List<Action> entityHitActions, List<Action> blockHitActions) {

    private static final Codec<ResourceKey<DamageType>> DAMAGE_TYPE_CODEC = Identifier.CODEC.xmap(
            id -> ResourceKey.create(Registries.DAMAGE_TYPE, id), ResourceKey::identifier);

    /** The impact's fields, read inline among the ability's own settings (damage_type is required). */
    public static final MapCodec<BeamImpact> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            FloatValueHolder.CODEC.optionalFieldOf("damage", FloatValueHolder.ZERO).forGetter(BeamImpact::damage),
            DAMAGE_TYPE_CODEC.fieldOf("damage_type").forGetter(BeamImpact::damageType),
            FloatValueHolder.CODEC.optionalFieldOf("max_distance", new FloatValueHolder(30)).forGetter(BeamImpact::maxDistance),
            Codec.INT.optionalFieldOf("set_on_fire_seconds", 0).forGetter(BeamImpact::fireSeconds),
            Codec.BOOL.optionalFieldOf("spawn_fire", false).forGetter(BeamImpact::spawnFire),
            Codec.BOOL.optionalFieldOf("knockback", false).forGetter(BeamImpact::knockback),
            Action.LIST_CODEC.optionalFieldOf("entity_hit_actions", List.of()).forGetter(BeamImpact::entityHitActions),
            Action.LIST_CODEC.optionalFieldOf("block_hit_actions", List.of()).forGetter(BeamImpact::blockHitActions)
    ).apply(i, BeamImpact::new));

    /** The damage source the impact deals for its owner. */
    public DamageSource createDamageSource(LivingEntity owner) {
        return new DamageSource(owner.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(this.damageType), owner);
    }

    /** Applies the impact of the beam {@code beamId} fired by {@code owner} at the hit (server only). */
    public void apply(LivingEntity owner, AbilityInstance<?> instance, HitResult hit, Identifier beamId) {
        if (!(owner.level() instanceof ServerLevel level) || hit == null || hit.getType() == HitResult.Type.MISS) return;
        DataContext context = DataContext.forAbility(owner, instance);
        if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() != owner) {
            var target = entityHit.getEntity();
            float amount = this.damage.get(context);
            if (amount > 0) target.hurtServer(level, createDamageSource(owner), amount);
            if (this.fireSeconds > 0) target.igniteForTicks(this.fireSeconds * 20);
            Action.runList(this.entityHitActions, DataContext.forEntity(target).with(DataContextKeys.SOURCE, owner)
                    .with(DataContextKeys.POSITION, hit.getLocation()));
        } else if (hit instanceof BlockHitResult blockHit) {
            Action.runList(this.blockHitActions, DataContext.forEntity(owner).with(DataContextKeys.BLOCK_POS, blockHit.getBlockPos())
                    .with(DataContextKeys.POSITION, hit.getLocation()));
        }
    }
}
