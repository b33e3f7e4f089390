/*
 * Drives redstone from a distance in one of two modes, chosen by radius. Zero targets a single
 * component along the aim within range. A positive radius asks RemoteRedstone.field for a timed
 * spherical field around the user. firstTick goes through activate, which also swings the main
 * hand in single-target mode. tick repeats only apply every tick_interval ticks while enabled,
 * with no swing. Each path returns early on the client, and all settings are fixed at
 * construction.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.cybernetics.RemoteRedstone;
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

public final class RemoteRedstoneAbility extends Ability {
    /**
     * Bounds and defaults are range 0.1–128 (10), radius 0–32 (0), on true, duration 1–12000 ticks
     * (20), strength 1–15 (15), tick_interval 0–1200 (0) and through_walls false. The field order
     * matches the ten-argument constructor, which the method reference picks.
     */
    public static final MapCodec<RemoteRedstoneAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Codec.doubleRange(0.1D, 128.0D).optionalFieldOf("range", 10.0D).forGetter(ability -> ability.range),
        Codec.doubleRange(0.0D, 32.0D).optionalFieldOf("radius", 0.0D).forGetter(ability -> ability.radius),
        Codec.BOOL.optionalFieldOf("on", true).forGetter(ability -> ability.on),
        Codec.intRange(1, 12_000).optionalFieldOf("duration", 20).forGetter(ability -> ability.duration),
        Codec.intRange(1, 15).optionalFieldOf("strength", 15).forGetter(ability -> ability.strength),
        Codec.intRange(0, 1_200).optionalFieldOf("tick_interval", 0).forGetter(ability -> ability.interval),
        Codec.BOOL.optionalFieldOf("through_walls", false)
            .forGetter(ability -> ability.throughWalls),
        propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, RemoteRedstoneAbility::new));

    private final double range;
    private final double radius;
    private final boolean on;
    private final boolean throughWalls;
    private final int duration;
    private final int strength;
    private final int interval;

    public RemoteRedstoneAbility(double range, boolean on, int duration, int strength, int interval,
                                 AbilityProperties properties, AbilityStateManager stateManager,
                                 List<EnergyBarUsage> energyBarUsages) {
        // This shortest form fixes single-target mode with radius 0 and through_walls off.
        this(range, 0.0D, on, duration, strength, interval, properties, stateManager, energyBarUsages);
    }

    public RemoteRedstoneAbility(double range, double radius, boolean on, int duration, int strength, int interval,
                                 AbilityProperties properties, AbilityStateManager stateManager,
                                 List<EnergyBarUsage> energyBarUsages) {
        // through_walls defaults to false here.
        this(range, radius, on, duration, strength, interval, false, properties, stateManager, energyBarUsages);
    }

    public RemoteRedstoneAbility(double range, double radius, boolean on, int duration, int strength, int interval,
                                 boolean throughWalls,
                                 AbilityProperties properties, AbilityStateManager stateManager,
                                 List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.range = range;
        this.radius = radius;
        this.on = on;
        this.duration = duration;
        this.strength = strength;
        this.interval = interval;
        this.throughWalls = throughWalls;
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.REMOTE_REDSTONE.get(); }

    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) { activate(entity); }

    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Short-circuiting keeps interval 0 away from the modulo, so a zero interval means no
        // repeats from tick. Example: interval 10 fires at tickCount 0, 10, 20 and so on.
        if (enabled && interval > 0 && entity.tickCount % interval == 0 && !entity.level().isClientSide()) apply(entity);
        return true;
    }

    public boolean activate(LivingEntity user) {
        // A client call and a failed apply both return false before any swing, so the arm moves
        // only when apply reports success on the server.
        if (user.level().isClientSide() || !apply(user)) return false;
        // Field mode skips the swing, so only single-block targeting animates the arm.
        if (radius == 0.0D) user.swing(InteractionHand.MAIN_HAND);
        return true;
    }

    private boolean apply(LivingEntity user) {
        // Field mode counts as success when RemoteRedstone.field returns a positive number, and it
        // ignores range and throughWalls. Targeted mode passes range and throughWalls to
        // RemoteRedstone.activate and uses its boolean directly. Radius alone picks the mode, so
        // any value above zero, even 0.5, switches to the field.
        return radius > 0.0D
            ? net.fenvilia.cybernetics.RemoteRedstone.field(user, radius, on, duration, strength) > 0
            : RemoteRedstone.activate(user, range, on, duration, strength, throughWalls);
    }

    public static final class Serializer extends net.fenvilia.power.FenviliaAbilitySerializer<RemoteRedstoneAbility> {
        public MapCodec<RemoteRedstoneAbility> codec() { return CODEC; }

        public void addDocumentation(CodecDocumentationBuilder<Ability, RemoteRedstoneAbility> documentation, HolderLookup.Provider lookupProvider) {
            // These descriptions restate the codec bounds and defaults by hand, so codec changes
            // must be mirrored here.
            documentation.setDescription("Target a redstone component, or set radius above zero for a timed spherical power/short-circuit field. Radius fields suppress external power when off and restore normal circuitry on expiry, without replacing blocks. Targeted off only removes the remote dust pulse.");
            documentation.addOptional("range", SettingType.doubleRange(0.1D, 128.0D), "Maximum targeting distance in blocks.", 10);
            documentation.addOptional("through_walls", SettingType.simple("boolean"), "Target the first detected redstone block along the aim, ignoring intervening walls. Still respects range, loaded chunks and interaction permissions.", false);
            documentation.addOptional("radius", SettingType.doubleRange(0.0D, 32.0D), "Zero targets one block. Positive values temporarily override redstone in a sphere around the user; off suppresses external power until duration expires. No chunks are loaded.", 0);
            documentation.addOptional("on", SettingType.simple("boolean"), "Activate the target, or deactivate/remove the remote pulse.", true);
            documentation.addOptional("duration", SettingType.intRange(1, 12_000), "Radius-field or targeted dust/lamp duration in ticks. Targeted buttons retain their native pulse.", 20);
            documentation.addOptional("strength", SettingType.intRange(1, 15), "Injected redstone dust signal strength.", 15);
            documentation.addOptional("tick_interval", SettingType.intRange(0, 1200), "Repeat while enabled every N ticks; zero means one-shot. Repeats do not swing the arm.", 0);
        }
    }
}
