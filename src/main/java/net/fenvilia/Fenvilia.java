/*
 * Builds the whole mod when the loader constructs it: the constructor passes the mod-specific
 * event bus to the static register methods of each subsystem, one after another in a fixed order.
 * Calls that take the bus can attach registries and mod-bus listeners to it. AIAccess.register
 * shows that pattern: it subscribes a DeferredRegister of attachment types to the bus. Calls with
 * no argument, or through registerEvents, get nothing from this constructor. The class keeps no
 * state except the mod id constant, which subsystems use as their registry namespace.
 */
package net.fenvilia;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.fenvilia.ai.AIComponents;
import net.fenvilia.block.FrozenTerrain;
import net.fenvilia.combat.CombatCommands;
import net.fenvilia.cybernetics.CyberneticCommands;
import net.fenvilia.cybernetics.CyberneticItems;
import net.fenvilia.cybernetics.CyberneticStation;
import net.fenvilia.cybernetics.EquipmentBay;
import net.fenvilia.cybernetics.OctantDyeRecipe;
import net.fenvilia.cybernetics.OctantFinish;
import net.fenvilia.cybernetics.RemoteRedstone;
import net.fenvilia.cybernetics.psychosis.Cyberpsychosis;
import net.fenvilia.entity.AllyProtection;
import net.fenvilia.entity.CompanionEquipmentMenu;
import net.fenvilia.entity.FamilyService;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.genetics.BiokinesisCommands;
import net.fenvilia.genetics.GeneticsRules;
import net.fenvilia.genetics.GenomeData;
import net.fenvilia.genetics.InfusedBlood;
import net.fenvilia.genetics.MobGenetics;
import net.fenvilia.genetics.PowerDnaIngredient;
import net.fenvilia.item.ColorManipulators;
import net.fenvilia.item.DnaSegments;
import net.fenvilia.item.PoyhugDevice;
import net.fenvilia.item.WeaknessDnaSegment;
import net.fenvilia.item.restraint.RestraintService;
import net.fenvilia.player.DeathPenalty;
import net.fenvilia.player.FirstLogin;
import net.fenvilia.power.AdminCommands;
import net.fenvilia.power.AttributeLimiterCommands;
import net.fenvilia.power.BiologicalAptitude;
import net.fenvilia.power.ClairvoyanceCommands;
import net.fenvilia.power.ColdDamageDiagnostics;
import net.fenvilia.power.ColdResistance;
import net.fenvilia.power.ControlRestraints;
import net.fenvilia.power.CreationCommands;
import net.fenvilia.power.CryokinesisService;
import net.fenvilia.power.DangerSenseCommands;
import net.fenvilia.power.DevelopmentProgression;
import net.fenvilia.power.DevelopmentStatistics;
import net.fenvilia.power.DimensionalStorage;
import net.fenvilia.power.MarksmanshipCommands;
import net.fenvilia.power.PerceptionState;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.PowerAttributes;
import net.fenvilia.power.PowerRules;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.ShapeshiftCommands;
import net.fenvilia.power.SolarAbsorption;
import net.fenvilia.power.SpaceTimeTeleportation;
import net.fenvilia.power.StartingDevelopment;
import net.fenvilia.power.TelekinesisCommands;
import net.fenvilia.power.TelepathyCommands;
import net.fenvilia.power.TeleportationCommands;
import net.fenvilia.power.ability.HarvestHandsAbility;
import net.fenvilia.power.ability.ai.MobCombatControllerAbility;
import net.fenvilia.power.ability.combat.BlockHoldAbility;
import net.fenvilia.power.ability.combat.KineticLaunch;
import net.fenvilia.power.ability.combat.PermafrostAbility;
import net.fenvilia.power.ability.combat.ProjectileHoldAbility;
import net.fenvilia.power.ability.combat.RicochetAssistAbility;
import net.fenvilia.power.ability.combat.VortexAbility;
import net.fenvilia.power.ability.genetics.CopyPowerAbility;
import net.fenvilia.power.ability.movement.SpatialPortalAbility;
import net.fenvilia.power.ability.utility.BlackHoleAbility;
import net.fenvilia.power.ability.utility.BlockAbsorptionAbility;
import net.fenvilia.power.ability.utility.ConsumeCyberneticOnDeathAbility;
import net.fenvilia.power.ability.utility.ExperienceBonusAbility;
import net.fenvilia.power.ability.utility.MaterialConversionAbility;
import net.fenvilia.power.ability.utility.MotorSkillAbility;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.fenvilia.power.action.CrushingDamageAction;
import net.fenvilia.power.action.ThermalWorldAction;
import net.fenvilia.power.adaptation.AdaptationData;
import net.fenvilia.power.appendage.AppendageQueries;
import net.fenvilia.power.appendage.MechanicalArmActions;
import net.fenvilia.power.appendage.MechanicalArmContacts;
import net.fenvilia.power.appendage.MechanicalArmLocomotion;
import net.fenvilia.power.appendage.SurfaceClimbAbility;
import net.fenvilia.power.dismantle.DismantleMenu;
import net.fenvilia.power.duplication.CloneLedger;
import net.fenvilia.power.electrokinesis.ElectricalEnergy;
import net.fenvilia.power.exosuit.ArmLasers;
import net.fenvilia.power.exosuit.AssemblyBench;
import net.fenvilia.power.exosuit.FlareAbility;
import net.fenvilia.power.exosuit.HeavyArmGuns;
import net.fenvilia.power.exosuit.HeavyKneeGuns;
import net.fenvilia.power.exosuit.HeavyMinigun;
import net.fenvilia.power.exosuit.HeavyThighGrenades;
import net.fenvilia.power.exosuit.PropulsionGrenades;
import net.fenvilia.power.exosuit.ShoulderGunAbility;
import net.fenvilia.power.exosuit.SuitArmorModes;
import net.fenvilia.power.exosuit.WeaponModes;
import net.fenvilia.power.genetics.PowerManipulationCommands;
import net.fenvilia.power.genetics.UniquePowerData;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.scan.ScanReport;
import net.fenvilia.power.spacetime.BlackHoleField;
import net.fenvilia.power.spacetime.DistanceMotion;
import net.fenvilia.power.spacetime.FoldTraversal;
import net.fenvilia.power.spacetime.Folding;
import net.fenvilia.power.stockpile.StockpileCommands;
import net.fenvilia.power.stockpile.StockpileData;
import net.fenvilia.power.stockpile.StockpileRelay;
import net.fenvilia.registry.AddonRegistryLoader;
import net.fenvilia.registry.PalladiumMaterials;
import net.fenvilia.registry.FenviliaBlocks;
import net.fenvilia.registry.FenviliaMaterialFeatures;
import net.fenvilia.registry.FenviliaSounds;
import net.fenvilia.registry.FenviliaVillagers;
import net.fenvilia.research.GeneticResearchEvents;
import net.fenvilia.research.LaboratoryMenu;
import net.fenvilia.research.RemainderCraftingRecipe;
import net.fenvilia.research.ResearchCommands;
import net.fenvilia.research.ResearchComponents;
import net.fenvilia.research.ResearchComputerMenu;
import net.fenvilia.research.ResearchData;
import net.fenvilia.research.ResearchInstrumentMenu;
import net.fenvilia.research.SerumProcessor;
import net.fenvilia.research.SynthesisRecipe;
import net.fenvilia.weapon.BulletImpacts;
import net.fenvilia.weapon.GunMotion;
import net.fenvilia.weapon.Minigun;
import net.fenvilia.weapon.MinigunEffects;
import net.fenvilia.weapon.MinigunQueries;
import net.fenvilia.weapon.Quiver;
import net.fenvilia.weapon.SpecialArrows;
import net.fenvilia.weapon.WeaponComponents;
import net.fenvilia.weapon.WeaponService;

/**
 * Common mod entry point; all registration is wired up here.
 */
@Mod("fenvilia")
public final class Fenvilia {

    /**
     * The mod id used for registry namespaces and resources.
     */
    public static final String MOD_ID = "fenvilia";

    public Fenvilia(IEventBus modBus, ModContainer container) {
        ExtraHands.register(modBus);
        KineticLaunch.register(modBus);
        net.fenvilia.entity.FenviliaEntities.register(modBus);
        net.fenvilia.entity.CompanionEquipmentMenu.register(modBus);
        CloneLedger.register(modBus);
        CyberneticItems.register(modBus);
        net.fenvilia.cybernetics.OctantFinish.register(modBus);
        ControlRestraints.register(modBus);
        // These three mechanical-arm registrations, unlike their neighbours, receive no bus, so
        // anything they set up cannot come from modBus here.
        MechanicalArmActions.register();
        MechanicalArmContacts.register();
        MechanicalArmLocomotion.register();
        net.fenvilia.cybernetics.OctantDyeRecipe.register(modBus);
        net.fenvilia.cybernetics.EquipmentBay.register(modBus);
        FamilyService.register(modBus);
        net.fenvilia.entity.AllyProtection.register();
        SpatialPortalAbility.register(modBus);
        // This and the other registerEvents calls below take no bus argument. They share nothing
        // with modBus through this constructor.
        VortexAbility.registerEvents();
        // The built-in registries are cross-checked once, before addon entries join them.
        net.fenvilia.registry.FenviliaRegistries.initialize();
        // Keep this below initialize; moving it above would let the addon loader reach the bus
        // before the one-time cross-check has run.
        net.fenvilia.registry.AddonRegistryLoader.register(modBus);
        // From here on, the calls mix bus-taking and argument-free registrations with no grouping
        // by kind. Reordering them is only safe where neither side reads the other's static state.
        WeaponComponents.register(modBus);
        SpecialArrows.register(modBus);
        Quiver.register(modBus);
        WeaponService.register();
        RicochetAssistAbility.register();
        MaterialConversionAbility.register();
        BlockAbsorptionAbility.register();
        BlockHoldAbility.register();
        ProjectileHoldAbility.register();
        TelekinesisCommands.register();
        DangerSenseCommands.register();
        AttributeLimiterCommands.register();
        AdminCommands.register();
        SolarAbsorption.register();
        ElectricalEnergy.register(modBus);
        AdaptationData.register(modBus);
        BulletImpacts.register();
        CyberneticStation.register(modBus);
        CyberneticCommands.register();
        RemoteRedstone.register();
        FenviliaMaterialFeatures.register(modBus);
        FenviliaBlocks.register(modBus);
        PalladiumMaterials.register(modBus);
        SerumProcessor.register(modBus);
        FrozenTerrain.register(modBus);
        FenviliaVillagers.register(modBus);
        FenviliaSounds.register(modBus);
        DismantleMenu.register(modBus);
        AssemblyBench.register(modBus);
        WeaponModes.register(modBus);
        HeavyMinigun.register(modBus);
        HeavyArmGuns.register(modBus);
        HeavyKneeGuns.register(modBus);
        HeavyThighGrenades.register(modBus);
        SuitArmorModes.register(modBus);
        ArmLasers.register(modBus);
        PropulsionGrenades.register(modBus);
        ShoulderGunAbility.register(modBus);
        FlareAbility.register(modBus);
        FenviliaAbilities.register(modBus);
        net.fenvilia.power.ability.utility.PreventActionsAbility.registerEvents();
        net.fenvilia.power.ability.utility.ExperienceBonusAbility.registerEvents();
        net.fenvilia.power.ability.utility.ConsumeCyberneticOnDeathAbility.registerEvents();
        ScanReport.register(modBus);
        net.fenvilia.power.ability.ai.MobCombatControllerAbility.registerEvents();
        PowerRules.register(modBus);
        PowerAttributes.register(modBus);
        SerumEffects.register(modBus);
        net.fenvilia.power.DevelopmentStatistics.register();
        DevelopmentProgression.register();
        StartingDevelopment.register(modBus);
        GenomeData.register(modBus);
        ResearchData.register(modBus);
        ResearchCommands.register();
        GeneticResearchEvents.register();
        ResearchComponents.register(modBus);
        net.fenvilia.ai.AIComponents.register(modBus);
        net.fenvilia.research.SynthesisRecipe.register(modBus);
        net.fenvilia.research.RemainderCraftingRecipe.register(modBus);
        LaboratoryMenu.register(modBus);
        ResearchComputerMenu.register(modBus);
        ResearchInstrumentMenu.register(modBus);
        InfusedBlood.register(modBus);
        PowerDnaIngredient.register(modBus);
        DimensionalStorage.register(modBus);
        ThermalWorldAction.register();
        CrushingDamageAction.register();
        PermafrostAbility.register();
        StockpileData.register(modBus);
        UniquePowerData.register(modBus);
        PowerManipulationCommands.register();
        StockpileCommands.register();
        // This is the only call here named registerCommands rather than register.
        CryokinesisService.registerCommands();
        HarvestHandsAbility.register();
        StockpileRelay.register();
        BiokinesisCommands.register();
        TeleportationCommands.register();
        SpaceTimeTeleportation.register(modBus);
        DistanceMotion.register(modBus);
        BlackHoleField.register();
        BlackHoleAbility.register();
        Folding.register(modBus);
        FoldTraversal.register();
        ClairvoyanceCommands.register();
        MarksmanshipCommands.register();
        CreationCommands.register();
        ShapeshiftCommands.register();
        TelepathyCommands.register();
        BiologicalAptitude.register();
        GeneticsRules.register(modBus);
        PerceptionState.register(modBus);
        MotorSkillAbility.registerEvents();
        Cyberpsychosis.register(modBus);
        SurfaceClimbAbility.registerEvents();
        AppendageQueries.register();
        ColdResistance.register();
        ColdDamageDiagnostics.register();
        MobGenetics.register();
        // This call is the only player-lifecycle registration below that receives the mod bus.
        FirstLogin.register(modBus);
        DeathPenalty.register();
        Minigun.register();
        MinigunEffects.register(modBus);
        MinigunQueries.register();
        GunMotion.register();
        net.fenvilia.power.ability.genetics.CopyPowerAbility.registerEvents();
        PoyhugDevice.register();
        ColorManipulators.register();
        CombatCommands.register();
        WeaknessDnaSegment.register();
        DnaSegments.register();
        RestraintService.register();
    }
}
