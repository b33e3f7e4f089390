/*
 * Lets a player inject a serum, into themselves while crouching or otherwise into a living entity
 * they are looking at within two blocks. The work happens once in firstTick on the server.
 * Choosing and applying the serum is left to SerumService.inject, which receives the injecting
 * player and the target. The codec carries only the shared ability fields, and the nested
 * Serializer registers it with a short description.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumService;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;
import net.threetag.palladium.util.EntityUtil;

public final class UseSerumAbility extends Ability {
    public static final MapCodec<UseSerumAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, UseSerumAbility::new));

    public UseSerumAbility(AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.USE_SERUM.get(); }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Non-player users and the client do nothing. The pattern match binds the player who acts
        // as the injector in both branches.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        if (player.isCrouching()) {
            // Crouching always targets the user and skips the ray trace.
            SerumService.inject(player, player);
        } else {
            Vec3 eye = player.getEyePosition();
            // The ray ends two blocks along the look direction from the eye, the same reach passed
            // as the entity distance below.
            Vec3 end = eye.add(player.getLookAngle().scale(2D));
            // Blocks are clipped by their collision shapes and fluids are ignored. The filter
            // admits only living entities as candidates.
            HitResult hit = EntityUtil.rayTraceWithEntities(player, eye, end, 2D,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, candidate -> candidate instanceof LivingEntity);
            // A block hit, a miss or any non-living result leaves the ability with no effect.
            if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity target) {
                SerumService.inject(player, target);
            }
        }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<UseSerumAbility> {
        @Override public MapCodec<UseSerumAbility> codec() { return CODEC; }
        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, UseSerumAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Injects the held registered serum into self while crouching, otherwise a living target within two blocks.");
        }
    }
}
