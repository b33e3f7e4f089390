/*
 * Destroys the block in the user's line of sight on every enabled server tick. It casts a 75-block
 * ray from the eyes along the look direction and hands the first block hit to BlockDestruction,
 * using the configured strength and policy. An entity that is hit first ends the ray without
 * destroying anything. The static destroyHit applies the same destruction to an existing hit
 * result using the default strength and policy. Ticks do nothing on the client, while the ability
 * is disabled, or when BlockDestruction.enabled is false for the level.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.util.EntityUtil;

/** Ray-traced block destruction along the user's line of sight. */
public final class OcularDestructionAbility extends Ability {
    /** Just below obsidian's hardness of 50, so obsidian is excluded. */
    public static final float DEFAULT_STRENGTH = Math.nextDown(50.0F);
    /**
     * Serves both as the codec default and as the policy for destroyHit, so the two paths share
     * the same limits unless data overrides policy.
     */
    public static final DestructionPolicy DEFAULT_POLICY = new DestructionPolicy(false, false, 1, 0.25F);

    /**
     * Strength must be non-negative and has no upper bound. Both fields fall back to the defaults
     * when absent.
     */
    public static final MapCodec<OcularDestructionAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.floatRange(0.0F, Float.MAX_VALUE).optionalFieldOf("strength", DEFAULT_STRENGTH)
                    .forGetter(a -> a.strength),
            DestructionPolicy.CODEC.optionalFieldOf("policy", DEFAULT_POLICY).forGetter(a -> a.policy),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, OcularDestructionAbility::new));

    private final float strength;
    private final DestructionPolicy policy;

    public OcularDestructionAbility(float strength, DestructionPolicy policy,
                                    AbilityProperties properties, AbilityStateManager state,
                                    List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.strength = strength;
        this.policy = policy;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.OCULAR_DESTRUCTION.get();
    }

    /** Destroys the hit block with the default strength and policy; entity hits are ignored. */
    public static boolean destroyHit(ServerLevel level, LivingEntity owner, HitResult hit) {
        // The type check also rejects miss results, which are BlockHitResult instances with type
        // MISS. In that case the method returns false without calling destroy; otherwise it
        // returns destroy's own result.
        return hit instanceof BlockHitResult result
                && result.getType() == HitResult.Type.BLOCK
                && BlockDestruction.destroy(level, owner, result.getBlockPos(),
                DEFAULT_STRENGTH, DEFAULT_POLICY);
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // The cheap enabled check comes first. The pattern binding supplies the ServerLevel that
        // both the gate and the destroy call need.
        if (!enabled || !(entity.level() instanceof ServerLevel level)
                || !BlockDestruction.enabled(level)) {
            return true;
        }
        // The end point is the eye position plus the look vector scaled to 75, and the same 75 is
        // passed as the distance limit. The always-true filter lets any entity stop the ray.
        // Fluids are ignored, so water does not block it.
        Vec3 start = entity.getEyePosition();
        HitResult hit = EntityUtil.rayTraceWithEntities(entity, start,
                start.add(entity.getLookAngle().scale(75.0)), 75.0,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, candidate -> true);
        // This repeats destroyHit's filter but uses this instance's strength and policy instead of
        // the defaults.
        if (hit instanceof BlockHitResult result && result.getType() == HitResult.Type.BLOCK) {
            BlockDestruction.destroy(level, entity, result.getBlockPos(), strength, policy);
        }
        // Returns true on every path, including the early exits.
        return true;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<OcularDestructionAbility> {
        public MapCodec<OcularDestructionAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, OcularDestructionAbility> builder, HolderLookup.Provider registries) {
            builder.setDescription("Ray-traced laser destruction through the shared hardness/protection system. Stops at entities. Default strength is immediately below obsidian (50).");
            builder.add("strength", TYPE_FLOAT, "Maximum block hardness; default 49.999996 (obsidian is excluded).");
            builder.add("policy", SettingType.simple("object"), "Shared destruction policy: drops, negative hardness, block/particle limits.");
        }
    }
}
