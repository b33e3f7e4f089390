/*
 * Fires a Stockpile-charged projectile: on its first tick on the server, while the Stockpile is
 * active for the entity, it takes the configured projectile, strips the projectile's own damage
 * and knockback, and attaches one impact action scaled by the strength stored for the chosen body
 * part. The impact uses a plateau falloff when a positive maximum radius is set, and the plain
 * fired action otherwise. The launch itself is delegated to a freshly built native projectile
 * ability that shares this ability's properties, state manager and energy bar usages.
 */
package net.fenvilia.power.stockpile;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ProjectileAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class StockpileProjectileAbility extends Ability {
    /**
     * Both optional numbers default to zero, and zero radius selects the plain fired impact in
     * firstTick; the ranges reject radii above 32 and damage above 1000 at decode time.
     */
    public static final MapCodec<StockpileProjectileAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ProjectileAbility.CODEC.fieldOf("projectile").forGetter(ability -> ability.projectile),
            StockpileImpactAction.CODEC.codec().fieldOf("impact").forGetter(ability -> ability.impact),
            Codec.STRING.optionalFieldOf("body_part", "arm_right").forGetter(ability -> ability.part),
            Codec.doubleRange(0, 32).optionalFieldOf("max_radius", 0.0).forGetter(ability -> ability.maxRadius),
            Codec.floatRange(0, 1000).optionalFieldOf("max_damage", 0f).forGetter(ability -> ability.maxDamage),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, StockpileProjectileAbility::new));

    private final ProjectileAbility projectile;
    private final StockpileImpactAction impact;
    private final String part;
    private final double maxRadius;
    private final float maxDamage;

    public StockpileProjectileAbility(ProjectileAbility projectile, StockpileImpactAction impact, String part, double maxRadius, float maxDamage, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.projectile = projectile;
        this.impact = impact;
        this.part = part;
        this.maxRadius = maxRadius;
        this.maxDamage = maxDamage;
    }

    @Override
    public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.STOCKPILE_PROJECTILE.get(); }

    /**
     * The client side is skipped so the projectile is only spawned by the server, and nothing
     * fires unless StockpileService reports the entity as active.
     */
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide() || !StockpileService.active(entity)) return;
        // The configured tag is copied so the per-shot edits below never change the shared
        // projectile settings.
        CompoundTag data = projectile.entityData.copy();
        // Damage and knockback are zeroed so that all of the hit's effect comes from the Stockpile
        // impact action.
        data.putFloat("damage", 0f);
        data.putFloat("knockback_strength", 0f);
        float strength = (float) StockpileService.strength(entity, part);
        Action action = maxRadius > 0 ? impact.plateau(entity, strength, maxRadius, maxDamage) : impact.fired(entity, strength);
        // The single action is encoded into NBT with the entity's registry access, so
        // registry-backed parts of the action can be written into the projectile's entity data.
        Tag actions = Action.LIST_CODEC.encodeStart(entity.registryAccess().createSerializationContext(NbtOps.INSTANCE), List.of(action)).getOrThrow();
        data.put("entity_hit_actions", actions);
        // Block hits get their own copy so the two tags are separate instances inside the
        // compound.
        data.put("block_hit_actions", actions.copy());
        // A new projectile ability is built per shot, because the hit actions depend on the
        // current strength and cannot be stored in the shared configuration.
        new ProjectileAbility(projectile.entityType, data, projectile.inaccuracy, projectile.velocity,
                projectile.swingingArm, projectile.ignorePlayerMovement, projectile.offset,
                getProperties(), getStateManager(), getEnergyBarUsages()).tick(entity, instance, true);
    }

    public static final class Serializer extends FenviliaAbilitySerializer<StockpileProjectileAbility> {
        public MapCodec<StockpileProjectileAbility> codec() { return CODEC; }

        public void addDocumentation(CodecDocumentationBuilder<Ability, StockpileProjectileAbility> builder, HolderLookup.Provider registries) {
            builder.add("projectile", SettingType.simple("JSON object"), "Projectile configuration emitted by this ability.");
            builder.add("impact", SettingType.simple("JSON object"), "Impact action configuration.");
            builder.addOptional("body_part", SettingType.simple("String"), "Body part supplying the stockpiled impact.");
            builder.addOptional("max_radius", SettingType.simple("Number"), "Maximum effect radius in blocks.");
            builder.addOptional("max_damage", SettingType.simple("Number"), "Maximum damage applied by this ability.");
            builder.setDescription("Native Palladium projectile with shooter UUID and per-limb Stockpile strength attached to its impact action. Native projectile settings, particles and lifetimes are configured in projectile; area/destruction/actions in impact.");
        }
    }
}
