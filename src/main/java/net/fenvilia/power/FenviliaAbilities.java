/*
 * Declares Fenvilia's deferred registers for Palladium's serializer registries (abilities,
 * actions, conditions, costs, values, key bind types and enabling handlers) and one register of
 * item data component types, with a typed DeferredHolder for each entry. Every field initializes
 * when the class loads, but a holder resolves only after register(IEventBus) has attached its
 * register to the mod bus and that registry's event has run. register also sets up static event
 * hooks in many ability classes, queues a common-setup step that widens the armor attribute's cap,
 * and calls AttachmentChanges.clear() each time a server stops. documentationName maps an ability
 * serializer back to its id to build a readable label.
 */
package net.fenvilia.power;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.cybernetics.EquipmentBayAbility;
import net.fenvilia.cybernetics.psychosis.EpisodeEffectAction;
import net.fenvilia.cybernetics.psychosis.PsychosisBehaviourAction;
import net.fenvilia.mixin.RangedAttributeAccessor;
import net.fenvilia.power.ability.AgilityLeapAbility;
import net.fenvilia.power.ability.AttachmentAttributeAbility;
import net.fenvilia.power.ability.AttachmentToggleAbility;
import net.fenvilia.power.ability.AttachmentUpgradeAbility;
import net.fenvilia.power.ability.AttributeCapAbility;
import net.fenvilia.power.ability.BoundedAttributeBonusAbility;
import net.fenvilia.power.ability.ChargeMeterAbility;
import net.fenvilia.power.ability.DuplicationAbility;
import net.fenvilia.power.ability.GeneticRecoveryAbility;
import net.fenvilia.power.ability.HarvestHandsAbility;
import net.fenvilia.power.ability.ImplantSelectorAbility;
import net.fenvilia.power.ability.ImplanterAbility;
import net.fenvilia.power.ability.LimbLossAbility;
import net.fenvilia.power.ability.MeleeSwingAbility;
import net.fenvilia.power.ability.ModelAnimationAbility;
import net.fenvilia.power.ability.ModifyStaminaRegenAbility;
import net.fenvilia.power.ability.OcularDestructionAbility;
import net.fenvilia.power.ability.OpenQuiverAbility;
import net.fenvilia.power.ability.PhysiologyAbility;
import net.fenvilia.power.ability.PreciseBlastAbility;
import net.fenvilia.power.ability.QuiverSelectorAbility;
import net.fenvilia.power.ability.RandomAttachmentAbility;
import net.fenvilia.power.ability.ResourceRecoveryAbility;
import net.fenvilia.power.ability.SelectStaminaPathAbility;
import net.fenvilia.power.ability.SolarAbsorptionAbility;
import net.fenvilia.power.ability.StaminaAbility;
import net.fenvilia.power.ability.StaminaCostAbility;
import net.fenvilia.power.ability.StaminaExhaustionAbility;
import net.fenvilia.power.ability.StaminaRestoreAbility;
import net.fenvilia.power.ability.TypedBeamAbility;
import net.fenvilia.power.ability.UseSerumAbility;
import net.fenvilia.power.ability.ValidatedModeSwitchAbility;
import net.fenvilia.power.ability.ai.MobCombatControllerAbility;
import net.fenvilia.power.ability.ai.MobSpaceTimeAbility;
import net.fenvilia.power.ability.combat.ArrowCatchAbility;
import net.fenvilia.power.ability.combat.AutoInterceptAbility;
import net.fenvilia.power.ability.combat.BlockDestructionAbility;
import net.fenvilia.power.ability.combat.BlockHoldAbility;
import net.fenvilia.power.ability.combat.BreathAbility;
import net.fenvilia.power.ability.combat.ClawDestructionAbility;
import net.fenvilia.power.ability.combat.CryogenicAbility;
import net.fenvilia.power.ability.combat.CryogenicImpactAction;
import net.fenvilia.power.ability.combat.DamageActionsAbility;
import net.fenvilia.power.ability.combat.DamageReductionAbility;
import net.fenvilia.power.ability.combat.DisarmAbility;
import net.fenvilia.power.ability.combat.EvasionAbility;
import net.fenvilia.power.ability.combat.FluidImpactAction;
import net.fenvilia.power.ability.combat.ImpactLaunchAbility;
import net.fenvilia.power.ability.combat.ImpactProjectileAbility;
import net.fenvilia.power.ability.combat.ItemThrowAbility;
import net.fenvilia.power.ability.combat.KineticStrikeAbility;
import net.fenvilia.power.ability.combat.MeleeCounterAbility;
import net.fenvilia.power.ability.combat.MeleeItemTagEffectsAbility;
import net.fenvilia.power.ability.combat.PermafrostAbility;
import net.fenvilia.power.ability.combat.PrecisionAbility;
import net.fenvilia.power.ability.combat.ProjectileHoldAbility;
import net.fenvilia.power.ability.combat.ProjectileReflectionAbility;
import net.fenvilia.power.ability.combat.ProjectileTimeScaleAbility;
import net.fenvilia.power.ability.combat.RicochetAssistAbility;
import net.fenvilia.power.ability.combat.ScaledProjectileAbility;
import net.fenvilia.power.ability.combat.ShieldBlockAbility;
import net.fenvilia.power.ability.combat.SpatialAwarenessAbility;
import net.fenvilia.power.ability.combat.StrengthDamageAbility;
import net.fenvilia.power.ability.combat.SummonAllyAbility;
import net.fenvilia.power.ability.combat.TargetHoldAbility;
import net.fenvilia.power.ability.combat.TargetLockAbility;
import net.fenvilia.power.ability.combat.TelekineticPulseAbility;
import net.fenvilia.power.ability.combat.TimeDilationAbility;
import net.fenvilia.power.ability.combat.VortexAbility;
import net.fenvilia.power.ability.combat.WeaponAbility;
import net.fenvilia.power.ability.genetics.BiologicalInteractionAbility;
import net.fenvilia.power.ability.genetics.BreedingReadyAbility;
import net.fenvilia.power.ability.genetics.CopyPowerAbility;
import net.fenvilia.power.ability.genetics.DevelopmentProgressAbility;
import net.fenvilia.power.ability.genetics.GeneExtractorAbility;
import net.fenvilia.power.ability.genetics.GeneticAnalyzerAbility;
import net.fenvilia.power.ability.genetics.GeneticDefectAbility;
import net.fenvilia.power.ability.genetics.GeneticIsolatorAbility;
import net.fenvilia.power.ability.genetics.PowerManipulationAbility;
import net.fenvilia.power.ability.genetics.PowerTransferAbility;
import net.fenvilia.power.ability.genetics.WeaknessAbility;
import net.fenvilia.power.ability.movement.CameraOffsetAbility;
import net.fenvilia.power.ability.movement.DimensionAnchorAbility;
import net.fenvilia.power.ability.movement.DirectedMotionAbility;
import net.fenvilia.power.ability.movement.DynamicLeapAbility;
import net.fenvilia.power.ability.movement.GroundFrictionAbility;
import net.fenvilia.power.ability.movement.HitboxScaleAbility;
import net.fenvilia.power.ability.movement.JumpImpulseAbility;
import net.fenvilia.power.ability.movement.LockRotationAbility;
import net.fenvilia.power.ability.movement.MultiJumpActionsAbility;
import net.fenvilia.power.ability.movement.SpatialPortalAbility;
import net.fenvilia.power.ability.movement.SprintLeapAbility;
import net.fenvilia.power.ability.movement.TeleportAbility;
import net.fenvilia.power.ability.movement.ZoomAbility;
import net.fenvilia.power.ability.regeneration.RegenerationBodyAbility;
import net.fenvilia.power.ability.utility.AppearanceIdentityAbility;
import net.fenvilia.power.ability.utility.BlackHoleAbility;
import net.fenvilia.power.ability.utility.BlockAbsorptionAbility;
import net.fenvilia.power.ability.utility.BlockTransparencyAbility;
import net.fenvilia.power.ability.utility.ConsumeCyberneticOnDeathAbility;
import net.fenvilia.power.ability.utility.CreationAbility;
import net.fenvilia.power.ability.utility.CyberneticStationAbility;
import net.fenvilia.power.ability.utility.DimensionalStorageAbility;
import net.fenvilia.power.ability.utility.DistanceManipulationAbility;
import net.fenvilia.power.ability.utility.EntityFormAbility;
import net.fenvilia.power.ability.utility.EntityScanAbility;
import net.fenvilia.power.ability.utility.ExperienceBonusAbility;
import net.fenvilia.power.ability.utility.ExperienceTransferAbility;
import net.fenvilia.power.ability.utility.HeldSoundAbility;
import net.fenvilia.power.ability.utility.MaterialConversionAbility;
import net.fenvilia.power.ability.utility.MobDetectionAbility;
import net.fenvilia.power.ability.utility.MotorSkillAbility;
import net.fenvilia.power.ability.utility.MovementLockAbility;
import net.fenvilia.power.ability.utility.PetOwnershipAbility;
import net.fenvilia.power.ability.utility.PreventAbilityInputAbility;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.ability.utility.ProjectileTrajectoryAbility;
import net.fenvilia.power.ability.utility.RaytraceEffectsAbility;
import net.fenvilia.power.ability.utility.RedstoneSightAbility;
import net.fenvilia.power.ability.utility.RemoteRedstoneAbility;
import net.fenvilia.power.ability.utility.RemoveEffectsAbility;
import net.fenvilia.power.ability.utility.RestraintAbility;
import net.fenvilia.power.ability.utility.ScentTrackerAbility;
import net.fenvilia.power.ability.utility.SoundDetectionAbility;
import net.fenvilia.power.ability.utility.SpatialFoldingAbility;
import net.fenvilia.power.ability.utility.SpatialManipulationAbility;
import net.fenvilia.power.ability.utility.TemporalHistoryAbility;
import net.fenvilia.power.ability.utility.TemporalTechniqueAbility;
import net.fenvilia.power.ability.utility.VisibleArmsAbility;
import net.fenvilia.power.ability.utility.WorldTimeRateAbility;
import net.fenvilia.power.action.AreaImpactAction;
import net.fenvilia.power.action.ChainReactionAction;
import net.fenvilia.power.action.CrushingDamageAction;
import net.fenvilia.power.action.DevicePulseAction;
import net.fenvilia.power.action.EvolveSpecialPowerAction;
import net.fenvilia.power.action.HurtEquipmentAction;
import net.fenvilia.power.action.PersonalSoundAction;
import net.fenvilia.power.action.PositionActionsAction;
import net.fenvilia.power.action.ResetBreedingCooldownAction;
import net.fenvilia.power.action.ThermalWorldAction;
import net.fenvilia.power.adaptation.AdaptationAbility;
import net.fenvilia.power.appendage.BiologicalTetherAbility;
import net.fenvilia.power.appendage.MechanicalArmActions;
import net.fenvilia.power.appendage.MechanicalArmControlAbility;
import net.fenvilia.power.appendage.MechanicalArmInputAbility;
import net.fenvilia.power.appendage.MechanicalArmLocomotion;
import net.fenvilia.power.appendage.MechanicalArmsAbility;
import net.fenvilia.power.appendage.SurfaceClimbAbility;
import net.fenvilia.power.condition.AbilityRangeCondition;
import net.fenvilia.power.condition.AbilityStateCondition;
import net.fenvilia.power.condition.CyberneticInstalledCondition;
import net.fenvilia.power.condition.EffectLevelCondition;
import net.fenvilia.power.condition.EntityOrBlockTargetCondition;
import net.fenvilia.power.condition.EquipmentOrEntityTagCondition;
import net.fenvilia.power.condition.HandStateCondition;
import net.fenvilia.power.condition.HealthPercentCondition;
import net.fenvilia.power.condition.IntervalCondition;
import net.fenvilia.power.condition.LivingFormCondition;
import net.fenvilia.power.condition.MobInCombatCondition;
import net.fenvilia.power.condition.ReactorPoweredCondition;
import net.fenvilia.power.condition.ShiftDownCondition;
import net.fenvilia.power.condition.SkillpointProgressCondition;
import net.fenvilia.power.condition.StaminaAvailableCondition;
import net.fenvilia.power.condition.SuitPoweredCondition;
import net.fenvilia.power.condition.TemporalFieldActiveCondition;
import net.fenvilia.power.condition.WeaponStateCondition;
import net.fenvilia.power.cost.FreeCost;
import net.fenvilia.power.cost.PotentialRewardCost;
import net.fenvilia.power.dismantle.DismantleAbility;
import net.fenvilia.power.electrokinesis.ElectricalStreamAbility;
import net.fenvilia.power.electrokinesis.EnergyTransferAbility;
import net.fenvilia.power.enabling.ConditionalKeyBindEnablingHandler;
import net.fenvilia.power.enabling.CyberneticKeyBindEnablingHandler;
import net.fenvilia.power.enabling.ScrollKeyBind;
import net.fenvilia.power.exosuit.ArmLaserBeamAbility;
import net.fenvilia.power.exosuit.ExosuitUpgradeCost;
import net.fenvilia.power.exosuit.FlamethrowerAbility;
import net.fenvilia.power.exosuit.MissileAbility;
import net.fenvilia.power.exosuit.RepulsorAbility;
import net.fenvilia.power.exosuit.SuitBeamAbility;
import net.fenvilia.power.exosuit.SuitPowerAbility;
import net.fenvilia.power.stockpile.StockpileAbility;
import net.fenvilia.power.stockpile.StockpileImpactAction;
import net.fenvilia.power.stockpile.StockpileProjectileAbility;
import net.fenvilia.power.value.AttachmentProductValue;
import net.fenvilia.power.value.CachedAmountValue;
import net.fenvilia.power.value.CachedAnimationTimerValue;
import net.fenvilia.power.value.CurioDyeColorValue;
import net.fenvilia.power.value.ElectricalColorValue;
import net.fenvilia.weapon.BulletHitAction;
import net.fenvilia.weapon.ShockAction;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.cost.CostSerializer;
import net.threetag.palladium.logic.value.ValueSerializer;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.enabling.EnablingHandlerSerializer;
import net.threetag.palladium.power.ability.keybind.KeyBindTypeSerializer;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

/** Registers Fenvilia's ability, action, condition, cost, value, key bind and enabling serializers and data components. */
public final class FenviliaAbilities {
    /**
     * The class holds only static state and static methods, so the private constructor keeps it
     * from being instantiated.
     */
    private FenviliaAbilities() {}

    /**
     * Every id under this register becomes "fenvilia:<name>", and power data refers to abilities
     * by that id. Changing an id string breaks existing data even if the Java field name stays the
     * same.
     */
    private static final DeferredRegister<AbilitySerializer<?>> ABILITIES =
            DeferredRegister.create(PalladiumRegistryKeys.ABILITY_SERIALIZER, "fenvilia");
    /**
     * Each entry pairs an id path with a supplier. DeferredRegister calls the supplier during the
     * registry event, not when the class loads, so a Serializer constructor runs at registration
     * time and any exception it throws surfaces there. The holder's second type parameter is the
     * concrete serializer class, so other code gets a MotorSkillAbility.Serializer from get()
     * without a cast.
     */
    public static final DeferredHolder<AbilitySerializer<?>, MotorSkillAbility.Serializer> MOTOR_SKILL =
            ABILITIES.register("motor_skill", MotorSkillAbility.Serializer::new);
    /**
     * The mechanical arm serializers sit under three separate ids. Each one is its own registry
     * entry with its own holder, so data can name any of them on its own.
     */
    public static final DeferredHolder<AbilitySerializer<?>, MechanicalArmsAbility.Serializer> MECHANICAL_ARMS =
            ABILITIES.register("mechanical_arms", MechanicalArmsAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, MechanicalArmControlAbility.Serializer> MECHANICAL_ARM_CONTROL =
            ABILITIES.register("mechanical_arm_control", MechanicalArmControlAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, MechanicalArmInputAbility.Serializer> MECHANICAL_ARM_INPUT =
            ABILITIES.register("mechanical_arm_input", MechanicalArmInputAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, MovementLockAbility.Serializer> MOVEMENT_LOCK =
            ABILITIES.register("movement_lock", MovementLockAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, VisibleArmsAbility.Serializer> VISIBLE_ARMS =
            ABILITIES.register("visible_arms", VisibleArmsAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, HeldSoundAbility.Serializer> HELD_SOUND =
            ABILITIES.register("held_sound", HeldSoundAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, WorldTimeRateAbility.Serializer> WORLD_TIME_RATE =
            ABILITIES.register("world_time_rate", WorldTimeRateAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, TemporalHistoryAbility.Serializer> TEMPORAL_HISTORY =
            ABILITIES.register("temporal_history", TemporalHistoryAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, TemporalTechniqueAbility.Serializer> TEMPORAL_TECHNIQUE =
            ABILITIES.register("temporal_technique", TemporalTechniqueAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, PreventAbilityInputAbility.Serializer> PREVENT_ABILITY_INPUT =
            ABILITIES.register("prevent_ability_input", PreventAbilityInputAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, QuiverSelectorAbility.Serializer> QUIVER_SELECTOR =
            ABILITIES.register("quiver_selector", QuiverSelectorAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, OpenQuiverAbility.Serializer> OPEN_QUIVER =
            ABILITIES.register("open_quiver", OpenQuiverAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, TimeDilationAbility.Serializer> TIME_DILATION =
            ABILITIES.register("time_dilation", TimeDilationAbility.Serializer::new);
    /**
     * The id path repeats the field name in lower case, as most entries here do. Where the two
     * differ further down, data must use the id string, because nothing derives an id from a field
     * name.
     */
    public static final DeferredHolder<AbilitySerializer<?>, BoundedAttributeBonusAbility.Serializer> BOUNDED_ATTRIBUTE_BONUS =
            ABILITIES.register("bounded_attribute_bonus", BoundedAttributeBonusAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, AttributeCapAbility.Serializer> ATTRIBUTE_CAP =
            ABILITIES.register("attribute_cap", AttributeCapAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ChargeMeterAbility.Serializer> CHARGE_METER =
            ABILITIES.register("charge_meter", ChargeMeterAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ModelAnimationAbility.Serializer> MODEL_ANIMATION =
            ABILITIES.register("model_animation", ModelAnimationAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, AdaptationAbility.Serializer> ADAPTATION =
            ABILITIES.register("adaptation", AdaptationAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ResourceRecoveryAbility.Serializer> RESOURCE_RECOVERY =
            ABILITIES.register("resource_recovery", ResourceRecoveryAbility.Serializer::new);
    /**
     * Field name and id differ here. Data has to write "fenvilia:mob_space_time_technique"; a name
     * built from MOB_SPACE_TIME would not resolve.
     */
    public static final DeferredHolder<AbilitySerializer<?>, MobSpaceTimeAbility.Serializer> MOB_SPACE_TIME =
            ABILITIES.register("mob_space_time_technique", MobSpaceTimeAbility.Serializer::new);
    /**
     * Both mob-related serializers are imported from the ai subpackage, but they register into the
     * same ABILITIES register and namespace as every other ability. Package layout plays no part
     * in the id.
     */
    public static final DeferredHolder<AbilitySerializer<?>, MobCombatControllerAbility.Serializer> MOB_COMBAT_CONTROLLER =
            ABILITIES.register("mob_combat_controller", MobCombatControllerAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, StaminaCostAbility.Serializer> STAMINA_COST =
            ABILITIES.register("stamina_cost", StaminaCostAbility.Serializer::new);
    /**
     * The id follows the field name, not the class. Data that writes "fenvilia:electrokinesis"
     * gets EnergyTransferAbility's serializer, so renaming that class leaves the id and existing
     * data untouched.
     */
    public static final DeferredHolder<AbilitySerializer<?>, EnergyTransferAbility.Serializer> ELECTROKINESIS =
            ABILITIES.register("electrokinesis", EnergyTransferAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, SolarAbsorptionAbility.Serializer> SOLAR_ABSORPTION =
            ABILITIES.register("solar_absorption", SolarAbsorptionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, TelekineticPulseAbility.Serializer> TELEKINETIC_PULSE =
            ABILITIES.register("telekinetic_pulse", TelekineticPulseAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ProjectileHoldAbility.Serializer> PROJECTILE_HOLD =
            ABILITIES.register("projectile_hold", ProjectileHoldAbility.Serializer::new);

    /**
     * Builds a readable label for a serializer from its registry id by scanning this class's
     * ability register and comparing by identity. For "mob_space_time_technique" the path splits
     * into four words, each gets an upper-case first letter using the root locale, and the result
     * is "Mob Space Time Technique (fenvilia:mob_space_time_technique)". Serializers not
     * registered through ABILITIES, including those from other namespaces, fall through to their
     * class's simple name. The scan is linear over all entries and resolves each holder, so it may
     * only be called once the registry has been populated.
     */
    public static String documentationName(AbilitySerializer<?> serializer) {
        // getEntries() yields each holder registered through ABILITIES. Putting this method among
        // the field declarations changes nothing: any outside caller can reach it only after class
        // initialization has finished, and by then every entry above and below has been
        // registered.
        for (DeferredHolder<AbilitySerializer<?>, ? extends AbilitySerializer<?>> entry : ABILITIES.getEntries()) {
            // The comparison is by reference. Only the exact instance the register created
            // matches. Any other instance of the same Serializer class, built somewhere else, is
            // not found and drops to the simple-name fallback.
            if (entry.get() == serializer) {
                // The full id, namespace included, goes in the parentheses. For ZOOM that is
                // "fenvilia:zoom", while the title below is built only from the path "zoom".
                String id = entry.getId().toString();
                // Every underscore-separated segment needs at least one character, because
                // substring(0, 1) reads one, and all ids in this class meet that rule. Only the
                // first letter changes; the rest is kept. For "lose_random_limb" the segments
                // ["lose", "random", "limb"] become "Lose Random Limb". The root locale keeps "i"
                // mapping to "I" whatever the default locale is.
                String title = Arrays.stream(entry.getId().getPath().split("_"))
                        .map(word -> word.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + word.substring(1))
                        .collect(Collectors.joining(" "));
                // For LIMB_LOSS this gives "Lose Random Limb (fenvilia:lose_random_limb)". For
                // PRECISE_BLAST, whose id is "blast", it gives "Blast (fenvilia:blast)", so the
                // label reflects the id and not the field or class name.
                return title + " (" + id + ")";
            }
        }
        // getSimpleName drops the package and any enclosing class. A serializer that is a nested
        // class named Serializer, like those registered here, would therefore come back as just
        // "Serializer", with no hint of its enclosing ability.
        return serializer.getClass().getSimpleName();
    }
    /**
     * Registrations continue after documentationName. Their order in the file sets the order of
     * ABILITIES.getEntries(), and therefore how many entries documentationName checks before it
     * finds a match.
     */
    public static final DeferredHolder<AbilitySerializer<?>, DismantleAbility.Serializer> DISMANTLE =
            ABILITIES.register("dismantle", DismantleAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, CreationAbility.Serializer> CREATION =
            ABILITIES.register("creation", CreationAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, DimensionalStorageAbility.Serializer> DIMENSIONAL_STORAGE =
            ABILITIES.register("dimensional_storage", DimensionalStorageAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, GroundFrictionAbility.Serializer> GROUND_FRICTION =
            ABILITIES.register("ground_friction", GroundFrictionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, PermafrostAbility.Serializer> PERMAFROST =
            ABILITIES.register("permafrost", PermafrostAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ItemThrowAbility.Serializer> ITEM_THROW =
            ABILITIES.register("item_throw", ItemThrowAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, AutoInterceptAbility.Serializer> AUTO_INTERCEPT =
            ABILITIES.register("auto_intercept", AutoInterceptAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, PrecisionAbility.Serializer> PRECISION =
            ABILITIES.register("precision", PrecisionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, BlockAbsorptionAbility.Serializer> BLOCK_ABSORPTION =
            ABILITIES.register("block_absorption", BlockAbsorptionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, RicochetAssistAbility.Serializer> RICOCHET_ASSIST =
            ABILITIES.register("ricochet_assist", RicochetAssistAbility.Serializer::new);
    /**
     * Field and id differ. The serializer is BlockHoldAbility's, but data must use
     * "fenvilia:block_telekinesis".
     */
    public static final DeferredHolder<AbilitySerializer<?>, BlockHoldAbility.Serializer> BLOCK_HOLD =
            ABILITIES.register("block_telekinesis", BlockHoldAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, MaterialConversionAbility.Serializer> MATERIAL_CONVERSION =
            ABILITIES.register("material_conversion", MaterialConversionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ProjectileTrajectoryAbility.Serializer> PROJECTILE_TRAJECTORY =
            ABILITIES.register("projectile_trajectory", ProjectileTrajectoryAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, PowerTransferAbility.Serializer> POWER_TRANSFER =
            ABILITIES.register("power_transfer", PowerTransferAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ScaledProjectileAbility.Serializer> SCALED_PROJECTILE =
            ABILITIES.register("scaled_projectile", ScaledProjectileAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, TeleportAbility.Serializer> TELEPORT =
            ABILITIES.register("teleport", TeleportAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, TargetHoldAbility.Serializer> TARGET_HOLD =
            ABILITIES.register("target_hold", TargetHoldAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, TargetLockAbility.Serializer> TARGET_LOCK =
            ABILITIES.register("target_lock", TargetLockAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, BiologicalInteractionAbility.Serializer> BIOLOGICAL_INTERACTION =
            ABILITIES.register("biological_interaction", BiologicalInteractionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, BreedingReadyAbility.Serializer> BREEDING_READY =
            ABILITIES.register("breeding_ready", BreedingReadyAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, BlockTransparencyAbility.Serializer> BLOCK_TRANSPARENCY =
            ABILITIES.register("block_transparency", BlockTransparencyAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ScentTrackerAbility.Serializer> SCENT_TRACKER =
            ABILITIES.register("scent_tracker", ScentTrackerAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, SoundDetectionAbility.Serializer> SOUND_DETECTION =
            ABILITIES.register("sound_detection", SoundDetectionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, MobDetectionAbility.Serializer> MOB_DETECTION =
            ABILITIES.register("mob_detection", MobDetectionAbility.Serializer::new);
    /**
     * EquipmentBayAbility lives in the cybernetics package, outside power. Any serializer
     * registered through ABILITIES becomes "fenvilia:<path>" no matter where its class is defined.
     */
    public static final DeferredHolder<AbilitySerializer<?>, EquipmentBayAbility.Serializer> EQUIPMENT_BAY =
            ABILITIES.register("equipment_bay", EquipmentBayAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, BiologicalTetherAbility.Serializer> BIOLOGICAL_TETHER =
            ABILITIES.register("biological_tether", BiologicalTetherAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, AppearanceIdentityAbility.Serializer> APPEARANCE_IDENTITY =
            ABILITIES.register("appearance_identity", AppearanceIdentityAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, CopyPowerAbility.Serializer> COPY_POWER =
            ABILITIES.register("copy_power", CopyPowerAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, EvasionAbility.Serializer> EVASION =
            ABILITIES.register("evasion", EvasionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, DuplicationAbility.Serializer> DUPLICATION =
            ABILITIES.register("duplication", DuplicationAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, AttachmentUpgradeAbility.Serializer> ATTACHMENT_UPGRADE =
            ABILITIES.register("attachment_upgrade", AttachmentUpgradeAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ShieldBlockAbility.Serializer> SHIELD_BLOCK =
            ABILITIES.register("shield_block", ShieldBlockAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ArrowCatchAbility.Serializer> ARROW_CATCH =
            ABILITIES.register("arrow_catch", ArrowCatchAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, VortexAbility.Serializer> VORTEX =
            ABILITIES.register("vortex", VortexAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ZoomAbility.Serializer> ZOOM =
            ABILITIES.register("zoom", ZoomAbility.Serializer::new);

    /**
     * A register must be declared above the first field that registers into it. Static
     * initializers run top to bottom, and Java rejects a simple-name forward reference to a static
     * field inside an initializer. Below this line, ACTIONS entries can therefore be interleaved
     * with entries for the other registers.
     */
    private static final DeferredRegister<ActionSerializer<?>> ACTIONS =
            DeferredRegister.create(PalladiumRegistryKeys.ACTION_SERIALIZER, "fenvilia");
    /**
     * Action ids form their own id space, separate from ability ids. The same path could exist in
     * both registries without a clash, and whether data names an action or an ability decides
     * which registry is searched.
     */
    public static final DeferredHolder<ActionSerializer<?>, HurtEquipmentAction.Serializer> HURT_EQUIPMENT =
            ACTIONS.register("hurt_equipment", HurtEquipmentAction.Serializer::new);
    public static final DeferredHolder<ActionSerializer<?>, DevicePulseAction.Serializer> DEVICE_PULSE =
            ACTIONS.register("device_pulse", DevicePulseAction.Serializer::new);
    /**
     * The two psychosis serializers come from the cybernetics package but become
     * "fenvilia:psychosis_behaviour" and "fenvilia:episode_effect" in the action registry, like
     * any other entry here.
     */
    public static final DeferredHolder<ActionSerializer<?>, PsychosisBehaviourAction.Serializer> PSYCHOSIS_BEHAVIOUR =
            ACTIONS.register("psychosis_behaviour", PsychosisBehaviourAction.Serializer::new);
    public static final DeferredHolder<ActionSerializer<?>, EpisodeEffectAction.Serializer> EPISODE_EFFECT =
            ACTIONS.register("episode_effect", EpisodeEffectAction.Serializer::new);
    /**
     * Field and id differ. PersonalSoundAction is reached in data as "fenvilia:play_self_sound".
     */
    public static final DeferredHolder<ActionSerializer<?>, PersonalSoundAction.Serializer> PERSONAL_SOUND =
            ACTIONS.register("play_self_sound", PersonalSoundAction.Serializer::new);
    /**
     * ShockAction, like BulletHitAction further down, is imported from the weapon package.
     * Registering it here makes it usable wherever Palladium accepts an action id.
     */
    public static final DeferredHolder<ActionSerializer<?>, ShockAction.Serializer> SHOCK =
            ACTIONS.register("shock", ShockAction.Serializer::new);
    public static final DeferredHolder<ActionSerializer<?>, ResetBreedingCooldownAction.Serializer> RESET_BREEDING_COOLDOWN =
            ACTIONS.register("reset_breeding_cooldown", ResetBreedingCooldownAction.Serializer::new);
    public static final DeferredHolder<ActionSerializer<?>, CrushingDamageAction.Serializer> CRUSHING_DAMAGE =
            ACTIONS.register("crushing_damage", CrushingDamageAction.Serializer::new);
    public static final DeferredHolder<ActionSerializer<?>, ThermalWorldAction.Serializer> THERMAL_WORLD =
            ACTIONS.register("thermal_world", ThermalWorldAction.Serializer::new);
    /**
     * The next lines alternate between ABILITIES and ACTIONS entries. Each field's register, not
     * its position in the file, decides which registry and id space it goes to; CRYOGENIC is an
     * ability even though it sits among actions.
     */
    public static final DeferredHolder<AbilitySerializer<?>, CryogenicAbility.Serializer> CRYOGENIC =
            ABILITIES.register("cryogenic", CryogenicAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, BreathAbility.Serializer> BREATH =
            ABILITIES.register("breath", BreathAbility.Serializer::new);
    public static final DeferredHolder<ActionSerializer<?>, FluidImpactAction.Serializer> FLUID_IMPACT =
            ACTIONS.register("fluid_impact", FluidImpactAction.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, HarvestHandsAbility.Serializer> HARVEST_HANDS =
            ABILITIES.register("harvest_hands", HarvestHandsAbility.Serializer::new);
    /**
     * CryogenicImpactAction is imported from the combat ability package but registered as an
     * action, so its id lives in the action registry and not beside the "cryogenic" ability id.
     */
    public static final DeferredHolder<ActionSerializer<?>, CryogenicImpactAction.Serializer> CRYOGENIC_IMPACT =
            ACTIONS.register("cryogenic_impact", CryogenicImpactAction.Serializer::new);
    public static final DeferredHolder<ActionSerializer<?>, AreaImpactAction.Serializer> AREA_IMPACT =
            ACTIONS.register("area_impact", AreaImpactAction.Serializer::new);
    public static final DeferredHolder<ActionSerializer<?>, PositionActionsAction.Serializer> POSITION_ACTIONS =
            ACTIONS.register("position_actions", PositionActionsAction.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ImpactProjectileAbility.Serializer> IMPACT_PROJECTILE =
            ABILITIES.register("impact_projectile", ImpactProjectileAbility.Serializer::new);
    public static final DeferredHolder<ActionSerializer<?>, ChainReactionAction.Serializer> CHAIN_REACTION =
            ACTIONS.register("chain_reaction", ChainReactionAction.Serializer::new);
    public static final DeferredHolder<ActionSerializer<?>, EvolveSpecialPowerAction.Serializer> EVOLVE_SPECIAL_POWER =
            ACTIONS.register("evolve_special_power", EvolveSpecialPowerAction.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, DamageActionsAbility.Serializer> DAMAGE_ACTIONS =
            ABILITIES.register("damage_actions", DamageActionsAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, DamageReductionAbility.Serializer> DAMAGE_REDUCTION =
            ABILITIES.register("damage_reduction", DamageReductionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, KineticStrikeAbility.Serializer> KINETIC_STRIKE =
            ABILITIES.register("kinetic_strike", KineticStrikeAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ImpactLaunchAbility.Serializer> IMPACT_LAUNCH =
            ABILITIES.register("impact_launch", ImpactLaunchAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, DimensionAnchorAbility.Serializer> DIMENSION_ANCHOR =
            ABILITIES.register("dimension_anchor", DimensionAnchorAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, SummonAllyAbility.Serializer> SUMMON_ALLY =
            ABILITIES.register("summon_ally", SummonAllyAbility.Serializer::new);
    /**
     * BulletHitAction is an action even though its neighbours are abilities. "fenvilia:bullet_hit"
     * is therefore looked up in the action registry, while "fenvilia:weapon" on the next entry is
     * an ability.
     */
    public static final DeferredHolder<ActionSerializer<?>, BulletHitAction.Serializer> BULLET_HIT =
            ACTIONS.register("bullet_hit", BulletHitAction.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, WeaponAbility.Serializer> WEAPON =
            ABILITIES.register("weapon", WeaponAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, RaytraceEffectsAbility.Serializer> RAYTRACE_EFFECTS =
            ABILITIES.register("raytrace_effects", RaytraceEffectsAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ExperienceTransferAbility.Serializer> EXPERIENCE_TRANSFER =
            ABILITIES.register("experience_transfer", ExperienceTransferAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ExperienceBonusAbility.Serializer> EXPERIENCE_BONUS =
            ABILITIES.register("experience_bonus", ExperienceBonusAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ConsumeCyberneticOnDeathAbility.Serializer> CONSUME_CYBERNETIC_ON_DEATH =
            ABILITIES.register("consume_cybernetic_on_death", ConsumeCyberneticOnDeathAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, RemoveEffectsAbility.Serializer> REMOVE_EFFECTS =
            ABILITIES.register("remove_effects", RemoveEffectsAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, PetOwnershipAbility.Serializer> PET_OWNERSHIP =
            ABILITIES.register("pet_ownership", PetOwnershipAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, EntityScanAbility.Serializer> ENTITY_SCAN =
            ABILITIES.register("entity_scan", EntityScanAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, RemoteRedstoneAbility.Serializer> REMOTE_REDSTONE =
            ABILITIES.register("remote_redstone", RemoteRedstoneAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, RedstoneSightAbility.Serializer> REDSTONE_SIGHT =
            ABILITIES.register("redstone_sight", RedstoneSightAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, LockRotationAbility.Serializer> LOCK_ROTATION =
            ABILITIES.register("lock_rotation", LockRotationAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, PreventActionsAbility.Serializer> PREVENT_ACTIONS =
            ABILITIES.register("prevent_actions", PreventActionsAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, CyberneticStationAbility.Serializer> CYBERNETIC_STATION =
            ABILITIES.register("cybernetic_station", CyberneticStationAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ProjectileTimeScaleAbility.Serializer> PROJECTILE_TIME_SCALE =
            ABILITIES.register("projectile_time_scale", ProjectileTimeScaleAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, DisarmAbility.Serializer> DISARM =
            ABILITIES.register("disarm", DisarmAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, MeleeCounterAbility.Serializer> MELEE_COUNTER =
            ABILITIES.register("melee_counter", MeleeCounterAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, RestraintAbility.Serializer> RESTRAINT =
            ABILITIES.register("restraint", RestraintAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ImplanterAbility.Serializer> IMPLANTER =
            ABILITIES.register("implanter", ImplanterAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ImplantSelectorAbility.Serializer> IMPLANT_SELECTOR =
            ABILITIES.register("implant_selector", ImplantSelectorAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, GeneExtractorAbility.Serializer> GENE_EXTRACTOR =
            ABILITIES.register("gene_extractor", GeneExtractorAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, GeneticIsolatorAbility.Serializer> GENETIC_ISOLATOR =
            ABILITIES.register("genetic_isolator", GeneticIsolatorAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, DevelopmentProgressAbility.Serializer> DEVELOPMENT_PROGRESS =
            ABILITIES.register("development_progress", DevelopmentProgressAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, GeneticAnalyzerAbility.Serializer> GENETIC_ANALYZER =
            ABILITIES.register("genetic_analyzer", GeneticAnalyzerAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, MeleeItemTagEffectsAbility.Serializer> MELEE_ITEM_TAG_EFFECTS =
            ABILITIES.register("melee_item_tag_effects", MeleeItemTagEffectsAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, WeaknessAbility.Serializer> WEAKNESS =
            ABILITIES.register("weakness", WeaknessAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, GeneticDefectAbility.Serializer> GENETIC_DEFECT =
            ABILITIES.register("genetic_defect", GeneticDefectAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, HitboxScaleAbility.Serializer> HITBOX_SCALE =
            ABILITIES.register("hitbox_scale", HitboxScaleAbility.Serializer::new);
    /**
     * Field and id differ. MultiJumpActionsAbility is "fenvilia:multi_jump" in data, with no
     * "_actions" suffix.
     */
    public static final DeferredHolder<AbilitySerializer<?>, MultiJumpActionsAbility.Serializer> MULTI_JUMP_ACTIONS =
            ABILITIES.register("multi_jump", MultiJumpActionsAbility.Serializer::new);

    /**
     * Value serializers get a register of their own. Its entries are spread over the rest of the
     * file (animation timer, cached amount, electrical colour, curio dye colour, attachment
     * product), and all become "fenvilia:<path>" in the value registry.
     */
    private static final DeferredRegister<ValueSerializer<?>> VALUES =
            DeferredRegister.create(PalladiumRegistryKeys.VALUE_SERIALIZER, "fenvilia");
    /**
     * The path "ability_animation_timer_value" is also used by a condition further down. Values
     * and conditions are separate registries, so both "fenvilia:ability_animation_timer_value"
     * entries exist side by side, and whether data asks for a value or a condition decides which
     * serializer it gets.
     */
    public static final DeferredHolder<ValueSerializer<?>, CachedAnimationTimerValue.Serializer> CACHED_ANIMATION_TIMER =
            VALUES.register("ability_animation_timer_value", CachedAnimationTimerValue.Serializer::new);

    /**
     * Key bind types have a register of their own. "scroll" becomes "fenvilia:scroll" in key bind
     * data.
     */
    private static final DeferredRegister<KeyBindTypeSerializer<?>> KEYS =
            DeferredRegister.create(PalladiumRegistryKeys.KEY_BIND_TYPE_SERIALIZER, "fenvilia");
    public static final DeferredHolder<KeyBindTypeSerializer<?>, ScrollKeyBind.Serializer> SCROLL_KEY =
            KEYS.register("scroll", ScrollKeyBind.Serializer::new);

    /**
     * Condition serializers register here. Several entries below reuse one serializer class with
     * different constructor arguments, so one class can sit behind more than one condition id.
     */
    private static final DeferredRegister<ConditionSerializer<?>> CONDITIONS =
            DeferredRegister.create(PalladiumRegistryKeys.CONDITION_SERIALIZER, "fenvilia");
    /**
     * AbilityRangeCondition.Serializer is registered twice, once per Clock, and a lambda is needed
     * because a constructor reference cannot pass the Clock argument. ANIMATION_TIMER is bound to
     * "ability_animation_timer_value" and ENABLED_TICKS to "ability_ticks". Both holders contain
     * the same class, so telling them apart means comparing holders or ids, not classes.
     */
    public static final DeferredHolder<ConditionSerializer<?>, AbilityRangeCondition.Serializer> ABILITY_ANIMATION_TIMER_VALUE =
            CONDITIONS.register("ability_animation_timer_value",
                    () -> new AbilityRangeCondition.Serializer(AbilityRangeCondition.Clock.ANIMATION_TIMER));
    public static final DeferredHolder<ConditionSerializer<?>, AbilityRangeCondition.Serializer> ABILITY_TICKS =
            CONDITIONS.register("ability_ticks",
                    () -> new AbilityRangeCondition.Serializer(AbilityRangeCondition.Clock.ENABLED_TICKS));
    /**
     * Four condition ids share AbilityStateCondition.Serializer, each built with its own State:
     * ENABLED here, then UNLOCKED, FIRST_TICK and LAST_TICK below. Each supplier builds a new
     * instance, so the four registry entries are distinct objects.
     */
    public static final DeferredHolder<ConditionSerializer<?>, AbilityStateCondition.Serializer> ABILITY_ENABLED =
            CONDITIONS.register("ability_enabled",
                    () -> new AbilityStateCondition.Serializer(AbilityStateCondition.State.ENABLED));
    public static final DeferredHolder<ConditionSerializer<?>, AbilityStateCondition.Serializer> ABILITY_UNLOCKED =
            CONDITIONS.register("ability_unlocked",
                    () -> new AbilityStateCondition.Serializer(AbilityStateCondition.State.UNLOCKED));
    public static final DeferredHolder<ConditionSerializer<?>, AbilityStateCondition.Serializer> ABILITY_FIRST_TICK =
            CONDITIONS.register("ability_first_tick",
                    () -> new AbilityStateCondition.Serializer(AbilityStateCondition.State.FIRST_TICK));
    public static final DeferredHolder<ConditionSerializer<?>, AbilityStateCondition.Serializer> ABILITY_LAST_TICK =
            CONDITIONS.register("ability_last_tick",
                    () -> new AbilityStateCondition.Serializer(AbilityStateCondition.State.LAST_TICK));
    /**
     * From here the conditions take no constructor arguments, so plain constructor references are
     * enough.
     */
    public static final DeferredHolder<ConditionSerializer<?>, ShiftDownCondition.Serializer> SHIFT_DOWN =
            CONDITIONS.register("shift_down", ShiftDownCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, CyberneticInstalledCondition.Serializer> CYBERNETIC_INSTALLED =
            CONDITIONS.register("cybernetic_installed", CyberneticInstalledCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, HandStateCondition.Serializer> HAND_STATE =
            CONDITIONS.register("hand_state", HandStateCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, MobInCombatCondition.Serializer> MOB_IN_COMBAT =
            CONDITIONS.register("mob_in_combat", MobInCombatCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, StaminaAvailableCondition.Serializer> STAMINA_AVAILABLE =
            CONDITIONS.register("stamina_available", StaminaAvailableCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, EquipmentOrEntityTagCondition.Serializer> EQUIPMENT_OR_ENTITY_TAG =
            CONDITIONS.register("equipment_or_entity_tag", EquipmentOrEntityTagCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, WeaponStateCondition.Serializer> WEAPON_STATE =
            CONDITIONS.register("weapon_state", WeaponStateCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, HealthPercentCondition.Serializer> HEALTH_PERCENT =
            CONDITIONS.register("health_percent", HealthPercentCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, EntityOrBlockTargetCondition.Serializer> ENTITY_OR_BLOCK_TARGET =
            CONDITIONS.register("entity_or_block_target", EntityOrBlockTargetCondition.Serializer::new);

    /**
     * More ability entries after the conditions. They still go into ABILITIES; only their place in
     * getEntries() order follows from their position here.
     */
    public static final DeferredHolder<AbilitySerializer<?>, DirectedMotionAbility.Serializer> DIRECTED_MOTION =
            ABILITIES.register("directed_motion", DirectedMotionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, JumpImpulseAbility.Serializer> JUMP_IMPULSE =
            ABILITIES.register("jump_impulse", JumpImpulseAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, DynamicLeapAbility.Serializer> DYNAMIC_LEAP =
            ABILITIES.register("dynamic_leap", DynamicLeapAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, PowerManipulationAbility.Serializer> POWER_MANIPULATION =
            ABILITIES.register("power_manipulation", PowerManipulationAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, StrengthDamageAbility.Serializer> STRENGTH_DAMAGE =
            ABILITIES.register("strength_damage", StrengthDamageAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, RegenerationBodyAbility.Serializer> REGENERATION_BODY =
            ABILITIES.register("regeneration_body", RegenerationBodyAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, CameraOffsetAbility.Serializer> CAMERA_OFFSET =
            ABILITIES.register("camera_offset", CameraOffsetAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ClawDestructionAbility.Serializer> CLAW_DESTRUCTION =
            ABILITIES.register("claw_destruction", ClawDestructionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, BlockDestructionAbility.Serializer> BLOCK_DESTRUCTION =
            ABILITIES.register("block_destruction", BlockDestructionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ProjectileReflectionAbility.Serializer> PROJECTILE_REFLECTION =
            ABILITIES.register("projectile_reflection", ProjectileReflectionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, SpatialPortalAbility.Serializer> SPATIAL_PORTAL =
            ABILITIES.register("spatial_portal", SpatialPortalAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, SprintLeapAbility.Serializer> SPRINT_LEAP =
            ABILITIES.register("sprint_leap", SprintLeapAbility.Serializer::new);

    /**
     * The cost register is declared here, but its first entry, FREE_COST, comes after ENABLING.
     * The declaration only has to come before that first use.
     */
    private static final DeferredRegister<CostSerializer<?>> COSTS =
            DeferredRegister.create(PalladiumRegistryKeys.COST_SERIALIZER, "fenvilia");

    /**
     * Enabling handler serializers go under Palladium's ABILITY_ENABLING_HANDLER key. The two
     * entries below become "fenvilia:conditional_key_bind" and "fenvilia:cybernetic_key_bind" in
     * that registry, separate from the key bind types in KEYS.
     */
    private static final DeferredRegister<EnablingHandlerSerializer<?>> ENABLING =
            DeferredRegister.create(PalladiumRegistryKeys.ABILITY_ENABLING_HANDLER, "fenvilia");
    public static final DeferredHolder<EnablingHandlerSerializer<?>, ConditionalKeyBindEnablingHandler.Serializer> CONDITIONAL_KEY_BIND =
            ENABLING.register("conditional_key_bind", ConditionalKeyBindEnablingHandler.Serializer::new);
    public static final DeferredHolder<EnablingHandlerSerializer<?>, CyberneticKeyBindEnablingHandler.Serializer> CYBERNETIC_KEY_BIND =
            ENABLING.register("cybernetic_key_bind", CyberneticKeyBindEnablingHandler.Serializer::new);
    /**
     * The "free" cost id is registered under this namespace, so data refers to it as
     * "fenvilia:free".
     */
    public static final DeferredHolder<CostSerializer<?>, FreeCost.Serializer> FREE_COST =
            COSTS.register("free", FreeCost.Serializer::new);

    public static final DeferredHolder<AbilitySerializer<?>, ValidatedModeSwitchAbility.Serializer> VALIDATED_MODE_SWITCH =
            ABILITIES.register("validated_mode_switch", ValidatedModeSwitchAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, SpatialManipulationAbility.Serializer> SPATIAL_MANIPULATION =
            ABILITIES.register("spatial_manipulation", SpatialManipulationAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, SpatialAwarenessAbility.Serializer> SPATIAL_AWARENESS =
            ABILITIES.register("spatial_awareness", SpatialAwarenessAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, DistanceManipulationAbility.Serializer> DISTANCE_MANIPULATION =
            ABILITIES.register("distance_manipulation", DistanceManipulationAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, BlackHoleAbility.Serializer> BLACK_HOLE =
            ABILITIES.register("black_hole", BlackHoleAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, SpatialFoldingAbility.Serializer> SPATIAL_FOLDING =
            ABILITIES.register("spatial_folding", SpatialFoldingAbility.Serializer::new);
    /**
     * The id drops the class's "Cost" suffix. Data refers to this as "fenvilia:potential_reward"
     * in the cost registry.
     */
    public static final DeferredHolder<CostSerializer<?>, PotentialRewardCost.Serializer> POTENTIAL_REWARD_COST =
            COSTS.register("potential_reward", PotentialRewardCost.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, TemporalFieldActiveCondition.Serializer> TEMPORAL_FIELD_ACTIVE =
            CONDITIONS.register("temporal_field_active", TemporalFieldActiveCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, IntervalCondition.Serializer> INTERVAL =
            CONDITIONS.register("interval", IntervalCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, SkillpointProgressCondition.Serializer> SKILLPOINT_PROGRESS =
            CONDITIONS.register("skillpoint_progress", SkillpointProgressCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, EffectLevelCondition.Serializer> EFFECT_LEVEL =
            CONDITIONS.register("effect_level", EffectLevelCondition.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, SurfaceClimbAbility.Serializer> SURFACE_CLIMB =
            ABILITIES.register("surface_climb", SurfaceClimbAbility.Serializer::new);
    /**
     * createDataComponents returns NeoForge's register specialised for DataComponentType.
     * registerComponentType passes each lambda a builder and builds the type at registration time.
     * A type given only networkSynchronized has no persistent codec: it is transient, its value is
     * sent to clients, and it is left out when the stack is saved.
     */
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    /**
     * The three appendage components (action frame, gait, appendage frame) take their stream
     * codecs from the Frame and Gait types. All three are transient, so their values last only
     * while the stack is in memory and get synced, never across a save.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<MechanicalArmActions.Frame>> MECHANICAL_ACTION_FRAME =
            COMPONENTS.registerComponentType("mechanical_action_frame",
                    builder -> builder.networkSynchronized(MechanicalArmActions.Frame.STREAM_CODEC));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<MechanicalArmLocomotion.Gait>> MECHANICAL_GAIT =
            COMPONENTS.registerComponentType("mechanical_gait",
                    builder -> builder.networkSynchronized(MechanicalArmLocomotion.Gait.STREAM_CODEC));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SurfaceClimbAbility.Frame>> APPENDAGE_FRAME =
            COMPONENTS.registerComponentType("appendage_frame",
                    builder -> builder.networkSynchronized(SurfaceClimbAbility.Frame.STREAM_CODEC));
    /**
     * Saved values must lie from 1 to 3. Codec.intRange makes reading or writing a save fail for 0
     * or 4, while on the network the value travels as a plain VAR_INT. Because this type has a
     * persistent codec, the level survives saves, unlike the transient components around it.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> DEPOWERMENT_LEVEL =
            COMPONENTS.registerComponentType("depowerment_level",
                    builder -> builder.persistent(Codec.intRange(1, 3)).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Sent as a fixed four-byte INT rather than a VAR_INT. With no persistent codec it is dropped
     * whenever the stack is saved, so a locked target lasts only as long as the loaded, synced
     * stack.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> LOCKED_TARGET =
            COMPONENTS.registerComponentType("locked_target", builder -> builder.networkSynchronized(ByteBufCodecs.INT));

    /**
     * Ability entries resume after the component block. As before, the register named on each
     * line, not its position, decides the registry.
     */
    public static final DeferredHolder<AbilitySerializer<?>, AttachmentAttributeAbility.Serializer> ATTACHMENT_ATTRIBUTE =
            ABILITIES.register("attachment_attribute", AttachmentAttributeAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, AgilityLeapAbility.Serializer> AGILITY_LEAP =
            ABILITIES.register("agility_leap", AgilityLeapAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, PhysiologyAbility.Serializer> PHYSIOLOGY =
            ABILITIES.register("physiology", PhysiologyAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, SelectStaminaPathAbility.Serializer> SELECT_STAMINA_PATH =
            ABILITIES.register("select_stamina_path", SelectStaminaPathAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, StaminaExhaustionAbility.Serializer> STAMINA_EXHAUSTION =
            ABILITIES.register("stamina_exhaustion", StaminaExhaustionAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, GeneticRecoveryAbility.Serializer> GENETIC_RECOVERY =
            ABILITIES.register("genetic_recovery", GeneticRecoveryAbility.Serializer::new);
    /**
     * Field and id differ. PreciseBlastAbility is reached in data as "fenvilia:blast", and
     * documentationName labels it "Blast".
     */
    public static final DeferredHolder<AbilitySerializer<?>, PreciseBlastAbility.Serializer> PRECISE_BLAST =
            ABILITIES.register("blast", PreciseBlastAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ElectricalStreamAbility.Serializer> ELECTRICAL_STREAM =
            ABILITIES.register("electrical_stream", ElectricalStreamAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, TypedBeamAbility.Serializer> TYPED_BEAM =
            ABILITIES.register("typed_beam", TypedBeamAbility.Serializer::new);
    /**
     * A second id backed by a different serializer class nested in TypedBeamAbility. "typed_beam"
     * and "ocular_beam" are separate registry entries, so data under either id resolves, each to
     * its own serializer.
     */
    public static final DeferredHolder<AbilitySerializer<?>, TypedBeamAbility.LegacySerializer> OCULAR_BEAM =
            ABILITIES.register("ocular_beam", TypedBeamAbility.LegacySerializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, StaminaAbility.Serializer> STAMINA =
            ABILITIES.register("stamina", StaminaAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, StaminaRestoreAbility.Serializer> STAMINA_RESTORE =
            ABILITIES.register("stamina_restore", StaminaRestoreAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, MeleeSwingAbility.Serializer> MELEE_SWING =
            ABILITIES.register("melee_swing", MeleeSwingAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ModifyStaminaRegenAbility.Serializer> MODIFY_STAMINA_REGEN =
            ABILITIES.register("modify_stamina_regen", ModifyStaminaRegenAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, UseSerumAbility.Serializer> USE_SERUM =
            ABILITIES.register("use_serum", UseSerumAbility.Serializer::new);
    /**
     * Field and id differ. LimbLossAbility is "fenvilia:lose_random_limb" in data.
     */
    public static final DeferredHolder<AbilitySerializer<?>, LimbLossAbility.Serializer> LIMB_LOSS =
            ABILITIES.register("lose_random_limb", LimbLossAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, RandomAttachmentAbility.Serializer> RANDOM_ATTACHMENT =
            ABILITIES.register("random_attachment", RandomAttachmentAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, AttachmentToggleAbility.Serializer> ATTACHMENT_TOGGLE =
            ABILITIES.register("attachment_toggle", AttachmentToggleAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, OcularDestructionAbility.Serializer> OCULAR_DESTRUCTION =
            ABILITIES.register("ocular_destruction", OcularDestructionAbility.Serializer::new);
    /**
     * A value serializer set among abilities. It goes into VALUES as "fenvilia:cached_amount",
     * apart from the ability ids around it.
     */
    public static final DeferredHolder<ValueSerializer<?>, CachedAmountValue.Serializer> CACHED_AMOUNT =
            VALUES.register("cached_amount", CachedAmountValue.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, RepulsorAbility.Serializer> SUIT_REPULSOR =
            ABILITIES.register("suit_repulsor", RepulsorAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, ArmLaserBeamAbility.Serializer> ARM_LASER_BEAM =
            ABILITIES.register("arm_laser_beam", ArmLaserBeamAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, SuitBeamAbility.Serializer> SUIT_BEAM =
            ABILITIES.register("suit_beam", SuitBeamAbility.Serializer::new);
    /**
     * The repulsor state is a transient VAR_INT. Small values cost a single byte on the wire, and
     * nothing is written when the stack is saved.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SUIT_REPULSOR_STATE =
            COMPONENTS.registerComponentType("suit_repulsor_state",
                    builder -> builder.networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DeferredHolder<AbilitySerializer<?>, MissileAbility.Serializer> SUIT_MISSILE =
            ABILITIES.register("suit_missile", MissileAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, FlamethrowerAbility.Serializer> SUIT_FLAMETHROWER =
            ABILITIES.register("suit_flamethrower", FlamethrowerAbility.Serializer::new);
    /**
     * The ids use "exosuit" where the fields say "suit". Data must write "fenvilia:exosuit_power"
     * here and "fenvilia:exosuit_powered" for the condition below.
     */
    public static final DeferredHolder<AbilitySerializer<?>, SuitPowerAbility.Serializer> SUIT_POWER =
            ABILITIES.register("exosuit_power", SuitPowerAbility.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, SuitPoweredCondition.Serializer> SUIT_POWERED =
            CONDITIONS.register("exosuit_powered", SuitPoweredCondition.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, ReactorPoweredCondition.Serializer> REACTOR_POWERED =
            CONDITIONS.register("reactor_powered", ReactorPoweredCondition.Serializer::new);
    /**
     * Three value serializers in a row, all in VALUES. Each is found by its path under "fenvilia"
     * whenever data asks for a value of that type.
     */
    public static final DeferredHolder<ValueSerializer<?>, ElectricalColorValue.Serializer> ELECTRICAL_COLOR =
            VALUES.register("electrical_color", ElectricalColorValue.Serializer::new);
    public static final DeferredHolder<ValueSerializer<?>, CurioDyeColorValue.Serializer> CURIO_DYE_COLOR =
            VALUES.register("curio_dye_color", CurioDyeColorValue.Serializer::new);
    public static final DeferredHolder<ValueSerializer<?>, AttachmentProductValue.Serializer> ATTACHMENT_PRODUCT =
            VALUES.register("attachment_product", AttachmentProductValue.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, StockpileAbility.Serializer> STOCKPILE =
            ABILITIES.register("stockpile", StockpileAbility.Serializer::new);
    public static final DeferredHolder<AbilitySerializer<?>, StockpileProjectileAbility.Serializer> STOCKPILE_PROJECTILE =
            ABILITIES.register("stockpile_projectile", StockpileProjectileAbility.Serializer::new);
    /**
     * The stockpile action goes into ACTIONS even though the two entries above it are abilities.
     * Its id, "fenvilia:stockpile_impact", lives in the action registry.
     */
    public static final DeferredHolder<ActionSerializer<?>, StockpileImpactAction.Serializer> STOCKPILE_IMPACT =
            ACTIONS.register("stockpile_impact", StockpileImpactAction.Serializer::new);
    /**
     * Field and id differ: the component is "fenvilia:attribute_amount". It is persistent as a
     * double and synced as an eight-byte DOUBLE, so fractional amounts such as 2.5 survive both
     * saving and syncing unchanged.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Double>> AMOUNT =
            COMPONENTS.registerComponentType("attribute_amount", builder -> builder
                    .persistent(Codec.DOUBLE).networkSynchronized(ByteBufCodecs.DOUBLE));
    /**
     * The range 0 to 9999 holds every code of up to four digits. A save holding 10000 or -1 fails
     * to decode. The synced form is a VAR_INT with no range of its own.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> LOCK_CODE =
            COMPONENTS.registerComponentType("lock_code", builder -> builder
                    .persistent(Codec.intRange(0, 9999)).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Persistent and synced with Identifier's own codecs, so the stored value is a full
     * namespace:path id, kept across saves.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>> STORED_POWER =
            COMPONENTS.registerComponentType("stored_power", builder -> builder.persistent(Identifier.CODEC)
                    .networkSynchronized(Identifier.STREAM_CODEC));

    /**
     * The entity form ability and the living form condition below are registered next to each
     * other but into different registries: ABILITIES and CONDITIONS.
     */
    public static final DeferredHolder<AbilitySerializer<?>, EntityFormAbility.Serializer> ENTITY_FORM =
            ABILITIES.register("entity_form", EntityFormAbility.Serializer::new);
    public static final DeferredHolder<ConditionSerializer<?>, LivingFormCondition.Serializer> LIVING_FORM =
            CONDITIONS.register("living_form", LivingFormCondition.Serializer::new);

    /**
     * A transient boolean, synced as a single BOOL byte and left out of saves. A stack that is
     * saved and loaded again does not carry this flag.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> SUIT_FLAME_ACTIVE =
            COMPONENTS.registerComponentType("suit_flame_active",
                    builder -> builder.networkSynchronized(ByteBufCodecs.BOOL));

    /**
     * The last cost entry. It becomes "fenvilia:exosuit_upgrade" in the cost registry next to
     * "free" and "potential_reward".
     */
    public static final DeferredHolder<CostSerializer<?>, ExosuitUpgradeCost.Serializer> EXOSUIT_UPGRADE_COST =
            COSTS.register("exosuit_upgrade", ExosuitUpgradeCost.Serializer::new);

    /**
     * Call this once, during mod construction, with the mod event bus. Each DeferredRegister adds
     * its entries only when that registry's event fires on the bus it is attached to, and
     * attaching the same register a second time throws. Holders cannot resolve until that event
     * has run, so nothing started here can call get() on them yet.
     */
    public static void register(IEventBus bus) {
        // This static hook runs before any register is attached. It cannot use the holders in this
        // class at this point, since none of them are bound until the registry events fire later.
        ChainReactionAction.registerEvents();
        // Attaching ABILITIES makes every ability holder in this class, including those declared
        // after documentationName, eligible for registration.
        ABILITIES.register(bus);
        // Unlike the static registerEvents calls below, this call receives the mod bus itself. Its
        // place between two register attachments does not change registry contents, because each
        // register fills only its own registry when that registry's event fires.
        DimensionAnchorAbility.register(bus);
        ACTIONS.register(bus);
        KEYS.register(bus);
        VALUES.register(bus);
        CONDITIONS.register(bus);
        COSTS.register(bus);
        ENABLING.register(bus);
        // Data component types register into the vanilla DATA_COMPONENT_TYPE registry under
        // "fenvilia". Like the serializer registers, this must happen now, before any world or
        // item stack that uses them is loaded.
        COMPONENTS.register(bus);
        // The static hooks from here on take no bus argument and run after every register is
        // attached. Each is called once per mod load from this method.
        LimbLossAbility.registerEvents();
        EntityFormAbility.registerEvents();
        MobDetectionAbility.registerEvents();
        AppearanceIdentityAbility.registerEvents();
        SoundDetectionAbility.registerEvents();
        // This hook is for commands, not events, but it is called the same way, once, from here.
        ScentTrackerAbility.registerCommands();
        EvasionAbility.registerEvents();
        SpatialAwarenessAbility.registerEvents();
        // The method here is named register rather than registerEvents and, unlike
        // DimensionAnchorAbility's, takes no bus.
        DistanceManipulationAbility.register();
        ShieldBlockAbility.registerEvents();
        DamageActionsAbility.registerEvents();
        DamageReductionAbility.registerEvents();
        ImpactLaunchAbility.registerEvents();
        KineticStrikeAbility.registerEvents();
        ProjectileTimeScaleAbility.registerEvents();
        TimeDilationAbility.registerEvents();
        AttributeCapAbility.registerEvents();
        BlockDestructionAbility.registerEvents();
        MeleeCounterAbility.registerEvents();
        MeleeItemTagEffectsAbility.registerEvents();
        WeaknessAbility.registerEvents();
        HitboxScaleAbility.registerEvents();
        RegenerationBodyAbility.registerEvents();
        AgilityLeapAbility.registerEvents();
        JumpImpulseAbility.registerEvents();
        SprintLeapAbility.registerEvents();
        // Common setup fires on the mod bus after the registries have been populated, so setup can
        // safely read vanilla attribute holders such as Attributes.ARMOR.
        bus.addListener(FenviliaAbilities::setup);
        // Server lifecycle events are posted on the game bus, NeoForge.EVENT_BUS, not on the mod
        // bus passed in. The explicit ServerStoppedEvent parameter type tells addListener which
        // event the lambda listens for. The listener runs each time a server stops, including each
        // time a single-player world is closed within one game session.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) ->
                AttachmentChanges.clear());
    }

    /**
     * Raises the armor attribute's upper bound once per game start. Because the attribute object
     * is shared by every entity, the new cap applies everywhere.
     */
    private static void setup(FMLCommonSetupEvent event) {
        // Common setup handlers from different mods may run in parallel. enqueueWork defers the
        // body to the main thread after that phase, so the change to the shared attribute does not
        // race other setup code.
        event.enqueueWork(() -> {
            // The cast relies on armor being a RangedAttribute, and the mixin accessor writes its
            // maximum. Math.max only ever raises the cap: a maximum of 30.0 becomes 1024.0, while
            // one already raised to 2048.0 stays at 2048.0.
            var armor = (RangedAttribute) Attributes.ARMOR.value();
            ((RangedAttributeAccessor) armor).fenvilia$setMaxValue(Math.max(1024, armor.getMaxValue()));
        });
    }
}
