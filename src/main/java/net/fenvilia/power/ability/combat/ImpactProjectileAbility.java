/*
 * Fires a native Palladium projectile on each enabled server tick while making its block and
 * entity hit actions carry the caster's identity. The stored projectile settings are copied, and
 * each non-empty hit action list is replaced by a single fenvilia:position_actions entry holding
 * the caster UUID and the original actions. A ProjectileAbility built from that data then does the
 * spawning. Only when it reports a spawn do launch_actions run and the charge attachment reset.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ProjectileAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Native Palladium projectile emitter whose hit actions are wrapped with the caster as owner.
 */
public final class ImpactProjectileAbility extends Ability {
    /**
     * The projectile field is required; an empty consume_attachment, the default, means no
     * attachment is reset.
     */
    public static final MapCodec<ImpactProjectileAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ProjectileAbility.CODEC.fieldOf("projectile").forGetter(a -> a.projectile),
            Codec.STRING.optionalFieldOf("consume_attachment", "").forGetter(a -> a.consumeAttachment),
            Action.LIST_CODEC.optionalFieldOf("launch_actions", List.of()).forGetter(a -> a.launchActions),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, ImpactProjectileAbility::new));

    private final ProjectileAbility projectile;
    private final String consumeAttachment;
    private final List<Action> launchActions;

    public ImpactProjectileAbility(ProjectileAbility projectile, String consumeAttachment, List<Action> launchActions,
            AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.projectile = projectile;
        this.consumeAttachment = consumeAttachment;
        this.launchActions = List.copyOf(launchActions);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.IMPACT_PROJECTILE.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Returns true without spawning anything on the client or while disabled.
        if (!enabled || entity.level().isClientSide())
            return true;

        // Working on a copy keeps the stored settings untouched, so each tick wraps the original
        // lists once instead of nesting wrappers left by earlier ticks.
        CompoundTag data = projectile.entityData.copy();
        for (String key : new String[]{"block_hit_actions", "entity_hit_actions"}) {
            ListTag actions = data.getListOrEmpty(key);
            if (actions.isEmpty())
                continue;

            // The result for a key is a one-element list holding type fenvilia:position_actions,
            // owner set to the caster UUID string, and a copy of the original actions.
            CompoundTag wrapper = new CompoundTag();
            wrapper.putString("type", "fenvilia:position_actions");
            wrapper.putString("owner", entity.getUUID().toString());
            wrapper.put("actions", actions.copy());

            ListTag wrapped = new ListTag();
            wrapped.add(wrapper);
            data.put(key, wrapped);
        }

        // A new ProjectileAbility is built per call because its entity data now carries this
        // caster's UUID; properties, state and energy usages are taken from this ability.
        ProjectileAbility std = new ProjectileAbility(projectile.entityType,
                data, projectile.inaccuracy, projectile.velocity,
                projectile.swingingArm, projectile.ignorePlayerMovement,
                projectile.offset, getProperties(), getStateManager(), getEnergyBarUsages());

        // Passes enabled as true because disabled calls already returned; the result is treated as
        // whether a projectile spawned and is also what this method returns.
        boolean spawned = std.tick(entity, instance, true);

        if (spawned) {
            Action.runList(launchActions, DataContext.forAbility(entity, instance));
            // The attachment is set to 0 only after a successful spawn, so a failed launch keeps
            // the stored charge.
            if (!consumeAttachment.isEmpty())
                PlayerAttachments.set(entity, consumeAttachment, 0);
        }

        return spawned;
    }

    public static final class Serializer extends FenviliaAbilitySerializer<ImpactProjectileAbility> {
        public MapCodec<ImpactProjectileAbility> codec() { return CODEC; }

        public void addDocumentation(CodecDocumentationBuilder<Ability, ImpactProjectileAbility> b, HolderLookup.Provider p) {
            b.setDescription("Native Palladium projectile. Hit actions retain the actual caster for damage attribution, self-exclusion and block-protection events, on block and entity hits alike.");
            b.add("projectile", SettingType.simple("projectile"), "Native projectile settings, without type. Compose position_actions/area_impact and native visual/sound actions.");
            b.addOptional("consume_attachment", TYPE_STRING, "Optional integer charge attachment cleared only after the projectile spawns. Avoids independent reset-action ordering races.", "");
            b.addOptional("launch_actions", SettingType.simple("actions"), "Actions run on the caster immediately after a successful projectile launch.", List.of());
        }
    }
}
